/*
 * Runs a four-event sports game on a fixed 240x320 screen, with all of its state held in static
 * fields that every method shares. One game thread in run loops over updateTiming, processKeys,
 * then a menu tick (tickScreen) or a game tick (updateFrame), and then asks for a synchronous
 * repaint. Paint dispatches to the loading, menu or game drawing, while the key callbacks on the
 * UI thread only queue events. The header tables from resource i (flags, dataOffsets, soundTypes)
 * index everything else, so loadLevelHeader runs first: string blocks, sound groups, table-driven
 * menus, and sprite groups whose raw pixels are wrapped into uncompressed PNG files in memory,
 * with rotated and mirrored copies made at load time. Each event has load, reset, update, draw and
 * release routines chosen by its number in eventList, and scores, options, player names and an
 * interrupted series are kept in record stores.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
import javax.microedition.rms.RecordStore;

public final class AppCanvas extends GameCanvas implements Runnable {
   /**
    * Sizes the players and toneControls arrays through getMaxPlayers. Every player index stored in
    * flags[205 + sound] must therefore be below 18, or loading and playing that sound indexes past
    * the arrays.
    */
   static final byte SOUND_PLAYER_COUNT = 18;
   /**
    * Number of sound groups. soundGroupLoaded has one flag per group, and stopAllSounds walks
    * groups 0 to 2 whether or not they were loaded; stopSoundGroup skips the groups whose flag is
    * false.
    */
   static final int SOUND_COUNT = 3;
   /**
    * Transform codes are stored in variantTransforms and read from sprite data; they must stay nonzero,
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
    * Capacity of both outputBuffer and imageBuffer. loadSprite places a sprite's raw pixels at the
    * tail of outputBuffer, ending one byte short of this size, while encodePng builds the PNG from
    * offset 0, so the raw bytes and the growing PNG must both fit in this many bytes.
    */
   static final int MAX_IMGCACHE_SIZE = 19644;
   /* marks the end of a sprite's transform list */
   static final int IMAGE_NONE = 15;
   /**
    * Lookup table for the CRC-32 that closes every PNG chunk. updateCrc builds it on first use, so
    * it stays null until the first image is encoded.
    */
   public static int[] crcTable;
   /**
    * Running CRC register. writeChunk sets it to -1 before each chunk and appends its complement
    * after the data, so it never carries over from one chunk to the next.
    */
   public static int crc;
   /**
    * Next write position in outputBuffer. encodePng resets it to 0 for every image, so whatever
    * PNG was there before is overwritten by the next encode.
    */
   public static int outputOffset;
   /**
    * Byte length of the last PNG built by encodePng; loadSprite passes it to createImage together
    * with offset 0.
    */
   public static int encodedLength;
   /**
    * True when the image being encoded has four bytes per pixel (paletteIndex 0xFF). encodePng
    * sets it, and mirrorPixels and rotatePixels read it afterwards, so the base image must be
    * encoded before its transformed copies are built.
    */
   public static boolean alphaMode;
   /**
    * PNG chunk type names as bytes. writeChunk copies them into the output and also feeds them
    * into the CRC, which PNG computes over the type and the data.
    */
   public static final byte[] chunkIHDR = "IHDR".getBytes();
   public static final byte[] chunkPLTE = "PLTE".getBytes();
   public static final byte[] chunkTRNS = "tRNS".getBytes();
   public static final byte[] endChunkType = "IEND".getBytes();
   public static final byte[] dataChunkType = "IDAT".getBytes();
   /**
    * One palette per entry of resource p, each colour a 16-bit value with 5 bits of red, 6 of
    * green and 5 of blue. Slot 0 of each palette is left unset by loadPalettes.
    */
   public static short[][] palettes;
   public static boolean palettesLoaded = false;
   /**
    * Holds one chunk's data at a time. The largest chunk encodePng writes is a stored deflate
    * block: a 5-byte header plus at most 4087 palette bytes or 4060 RGBA bytes, so 4092 bytes at
    * most.
    */
   public static byte[] chunkBuffer = new byte[4096];
   public static byte[] outputBuffer = new byte[MAX_IMGCACHE_SIZE];
   /**
    * Palette of the sprite being loaded, read from the sprite entry. 0xFF selects four bytes per
    * pixel and an RGBA PNG with no PLTE chunk.
    */
   public static int paletteIndex;
   /**
    * Set by rotatePixels so that encodePng writes width and height exchanged; mirrorPixels and
    * loadSprite clear it before their own encodes.
    */
   public static boolean dimensionsSwapped;
   public static int imageWidth;
   public static int imageHeight;
   /**
    * Untouched copy of the current sprite's raw pixels. Every transformed copy is built from it,
    * not from outputBuffer, whose front has already been overwritten by the previous PNG.
    */
   public static byte[] imageBuffer = new byte[MAX_IMGCACHE_SIZE];
   /**
    * Offset in outputBuffer where the current sprite's raw pixels begin. Transforms write their
    * result back over this area and encodePng reads it from there.
    */
   public static int bufferBase;
   /**
    * Loaded images by slot. A group's slots run from flags[35 + gid] up to, but not including,
    * flags[36 + gid], and a sprite's transformed copies take the slots right after its base image.
    */
   public static Image[] sprites = new Image[172];
   /**
    * Parallel to sprites. At a base or variant slot it names the transform whose image sits in the
    * next slot, and IMAGE_NONE ends a sprite's list.
    */
   public static int[] variantTransforms = new int[172];
   /**
    * Offset of the first raw pixel from bufferBase. encodePng recomputes it as startOffset -
    * bufferBase, which is 0 for both calls in this class, so applyTransform's prefix copy copies
    * nothing.
    */
   public static int pixelOffset;
   /**
    * One flag per sound group. loadSoundGroup sets it only after the whole group was created
    * without an exception, so a failure leaves the group marked unloaded and it is tried again
    * next time.
    */
   public static boolean[] soundGroupLoaded;
   /**
    * Players indexed by flags[205 + sound]. A null slot is skipped by setSoundVolume; stopSound
    * and playSound rely on their catch blocks when a slot is null.
    */
   public static Player[] players;
   /**
    * Tone controls for sounds of type 11, stored in the same slot as their tone player.
    */
   public static ToneControl[] toneControls;
   public static PlayerListener playerListener;
   /**
    * Set once initPlayers has allocated the player arrays; loadSoundGroup checks it so the arrays
    * are made on the first load only.
    */
   public static boolean playersReady = false;
   public static VolumeControl volumeControl;
   /**
    * Fonts chosen by the low 7 bits of a style code: 0 bold small, 1 bold medium, 2 bold large and
    * 16 plain small. Any other code has no font.
    */
   public static Font boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   public static Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   public static Font captionFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
   public static Font plainSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Part of the font cache key together with fontFrame and frameGraphics. paint sets it to -1 on
    * every call, so the first text drawn in each paint always sets the font.
    */
   public static int lastFontStyle = -1;
   /**
    * The current full clip rectangle saved by setClip. intersectClip narrows from these values for
    * one draw, and applyClip puts them back.
    */
   public static int clipX;
   public static int clipY;
   /**
    * Frames counted since resetTiming. It is also part of the font cache key and supplies the
    * one-pixel jitter bits in drawParticles.
    */
   public static int frameCount;
   /**
    * Set by every accepted key event. run's wait after a repaint repeats while it keeps being set,
    * so a burst of key events delays the next tick until input pauses.
    */
   public static boolean keyActivity;
   /**
    * Game clock in milliseconds. It advances only while inGame and not paused, so race timers,
    * countdowns and particle ages do not move while the menu is shown.
    */
   public static int currentTime;
   /**
    * Eighteen option bytes saved in record ropt: 0 sound on, 1 vibration, 2 volume from 0 to 64 in
    * steps of 8, 4 to 7 the help-seen flags of events 1 to 4, 8 to 11 event 4 split times, and 12
    * to 17 event 2 split times.
    */
   public static byte[] options;
   /**
    * Format code per sound, 22 entries from resource i. Codes 1, 3, 4, 9 and 16 are media files,
    * 11 is a tone sequence, and playSound ignores 0.
    */
   public static byte[] soundTypes;
   /**
    * The 452 header shorts from resource i, used as lookup tables: key sets at the start, string
    * block bounds from 30, sprite group bounds from 35, sprite slots from 45, sound groups at 199,
    * 202 and 205, menu screens from 227 and 315, and menu items of four shorts from 332.
    */
   public static short[] flags;
   /**
    * The 48 header ints: string block offsets into resource l from index 0, sound group offsets
    * into resource s from 4, and sound byte lengths from 26.
    */
   public static int[] dataOffsets;
   /**
    * The one open resource stream. openResource closes the previous stream before opening a new
    * one, so only one resource can be read at a time.
    */
   public static DataInputStream resourceStream;
   public static boolean[] keyQueuePressed = new boolean[20];
   public static Graphics graphics;
   public static ByteArrayOutputStream byteOutBuffer;
   public static ByteArrayInputStream byteInBuffer;
   /**
    * Set once a game has been entered. While it is true, leaving the game rebuilds the menu for
    * resuming, and the back key at the root menu re-enters the game through item 11.
    */
   public static boolean continueAvailable;
   public static boolean inGame;
   /**
    * True only while waitForRepaint forces a paint, which makes drawCurrentScreen draw the loading
    * screen instead of the menu or the game.
    */
   public static boolean syncPaint;
   /**
    * Marks that the screen changed. updateFrame turns it into needsRedraw, and run's menu branch
    * sets it when entering the game.
    */
   public static boolean dirty;
   public static MainMidlet midlet;
   public static Thread gameThread;
   public static AppCanvas instance;
   /**
    * True while the start-up info screen and intro run. initSession sets it, and handleKey clears
    * it on the first confirm key after infoReady is set.
    */
   public static boolean infoMode;
   /**
    * True while a confirm dialog is open. handleKey then accepts only the yes, no and page keys,
    * and updateLayout hides the row highlight.
    */
   public static boolean inMenuDialog;
   public static boolean infoReady;
   /**
    * Number of menu rows that fit between y 81 and the row 20 pixels above the soft-key labels;
    * computed in enterScreen.
    */
   public static int listRows;
   /**
    * Shared between events: a camera screen offset in event 4, and a checkpoint overlay state (0,
    * 1, 2 or 4) in event 2.
    */
   public static int cameraOffsetX;
   public static int cameraOffsetY;
   public static byte missedDigits;
   /**
    * Screen ids of the menu stack, five deep. menuDepth indexes the top and is -1 after resetMenu.
    */
   public static int[] menuStack = new int[5];
   /**
    * Reused per event: button types 0 or 1 in event 1, column kinds in event 3, the raw track
    * profile in event 4 (dropped after use), and gate offsets in event 2.
    */
   public static byte[] buttonData;
   /**
    * Reused per event: in event 1 each button's state (0 pending, 1 hit, 2 missed), in event 3
    * pixel offsets per skier frame.
    */
   public static byte[] iconData;
   public static int lineCount;
   public static int pageCount;
   /**
    * Arguments remembered by wrapText when saveArgs is true, so run can wrap the game's text again
    * after a visit to the menu has wrapped menu text into the same line arrays.
    */
   public static String savedWrapText;
   public static byte[] levelData;
   public static Random random;
   /**
    * Event 3 attempt counter. It is -1 during other events, 0 and 1 for the two attempts, and 2 or
    * more once both are done and the player can be scored.
    */
   public static byte difficulty;
   public static int[] particleX;
   public static int[] particleY;
   public static int[] dropletX;
   public static int[] dropletY;
   /**
    * Top-level game phase: 2 intro, 3 the game is being left, 5 choosing players, 6 playing
    * events, 8 final standings, 9 the overall record table and 10 the podium.
    */
   public static byte gameState;
   /**
    * One entry per player: label is the name, id the running points total, level the points of the
    * current event, score the event result, rank an extra event value and detail the text shown in
    * standings.
    */
   public static RecordEntry[] playerRecords;
   public static RecordEntry[] podiumRecords;
   public static int playerCount;
   public static int currentPlayer;
   /**
    * Session mode: 1 the full series of four events with a continue record, 2 single events chosen
    * from a list, 3 a single player with no scoring, where each run ends in a retry prompt.
    */
   public static byte gameMode;
   public static String podiumText;
   public static byte podiumSlot;
   /**
    * Start of the current timed animation or countdown; some users measure it on gameTicks and
    * others on currentTime, so it must be compared with the same clock that set it.
    */
   public static int loadTimer;
   public static int elapsedTime;
   public static int trackScroll;
   public static int raceSpeed;
   public static byte bestRoundPlacing;
   public static byte bestFinalPlacing;
   public static int tiltSpeed;
   public static String resultText;
   public static boolean dropletsOn;
   /**
    * When set, the next updateFrame returns false, and run then releases the game and rebuilds the
    * menu without a resume option.
    */
   public static boolean quitRequested;
   /**
    * True while a session restored from record pwgcontinue is being resumed; startRound keeps the
    * restored results and handleResult clears the flag after the first scored turn.
    */
   public static boolean hasSaved;
   public static int leftSoftLabel;
   public static int rightSoftLabel;
   public static boolean backKeyHit;
   public static boolean nextKeyHit;
   public static boolean confirmKeyHit;
   public static boolean benchmarkOn;
   public static byte lastCountdownStep;
   public static int outlineColor;
   public static int fontFrame = -1;
   public static Graphics frameGraphics = null;
   public static int clipWidth;
   public static int clipHeight;
   public static int gameTicks;
   public static int frameDelta;
   /**
    * Toggled every 300 ms by updateTiming. Highlighted rows, clipped arrows and marked lines blink
    * with it, and key handlers set it to true and restart blinkTime so the change shows at once.
    */
   public static boolean blinkOn;
   public static int blinkTime;
   public static boolean isPaused;
   public static int rawTime;
   public static int lastTime;
   public static int timeSampleCount;
   public static int averageFrameMs;
   public static int timeBase;
   public static int[] rawTimes = new int[4];
   public static boolean gameStarted;
   public static byte savedVolume;
   /**
    * All text strings by index, loaded in blocks from resource l. A null first entry of a block
    * tells loadStrings the block is not loaded.
    */
   public static String[] labels = new String[97];
   /**
    * keyQueueCodes and keyQueuePressed form the key-event queue: the key slot, and whether the event
    * is a press.
    */
   public static int[] keyQueueCodes = new int[20];
   /**
    * Held state per key slot, where a slot is the MIDP key code plus 50, so codes -50 to 60 fit in
    * 111 slots.
    */
   public static boolean[] keysHeld = new boolean[111];
   public static int keyQueueSize = 0;
   /**
    * paint draws only when this is set by requestRepaint, so repaints the system starts on its own
    * return without drawing.
    */
   public static boolean repaintRequested = false;
   public static boolean paintDone;
   public static boolean needsRedraw;
   /**
    * Set by menu actions that start or resume a game; tickScreen then returns false and run enters
    * the game.
    */
   public static boolean startRequested;
   public static boolean introStarted;
   public static int dialogIndex;
   public static String currentText;
   public static int cursor;
   public static int currentPage;
   public static int listTop;
   public static int pendingScreen;
   public static int resumeScreen;
   public static int highlightY;
   public static int selectedPlayerCount;
   public static int dialogPage;
   /**
    * Which score table levelScores holds. -1 makes the next buildScoreString or insertScoreEntry
    * reload, and saveScores writes nothing while it is negative.
    */
   public static int loadedScoreTable;
   public static int savedWrapStyle;
   public static int savedWrapWidth;
   public static int savedWrapHeight;
   public static DataOutputStream dataOut;
   public static DataInputStream dataIn;
   public static int[] cursor_stack = new int[5];
   /**
    * Item ids shown on the current list screen after hidden items are left out, in display order;
    * nine slots.
    */
   public static int[] visible_items = new int[9];
   public static int menuDepth;
   public static int n_items;
   /**
    * Kind of the top menu screen: 0 an item list, 1 scrolling text, 2 a screen drawn by
    * handleSelect, 3 the player name list.
    */
   public static int screen;
   public static int screenTitleLabel;
   public static int textTopLine;
   /**
    * Ten editable player names. An empty name is replaced by playman plus its slot number when it
    * is confirmed or saved.
    */
   public static String[] playerNames;
   /**
    * Selected row of the name screen: -2 is the confirm row, -1 the player count row, and 0 upward
    * a name.
    */
   public static int scroll;
   /**
    * 1 while moving through the name screen, 2 while typing into the selected name.
    */
   public static int nameMode;
   public static int lastDigit;
   public static int lastDigitTime;
   public static byte dialog_letterindex;
   public static int name_top;
   public static int name_rows;
   public static int maxPlayers;
   public static byte[] nametable_index;
   public static byte[] nametable;
   /**
    * lineCount - linesPerPage from the last wrapText; it is zero or negative when the text fits on
    * one page.
    */
   public static int maxScroll;
   public static int bonusCount;
   // Score table: scores, ranks, worlds, timestamps and ids, ten of each
   public static int[] levelScores;
   // Score table names followed by player names, ten of each
   public static String[] scoreNames;
   public static int linesPerPage;
   /**
    * Anchor per wrapped line: a Graphics anchor, or -65535 for a title line whose value is held in
    * lineValues.
    */
   public static int[] lineAnchors = new int[100];
   public static String[] lineTexts = new String[100];
   public static String[] lineValues = new String[100];
   /**
    * Per wrapped line: -1 for a normal line, otherwise a count set by wrapText; drawLines puts a
    * blinking white band behind lines that have one.
    */
   public static int[] lineMarks = new int[100];
   /**
    * Width of the widest line wrapped so far, in pixels.
    */
   public static int widestLine;
   public static int wrapWidth;
   /**
    * Sine for each whole degree, scaled so that 1.0 is 16384; callers multiply by a length and
    * shift right by 14.
    */
   public static short[] sineTable;
   public static int[] particleDriftX;
   public static int[] particleDriftY;
   /**
    * Spawn time per particle on the currentTime clock; -65536 marks a free slot.
    */
   public static int[] particleTime;
   public static int lastLoadingTick;
   public static byte loadingDots;
   public static byte[] dropletSize;
   /**
    * Event numbers 1 to 4 to play in order; eventIndex selects the current one and starts at -1
    * before the first round.
    */
   public static byte[] eventList;
   public static byte eventIndex;
   /**
    * Score table shown or written: 0 overall points, 1 to 4 one table per event.
    */
   public static byte scoreCategory;
   /**
    * Per-event phase: 1 intro text, 9 help text, 2 ready prompt, 3 countdown, 4 running, 11 result
    * dialog, 10 the mode 3 retry prompt, 6 round standings, 7 the event's record table and 8
    * overall standings; the podium uses 101 to 103.
    */
   public static byte phaseState;
   public static String timeText;
   public static int timerStart;
   public static byte[] continueData;
   public static int scrollLine;
   public static int animTimer;
   public static int trackPos;
   public static boolean hasStarted;
   public static int recordValue;
   /**
    * Fixed-point scroll position shared by the background strips; drawBackground and
    * drawIntroScreen decrease it each frame by frameDelta times a rate.
    */
   public static int cloudScroll;
   public static byte introState;
   public static int panelY;
   public static int velocity;
   public static int lateral;
   public static byte inputCursor;
   public static byte checkpointIndex;
   public static byte pressAnim;
   /**
    * Shared flag: in event 1 it marks a digit answer that drawBiathlon still has to show, and in
    * event 3 that fire was pressed in flight with the tilt inside the window.
    */
   public static boolean offRoad;
   public static boolean checkpointArmed;
   public static byte[] fillTable;
   public static byte[] barOffsets;
   public static byte[] digitResults;
   public static byte[] digitTargets;
   public static short[] frameIds;
   public static short[] angles;
   public static int[] curveTable;
   public static int[] offsetTable;
   public static byte raceState;
   public static int bonusTime;
   public static int pressTime;
   public static int sway;
   public static int animStep;
   public static int animPhase;
   public static int effectTimer;
   public static int effectIndex;
   public static int effectAlpha;
   public static int cameraTilt;
   public static int curveX;
   public static int curveY;
   public static int sledScreenX;
   public static int sledScreenY;
   public static int lapState;
   public static boolean isDone;
   public static boolean gaugeRising;
   public static int[] heightTable;
   public static int tiltAngle;
   public static int tiltAccel;
   public static int jumpPos;
   public static int skierDrop;
   public static int stepBudget;
   public static int animIndex;
   public static int animDelay;
   public static int cameraHeight;
   public static int lastBeepTime;
   public static boolean isClamped;
   public static boolean[] gatePassed;
   public static String overlayText;
   public static String overlaySubText;
   public static String splitDiffText;




   /**
    * Builds the 256-entry table for the reflected CRC-32 used by PNG: each byte value is shifted
    * right eight times, XORing the polynomial whenever the bit shifted out is 1.
    */
   private static void initCrcTable() {
      crcTable = new int[256];
      for (int i = 0; i < 256; i++) {
         int c = i;
         for (int k = 0; k < 8; k++) {
            if ((c & 1) != 0) {
               c = 0xedb88320 ^ (c >>> 1);
            } else {
               c = c >>> 1;
            }
         }
         crcTable[i] = c;
      }

   }

   /**
    * Folds the first len bytes of data into crc through the table, one byte at a time. The caller
    * must set crc to -1 first and complement it at the end, as writeChunk does.
    */
   private static void updateCrc(final byte[] data, final int len) {
      if (crcTable == null) {
         initCrcTable();
      }
      for (int i = 0; i < len; i++) {
         crc = crcTable[(crc ^ data[i]) & 255] ^ (crc >>> 8);
      }
   }

   /**
    * Stores value big-endian at offset in chunkBuffer, the byte order PNG uses for the width, the
    * height and the Adler sum.
    */
   private static void writeChunkInt(int offset, final int value) {
      chunkBuffer[offset++] = (byte) (value >>> 24);
      chunkBuffer[offset++] = (byte) ((value >>> 16) & 255);
      chunkBuffer[offset++] = (byte) ((value >>> 8) & 255);
      chunkBuffer[offset] = (byte) (value & 255);
   }

   /**
    * No bounds check; callers keep outputOffset within outputBuffer.
    */
   private static void appendToOutput(final byte[] data, final int len) {
      for (int i = 0; i < len; i++) {
         outputBuffer[outputOffset++] = data[i];
      }
   }

   /**
    * Writes value big-endian at outputOffset; used for each chunk's length field and CRC.
    */
   private static void appendInt(final int value) {
      outputBuffer[outputOffset++] = (byte) (value >>> 24);
      outputBuffer[outputOffset++] = (byte) (value >>> 16);
      outputBuffer[outputOffset++] = (byte) (value >>> 8);
      outputBuffer[outputOffset++] = (byte) value;
   }

   /**
    * Emits one PNG chunk from chunkBuffer: the length, the type, the data, then the CRC over type
    * and data only. len 0 gives a 12-byte chunk such as IEND.
    */
   private static void writeChunk(final byte[] chunkType, final int len) {
      crc = -1;
      appendInt(len);
      appendToOutput(chunkType, 4);
      appendToOutput(chunkBuffer, len);
      updateCrc(chunkType, 4);
      updateCrc(chunkBuffer, len);
      appendInt(~crc);
   }

   /* builds a PNG at the start of outputBuffer and returns the offset just past the consumed pixel data */
   private static int encodePng(int startOffset)
         throws Exception {
      // The signature is written at offset 0, so any earlier PNG in outputBuffer is lost; the
      // caller must turn the previous result into an Image before encoding again.
      outputOffset = 0;

      appendToOutput(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n',
            26, '\n' }, 8);

      // rotatePixels writes its output imageHeight pixels wide, so with dimensionsSwapped set the
      // PNG takes the exchanged size.
      int width = dimensionsSwapped ? imageHeight : imageWidth;
      int height = dimensionsSwapped ? imageWidth : imageHeight;
      final int png_pal_idx = paletteIndex;

      // IHDR data: width and height big-endian in bytes 0 to 7, bit depth 8 at byte 8, the colour
      // type at byte 9, and zeros for compression, filter and interlace at bytes 10 to 12, 13
      // bytes in all.
      writeChunkInt(0, width);
      writeChunkInt(4, height);
      chunkBuffer[8] = 8;
      alphaMode = (png_pal_idx == 0xFF);

      if (alphaMode) {
         /* RGB with ALHPA */
         chunkBuffer[9] = 6;
      } else {
         /* RGB with pallete */
         chunkBuffer[9] = 3;
      }
      chunkBuffer[10] = chunkBuffer[11] = chunkBuffer[12] = 0;

      writeChunk(chunkIHDR, 13);

      // Palette images get a PLTE chunk and a one-byte tRNS chunk. Bytes 0 to 2 of chunkBuffer
      // still hold the high bytes of the IHDR width, which are zero for widths below 256, so
      // palette entry 0 is black and tRNS gives index 0 an alpha of 0.
      if (png_pal_idx != 0xFF) {
         for (int index = 1; index < palettes[png_pal_idx].length; ++index) {
            int pal_val;
            int component;
            pal_val = palettes[png_pal_idx][index];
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
         writeChunk(chunkTRNS, 1);
      }

      // The read position relative to the staged source; both callers pass bufferBase or the
      // offset stageSource just stored there, so it is 0.
      pixelOffset = startOffset - bufferBase;

      // The two zlib stream header bytes go out as their own IDAT chunk. Decoders join all IDAT
      // chunks into one stream, so the stored blocks and the Adler sum that follow continue it.
      chunkBuffer[0] = 120;
      chunkBuffer[1] = -38;
      writeChunk(dataChunkType, 2);

      /* adler-32 sums */
      int adlerLow = 1;
      int adlerHigh = 0;

      // Counts positions, not bytes: each scanline is one filter byte followed by width pixels. A
      // 16x16 image gives 17 * 16 = 272.
      int rem = (width + 1) * height;
      int pix = 0;
      int blockLen;
      // Each pass emits one stored (uncompressed) deflate block in its own IDAT chunk: 5 header
      // bytes plus data. Palette blocks hold up to 4087 positions; RGBA blocks hold up to 1015
      // positions, at most 4060 bytes, so both fit in chunkBuffer.
      do {
         int byteIndex;
         blockLen = rem;

         if (png_pal_idx == 0xFF) {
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
            // byteIndex counts bytes written and blk counts positions; they differ in RGBA mode.
            for (byteIndex = 0, blk = 0; blk < blockLen; ++pix, ++byteIndex, ++blk) {
               int pixelR = 0, pixelG = 0, pixelB = 0, pixelAlpha = 0;

               /* every scanline starts with a zero filter byte */
               if (pix % (width + 1) != 0) {
                  // Source pixels are stored blue, green, red, alpha; they are written out as red,
                  // green, blue, alpha, the byte order of PNG colour type 6.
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

                  chunkBuffer[byteIndex + 5] = (byte) pixelR;
                  adlerLow += pixelR;
                  adlerHigh += adlerLow;
                  // Reducing after every byte keeps adlerLow and adlerHigh far below int overflow.
                  adlerLow = adlerLow % 65521;
                  adlerHigh = adlerHigh % 65521;
                  ++byteIndex;

                  chunkBuffer[byteIndex + 5] = (byte) pixelG;
                  adlerLow += pixelG;
                  adlerHigh += adlerLow;
                  adlerLow = adlerLow % 65521;
                  adlerHigh = adlerHigh % 65521;
                  ++byteIndex;

                  chunkBuffer[byteIndex + 5] = (byte) pixelB;
                  adlerLow += pixelB;
                  adlerHigh += adlerLow;
                  adlerLow = adlerLow % 65521;
                  adlerHigh = adlerHigh % 65521;
                  ++byteIndex;
               }

               /* alpha channel */
               chunkBuffer[byteIndex + 5] = (byte) pixelAlpha;
               if (pixelAlpha < 0) {
                  pixelAlpha += 256;
               }
               adlerLow += pixelAlpha;
               adlerHigh += adlerLow;
               adlerLow = adlerLow % 65521;
               adlerHigh = adlerHigh % 65521;

            }
            // The stored block's length field counts bytes, not positions, so blockLen becomes the
            // number of bytes actually written: 4 per pixel and 1 per filter byte.
            blockLen = byteIndex;
         } else {
            for (int blk = 0; blk < blockLen; ++blk, ++pix) {
               int pixel = 0;
               /* every scanline starts with a zero filter byte */
               if (pix % (width + 1) != 0) {
                  // The PNG is written from offset 0 while pixels are read at startOffset. outputOffset
                  // must stay below the read position, or unread pixels are overwritten.
                  pixel = outputBuffer[startOffset++];
               }

               chunkBuffer[blk + 5] = (byte) pixel;

               /* convert to zlib unsigned value */
               if (pixel < 0) {
                  pixel += 256;
               }

               adlerLow += pixel;
               adlerHigh += adlerLow;
               adlerLow = adlerLow % 65521;
               adlerHigh = adlerHigh % 65521;
            }
         }

         /* stored deflate block header: final flag, length and its complement */
         if (rem == 0) {
            chunkBuffer[0] = 1;
         } else {
            chunkBuffer[0] = 0;
         }
         // LEN is written little-endian and followed by NLEN, its ones' complement 65535 - LEN.
         // Example: 272 gives 0x10 0x01, then 0xEF 0xFE.
         chunkBuffer[1] = (byte) (blockLen & 255);
         chunkBuffer[2] = (byte) ((blockLen >>> 8) & 255);
         chunkBuffer[3] = (byte) ((char) -1 - blockLen & 255);
         chunkBuffer[4] = (byte) (((char) -1 - blockLen) >>> 8 & 255);
         writeChunk(dataChunkType, blockLen + 5);
      } while (rem > 0);

      // The Adler-32 of all uncompressed bytes, filter bytes included, ends the zlib stream in a
      // final 4-byte IDAT chunk, and IEND closes the file.
      writeChunkInt(0, (adlerHigh << 16) + adlerLow);
      writeChunk(dataChunkType, 4);
      writeChunk(endChunkType, 0);

      // encodedLength is the whole PNG size. The returned offset is the position just after the
      // last pixel read, which both callers ignore.
      encodedLength = outputOffset;
      return startOffset;
   }

   /**
    * Reads resource p once: a count byte, then for each palette an entry-count byte followed by
    * count - 1 big-endian shorts stored from index 1. A read error leaves palettesLoaded false, so
    * the next sprite group load tries again.
    */
   private static void loadPalettes() {
      if (palettesLoaded) {
         return;
      }
      try {
         openResource("p", 0L);
         int paletteCount = resourceStream.readByte();
         if (paletteCount < 0) {
            paletteCount += 256;
         }
         palettes = new short[paletteCount][];

         for (int i = 0; i < paletteCount; i++) {
            int entryCount = resourceStream.readByte();
            if (entryCount < 0) {
               entryCount += 256;
            }
            palettes[i] = new short[entryCount];
            entryCount--;
            /* entry 0 is left unset */
            for (int j = 0; j < entryCount;) {
               palettes[i][++j] = resourceStream.readShort();
            }
         }

         palettesLoaded = true;
      } catch (Exception e) {
      }
   }

   private static Image createImage(final byte[] imgData, final int imgofs, final int imglen) {
      return Image.createImage(imgData, imgofs, imglen);
   }

   /**
    * Copies the raw pixels into imageBuffer[0 .. length) and records where they start, so
    * applyTransform can rebuild every variant from the untouched source after encodePng has
    * written over the front of outputBuffer.
    */
   private static void stageSource(final int startIdx, final int length) {
      bufferBase = startIdx;
      for (int i = 0; i < length; i++) {
         imageBuffer[i] = outputBuffer[i + startIdx];
      }
   }

   /**
    * Reverses columns (flipX), rows (flipY), or both. Dimensions are unchanged, so encodePng keeps
    * width = imageWidth.
    */
   private static void mirrorPixels(final boolean flipX, final boolean flipY) {
      dimensionsSwapped = false;
      int xStep = 1;
      int rowStep = 0;
      // destIndex starts at the output position of the first source pixel and moves by xStep per
      // pixel; rowStep is added after each row to reach the start of the next output row.
      int destIndex = bufferBase + pixelOffset;
      int srcIndex = pixelOffset;

      if (flipX) {
         xStep = -1;
         destIndex += (alphaMode ? (imageWidth - 1) * 4 : (imageWidth - 1));

         if (!flipY) {
            // Example for flipX alone with width 4: row 0 is written at columns 3, 2, 1, 0,
            // leaving destIndex one before the row; adding 8 lands on column 3 of row 1.
            rowStep = 2 * imageWidth;
         }
      }

      if (flipY) {
         destIndex += (alphaMode) ? imageWidth * (imageHeight - 1) * 4 : imageWidth * (imageHeight - 1);
         if (!flipX) {
            // Example for flipY alone with width 4 and height 3: writing starts at row 2, column
            // 0; after the row destIndex is at row 3, and subtracting 8 lands on row 1, column 0.
            // With both flags rowStep stays 0, since stepping left past a row start already
            // reaches the end of the previous row.
            rowStep = -2 * imageWidth;
         }
      }

      int i, j;
      for (i = 0; i < imageHeight; i++) {
         for (j = 0; j < imageWidth; j++) {
            outputBuffer[destIndex] = imageBuffer[srcIndex];
            if (alphaMode) {
               outputBuffer[destIndex + 1] = imageBuffer[srcIndex + 1];
               outputBuffer[destIndex + 2] = imageBuffer[srcIndex + 2];
               outputBuffer[destIndex + 3] = imageBuffer[srcIndex + 3];
               destIndex += xStep * 4;
               srcIndex += 4;
            } else {
               destIndex += xStep;
               srcIndex++;
            }
         }
         destIndex += (alphaMode) ? rowStep * 4 : rowStep;
      }
   }

   /**
    * Writes source row i, column j to a destination that is imageHeight pixels wide. With no flags,
    * (i, j) goes to j * imageHeight + i, which is a transpose. Setting dimensionsSwapped makes encodePng
    * use the swapped size.
    */
   private static void rotatePixels(final boolean flipX, final boolean flipY) {
      dimensionsSwapped = true;
      // By default moving one source column moves one destination row (imageHeight wide), and
      // yStep brings destIndex back to row 0 one column right. With W = 3 and H = 2, row 0 goes to
      // 0, 2, 4, then 6 - 6 + 1 = 1 starts row 1 at 1, 3, 5.
      int xStep = imageHeight;
      int yStep = -imageWidth * imageHeight + 1;
      int destIndex = bufferBase + pixelOffset;
      int srcIndex = pixelOffset;

      // Both flags: writing starts at the last pixel and walks backwards, so (i, j) goes to
      // (W-1-j) * H + (H-1-i). With W = 3 and H = 2, row 0 goes to 5, 3, 1 and row 1 to 4, 2, 0.
      if (flipX && flipY) {
         xStep = -imageHeight;
         yStep = imageHeight * imageWidth - 1;
         destIndex += (alphaMode) ? (imageWidth * imageHeight - 1) * 4 : (imageWidth * imageHeight - 1);
      } else if (flipX) {
         yStep = -imageHeight * imageWidth - 1;
         // flipX: (i, j) goes to j * H + (H-1-i). With W=3 and H=2, source row 0 column 2 lands at
         // 2 * 2 + 1 = 5.
         destIndex += (alphaMode) ? (imageHeight - 1) * 4 : (imageHeight - 1);
      } else if (flipY) {
         // flipY alone: (i, j) goes to (W-1-j) * H + i. With W = 3 and H = 2, row 0 goes to 4, 2,
         // 0; destIndex then sits at -2 and adding H * W + 1 = 7 starts row 1 at 5, 3, 1.
         yStep = xStep * imageWidth + 1;
         xStep = -imageHeight;
         destIndex += (alphaMode) ? (imageHeight * (imageWidth - 1) * 4) : (imageHeight * (imageWidth - 1));
      }
      for (int i = 0; i < imageHeight; i++) {
         for (int j = 0; j < imageWidth; j++) {
            outputBuffer[destIndex] = imageBuffer[srcIndex];
            if (alphaMode) {
               outputBuffer[destIndex + 1] = imageBuffer[srcIndex + 1];
               outputBuffer[destIndex + 2] = imageBuffer[srcIndex + 2];
               outputBuffer[destIndex + 3] = imageBuffer[srcIndex + 3];
               destIndex += xStep * 4;
               srcIndex += 4;
            } else {
               destIndex += xStep;
               srcIndex++;
            }
         }
         destIndex += (alphaMode) ? yStep * 4 : yStep;
      }
   }

   /**
    * Rebuilds one variant of the current sprite: it restores the bytes before pixelOffset, writes
    * the transformed pixels from imageBuffer over the source area at bufferBase, then re-encodes
    * from there. M_ROTATE180, M_FLIPHORI and M_FLIPVERT keep the size, and the other four codes
    * transpose it.
    */
   private static void applyTransform(final int transform)
         throws Exception {
      for (int i = 0; i < pixelOffset; i++) {
         outputBuffer[i + bufferBase] = imageBuffer[i];
      }
      switch (transform) {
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
      // flags[45 + resId] holds the base image slot. variantTransforms[p] names the transform whose image
      // is stored at p + 1.
      int ptr = flags[45 + resId];
      if (findAttr == 0) {
         return ptr;
      }
      // Example: base 10 with transforms 4 then 1 stores 4 at 10, 1 at 11 and IMAGE_NONE at 12.
      // Asking for 1 reads 4 at 10 and moves to 11, reads 1 there, moves to 12 and returns 12, the
      // slot that holds the transform-1 image.
      while (true) {
         int attr = variantTransforms[ptr];
         if (attr == IMAGE_NONE) {
            return ptr;
         }
         ptr++;
         if (attr == findAttr) {
            return ptr;
         }
      }

   }

   /**
    * Height of the base image, even when a rotated copy will be drawn; drawSprite exchanges width
    * and height itself for the transposing transforms.
    */
   private static int getSpriteHeight(final int resId) {
      return sprites[findSpriteIndex(resId, 0)].getHeight();
   }

   /**
    * Width of the base image; measureSpriteText and the event layouts use it to space and repeat
    * sprites.
    */
   private static int getSpriteWidth(final int resId) {
      return sprites[findSpriteIndex(resId, 0)].getWidth();
   }

   /**
    * Loads every image of group gid from resource g<gid> into slots flags[35 + gid] up to flags[36
    * + gid]. A non-null first slot is taken to mean the whole group is loaded. loadSprite returns
    * the next free slot after any variants, so the loop follows the file's own order.
    */
   private static void loadSpriteGroup(final int gid) {
      int slot = flags[35 + gid];
      loadPalettes();
      if (sprites[slot] != null) {
         return;
      }
      try {
         openResource("g" + gid, 0L);
         while (slot < flags[35 + (gid + 1)]) {
            tickLoading(2, slot);
            slot = loadSprite(slot);
         }
         closeResource();
      } catch (Exception e) {
      }

   }

   /**
    * Clears the group's slots so the images can be collected; because the first slot becomes null,
    * loadSpriteGroup will load the group again next time.
    */
   private static void unloadSpriteGroup(final int gid) {
      for (int slot = flags[35 + gid]; slot < flags[35 + (gid + 1)]; slot++) {
         sprites[slot] = null;
      }
   }

   /**
    * Reads one entry of the open group resource: width, height, palette byte, the raw pixels (one
    * byte each, or four for RGBA), then a byte whose low 4 bits count the transform codes that
    * follow. The base image goes to slot, each variant to the following slots, and the return
    * value is the first slot after them.
    */
   private static int loadSprite(int slot) {
      try {
         imageWidth = resourceStream.readUnsignedShort();
         imageHeight = resourceStream.readUnsignedShort();
         paletteIndex = resourceStream.readUnsignedByte();

         int size = imageWidth * imageHeight;
         if (paletteIndex == 0xFF) {
            size *= 4;
         }

         // The raw data goes at the tail of outputBuffer, as far as possible from the PNG written
         // at offset 0. Example: a 32x32 palette sprite is read into 1024 bytes starting at 19644
         // - 1024 - 1 = 18619.
         int startOff = MAX_IMGCACHE_SIZE - size - 1;
         readFully(startOff, size, outputBuffer);
         dimensionsSwapped = false;

         stageSource(startOff, size);

         encodePng(startOff);
         sprites[slot] = createImage(outputBuffer, 0, encodedLength);

         // Only the low 4 bits count, so at most 15 transform codes follow.
         int transforms = resourceStream.readByte();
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
               // Each variant goes into the next slot, and variantTransforms at the current slot
               // records which transform produced it, which is the layout findSpriteIndex walks.
               sprites[slot + 1] = createImage(outputBuffer, 0, encodedLength);
               variantTransforms[slot] = tf[i];
               slot++;
            }
            variantTransforms[slot] = IMAGE_NONE;
         }

      } catch (Exception e) {
      }

      // Moves past the base image and any variants; after a read error the slot is still used up
      // and the group loop continues.
      return slot + 1;
   }

   /**
    * Draws only the part of sprite resId inside a width by height window anchored at (refX, refY);
    * srcX and srcY shift the sprite within the window. The window narrows the stored clip for this
    * draw only, and applyClip puts the full clip back. The event 3 gauge uses it to show a bar of
    * varying width.
    */
   private static void drawClippedSprite(final int resId, final int refX, final int refY, final int refPt,
         final int width, final int height, final int srcX, final int srcY) {
      int nx = refX - anchorOffsetX(refPt, width);
      int ny = refY - anchorOffsetY(refPt, height);

      /* skip when the clip area lies off the 240x320 screen */
      if (nx < 240 && ny < 320 && nx + width >= 0 && ny + height >= 0) {
         intersectClip(nx, ny, width, height);
         drawSprite(resId, nx - srcX, ny - srcY, 0, 0);
         applyClip();
      }
   }

   /**
    * Applies the anchor itself and then draws with anchor 0 (top left), so anchors work the same
    * for every variant. For the four transposing transforms the base width and height are
    * exchanged first, which matches the variant's real size.
    */
   private static void drawSprite(final int resId, final int refX, final int refY, final int refPt, final int transform) {
      int srcWidth = getSpriteWidth(resId);
      int srcHeight = getSpriteHeight(resId);

      if (transform == M_ROTATE90 || transform == M_ROTATE270 || transform == M_ROTATE90FH
            || transform == M_ROTATE90FHFV) {
         int tmp;
         tmp = srcWidth;
         srcWidth = srcHeight;
         srcHeight = tmp;
      }

      int nx = refX - anchorOffsetX(refPt, srcWidth);
      int ny = refY - anchorOffsetY(refPt, srcHeight);

      int findIndex = findSpriteIndex(resId, transform);

      graphics.drawImage(sprites[findIndex], nx, ny, 0);
   }

   private static int getMaxPlayers() {
      return SOUND_PLAYER_COUNT;
   }

   /**
    * Maps the 0 to 64 option scale to the 0 to 100 volume range and applies it to every created
    * player. Example: 48 gives 4800 >> 6 = 75, and 64 gives 100, clamped to 99; the multiply by
    * 0x100 and the shift by 8 cancel out.
    */
   private static void setSoundVolume(int volume) {
      if (players == null) {
         return;
      }
      volume = (volume * 100 >> 6) * 0x100 >>0x8 ;
      if (volume > 99) {
         volume = 99;
      } else if (volume < 0) {
         volume = 0;
      }

      for (int i = 0; i < getMaxPlayers(); i++) {
         if (players[i] == null) {
            continue;
         }
         volumeControl = (VolumeControl) players[i].getControl("VolumeControl");
         volumeControl.setLevel(volume);
      }
   }

   /**
    * Creates the player arrays and an empty listener shared by all media players; every group
    * starts marked as not loaded.
    */
   private static void initPlayers() {
      // One loaded flag per sound group, indexed by the loadSoundGroup argument.
      soundGroupLoaded = new boolean[SOUND_COUNT];
      playerListener = new PlayerListener() {
         public final void playerUpdate(final Player player, final String event, final Object eventData) {

         }
      };
      players = new Player[getMaxPlayers()];
      toneControls = new ToneControl[getMaxPlayers()];
      for (int i = 0; i < SOUND_COUNT; i++) {
         soundGroupLoaded[i] = false;
      }
      playersReady = true;
   }

   /**
    * Creates a player for each sound of the group in one pass over resource s, starting at the
    * group's offset. Entries are read in order, so a type this code does not play is skipped by
    * its byte length to keep the stream aligned for the next one.
    */
   private static void loadSoundGroup(final int group) {
      if (playersReady == false) {
         initPlayers();
      }
      if (soundGroupLoaded[group]) {
         return;
      }
      // flags[202 + group] is the group's first entry and flags[199 + group] its entry count.
      // dataOffsets[4 + first] is the group's position in resource "s".
      short first = flags[202 + group];
      short count = flags[199 + group];
      int dataOffset = dataOffsets[4 + first];
      String type = null;
      try {
         openResource("s", dataOffset);
         for (int i = first; i < first + count; i++) {
            byte mode = soundTypes[i];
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
                  // Tone sequences use a tone player that is realized and given the sequence bytes
                  // read straight from the resource; no listener is added to it.
                  players[playerIndex] = Manager.createPlayer("device://tone");
                  players[playerIndex].realize();
                  toneControls[playerIndex] = (ToneControl) players[playerIndex].getControl("ToneControl");
                  toneControls[playerIndex].setSequence(toneBuffer);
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
            // Media sounds are created from an in-memory copy of their bytes and prefetched, so
            // starting one later only needs start().
            players[playerIndex] = Manager.createPlayer(new ByteArrayInputStream(soundBuffer, 0, length), type);
            players[playerIndex].prefetch();
            players[playerIndex].addPlayerListener(playerListener);
         }
         soundGroupLoaded[group] = true;
         // Applies the current volume option to the newly created players.
         setSoundVolume(options[2]);
      } catch (Exception e) {
      }
   }


    /**
     * Stops the group, then closes and drops the media players (types 1, 3, 4, 9 and 16); tone
     * players are left in place. Clearing the loaded flag lets loadSoundGroup build the group
     * again.
     */
    private static void unloadSoundGroup(int group) {
        if (!playersReady) {
            return;
        }

        stopSoundGroup(group);

        if (soundGroupLoaded[group]) {
            short first = flags[202 + group];
            short count = flags[199 + group];

            for (int i = first; i < first + count; i++) {
                tickLoading(3, i);

                switch (soundTypes[i]) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 16: {
                        // Release the player
                        short playerIndex = flags[205 + i];
                        if (players[playerIndex] != null) {
                            players[playerIndex].close();
                            players[playerIndex] = null;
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

    /**
     * loops 1 keeps the player's current loop count; any other value is set first, with 0 turned
     * into -1, the MMAPI value for looping without end.
     */
    private static void startPlayer(int playerIndex, int loops) {
        try {
            if (loops != 1) {
                // 0 means loop forever
                if (loops == 0) {
                    loops = -1;
                }
                players[playerIndex].setLoopCount(loops);
            }
            players[playerIndex].start();
        } catch (Exception ex) {
        }
    }

    /**
     * Used for tone sequences, which are started without setting a loop count.
     */
    private static void resumePlayer(int playerIndex) {
        try {
            players[playerIndex].start();
        } catch (Exception ex) {
        }
    }

    /**
     * Stops every loaded group first, so a new sound cuts off any other. Nothing plays while
     * options[0] is 0, which loadOptions forces at start-up until item 9 turns sound on, or when
     * the sound's type is 0.
     */
    private static void playSound(int sound, int loops) {
        byte type = soundTypes[sound];

        // Sound enabled and sound present
        if (options[0] != 0 && type != 0) {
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
                    resumePlayer(flags[205 + sound]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stops the sound's player. Any exception, including a null slot for a group that was never
     * loaded, is swallowed.
     */
    private static void stopSound(int sound) {
        short playerIndex = flags[205 + sound];

        switch (soundTypes[sound]) {
            case 1:
            case 3:
            case 4:
            case 9:
            case 16:
                try {
                    players[playerIndex].stop();
                } catch (Exception ex) {
                }
                return;
            case 11:
                try {
                    players[playerIndex].stop();
                } catch (Exception ex) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing for a group that is not loaded, so stopAllSounds can run before any sound
     * exists.
     */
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
        if (playersReady) {
            for (int i = 0; i < SOUND_COUNT; i++) {
                stopSoundGroup(i);
            }
        }
    }

    // Horizontal offset for an HCENTER (1) or RIGHT (8) anchor
    private static int anchorOffsetX(int anchor, int width) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return width >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return width;
        }
        return 0;
    }

    // Vertical offset for a VCENTER (2) or BOTTOM (0x20) anchor
    private static int anchorOffsetY(int anchor, int height) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return height >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return height;
        }
        return 0;
    }

    private static void drawText(int style, String text, int x, int y, int anchor) {

        // Only the low 7 bits choose the font, so the outline bit 0x400 never changes the font,
        // and the caller's colour must already be set before the call.
        setFontStyle(graphics, style & 0x7f);
        int savedColor = graphics.getColor();

        graphics.setColor(outlineColor);

        // Bit 0x400 draws a one-pixel outline in outlineColor at the four neighbours. The text goes
        // on top in the caller's color, which is restored first.
        if ((style & 0x0400) != 0) {
            // Outline
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);

        }

        graphics.setColor(savedColor);

        graphics.drawString(text, x, y, anchor);

    }

    /**
     * Width of text in the font for the style's low 7 bits; a style with no font makes
     * getFontForStyle return null and this call throw.
     */
    private static int getTextWidth(int style, String text) {
        return getFontForStyle(style).stringWidth(text);
    }

    // Font
    private static Font getFontForStyle(int style) {
        // Same style codes as getFontHeight; callers often pass 1024, the outline bit, whose low
        // bits select boldSmallFont.
        switch (style & 0x7f) {
            case 0:
                return boldSmallFont;

            case 1:
                return bodyFont;

            case 2:
                return captionFont;

            case 16:
                return plainSmallFont;

            default:
                return null;
        }
    }

    /**
     * Calls setFont only when the Graphics, the frame or the style changed since the last call, so
     * repeated text in one frame skips redundant font changes.
     */
    private static void setFontStyle(Graphics g, int style) {
        int styleNow = style & 0x7f;

        if (frameGraphics != g
                || fontFrame != frameCount
                || lastFontStyle != styleNow) {
            frameGraphics = g;
            fontFrame = frameCount;
            lastFontStyle = styleNow;

            g.setFont(getFontForStyle(styleNow));
        }
    }

    /**
     * Returns -1 for unknown styles. Layout code passes 0 or 1024, which both give the
     * boldSmallFont height.
     */
    private static int getFontHeight(int style) {
        switch (style & 0x7f) {
            case 0:
                return boldSmallFont.getHeight();
            case 1:
                return bodyFont.getHeight();
            case 2:
                return captionFont.getHeight();
            case 16:
                return plainSmallFont.getHeight();
            default:
                return -1;
        }
    }

    // Clip
    private static void setClip(int x, int y, int width, int height) {

        // Stores the rectangle as the current full clip before applying it; intersectClip later
        // narrows from these stored values, not from the Graphics clip.
        clipX = x;
        clipY = y;

        clipWidth = width;
        clipHeight = height;

        applyClip();

    }

    private static void applyClip() {

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);

    }

    /**
     * Narrows the stored clip to the given rectangle for one draw without changing clipX and the
     * rest, so applyClip can restore the full clip. Example: stored clip (0, 0, 240, 320) and
     * rectangle (-10, 5, 30, 20) give (0, 5, 20, 20).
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
     * Fills a one-pixel row from the smaller x up to, but not including, the larger one.
     */
    private static void drawHLine(int x1, int y, int x2) {
        // Make sure start < end
        if (x2 < x1) {
            // Swap
            int t = x1;
            x1 = x2;
            x2 = t;
        }

        graphics.fillRect(x1, y, x2 - x1, 1);

    }

    /**
     * Draws the line four times, offset by 0 or 1 in x and y, which gives a two-pixel-wide pen.
     */
    private static void drawThickLine(int x1, int y1, int x2, int y2) {

        for (int dx = 0; dx <= 1; dx++) {
            for (int dy = 0; dy <= 1; dy++) {
                graphics.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
            }

        }

    }

    /**
     * Fixes the time base so that later times fit in an int as milliseconds since start, then
     * clears the frame statistics.
     */
    private static void initTiming() {
        timeBase = (int) System.currentTimeMillis();
        gameTicks = 0;
        rawTime = 0;
        lastTime = 0;

        resetTiming();

    }

    /**
     * Restarts the frame statistics and the game clock currentTime at 0, while gameTicks carries
     * on from the wall clock, so timers stored in gameTicks keep their meaning.
     */
    private static void resetTiming() {
        frameCount = 0;
        timeSampleCount = 0;

        frameDelta = 0;
        currentTime = 0;

        isPaused = false;

        // gameTicks is set straight to the real elapsed time here; the smoothing in updateTiming
        // only starts from this value.
        gameTicks = (int) System.currentTimeMillis() - timeBase;

        // Reset frame times
        for (int i = 0; i < 4; i++) {
            rawTimes[i] = 0;
        }

        blinkOn = true;
        blinkTime = 0;

    }

    /**
     * Keeps a smoothed clock. rawTimes holds the last four raw times, and gameTicks moves forward
     * by their average interval, then a quarter of the way toward the raw time. Example: gameTicks
     * 100, average 40, raw 160 gives 140, then 140 + (20 >> 2) = 145, so frameDelta is 45.
     */
    private static void updateTiming() {
        frameCount++;
        lastTime = gameTicks;
        rawTime = (int) System.currentTimeMillis() - timeBase;

        // rawStep is the real gap since the last smoothed time; it is only used to detect a clock
        // jump of more than a second either way.
        int rawStep = rawTime - lastTime;

        // Update frame times
        for (int i = 0; i < 3; i++) {
            rawTimes[i] = rawTimes[i + 1];
        }

        rawTimes[3] = rawTime;

        // Capping at 4 keeps 4 - timeSampleCount from going below 0.
        if (timeSampleCount < 4) {
            timeSampleCount++;
        }

        if (timeSampleCount > 1) {

            // rawTimes[4 - timeSampleCount] is the oldest sample filled since resetTiming. With
            // timeSampleCount at 4 this averages three intervals, e.g. (120 - 0) / 3 = 40. With 2 it
            // uses a single interval.
            averageFrameMs = (rawTime - rawTimes[4 - timeSampleCount]) / (timeSampleCount - 1);

        } else {

            averageFrameMs = 0;

        }

        // frameDelta is the smoothed clock's advance this frame, not the raw gap, which evens out
        // uneven frame times.
        frameDelta = gameTicks;

        gameTicks += averageFrameMs;

        gameTicks += (rawTime - gameTicks) >> 2;

        frameDelta = gameTicks - frameDelta;

        // Clock jumped: use a fixed step
        if (rawStep < -1000 || rawStep > 1000) {
            frameDelta = 10;
        }

        if (frameDelta < 0) {
            frameDelta = 0;
        }

        // currentTime takes the same step as gameTicks but only while playing, which is what
        // pauses race timing in the menu.
        if (inGame && !isPaused) {
            currentTime += frameDelta;
        }

        // Toggle every 300 ms
        if (gameTicks - blinkTime > 300) {

            blinkOn = !blinkOn;
            blinkTime = gameTicks;

        }

    }

    /**
     * Reads record ropt. A missing record, or one not exactly 18 bytes long, is replaced by
     * defaults with sound and vibration on. Sound is then switched off and the volume zeroed for
     * this session, with the stored volume kept in savedVolume until item 9 restores it.
     */
    private static void loadOptions() {

        // Read
        options = readRecord("ropt");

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
        options[0] = 0; // Disable sound
        savedVolume = options[2];
        options[2] = 0;

    }

    /**
     * Writes all 18 bytes as they are. A save before item 9 runs stores volume 0, which makes item
     * 9 use 48 after the next start.
     */
    private static void saveOptions() {

        // Write
        writeRecord("ropt", options);

    }

    /**
     * Reads resource i in a fixed order: 22 sound type bytes, 452 big-endian shorts into flags and
     * 48 ints into dataOffsets. Almost every other loader indexes these tables, so run calls this
     * before initGame.
     */
    private static void loadLevelHeader() {
        try {
            // Open header resource
            openResource("i", 0L);

            // Allocate soundTypes
            soundTypes = new byte[22];
            readFully(0, soundTypes.length, soundTypes);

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

    /**
     * syncPaint wins over everything else, so a forced paint during loading shows the loading
     * screen even inside a game.
     */
    private static void drawCurrentScreen() {
        if (syncPaint) {
            drawLoadingScreen();
        } else if (!inGame) {
            paintMenu();
        } else {
            drawGameScreen();
        }
    }

    /**
     * Called between resource reads to keep the clock and the loading dots moving; phase and
     * progress are not used. It does nothing until initGame has set gameStarted.
     */
    private static void tickLoading(int phase, int progress) {
        if (!gameStarted) // Not started
        {
            return;
        }

        updateTiming();

        updateLoadingDots();

        dirty = true;
    }

    public final void hideNotify() {

        // Send the key stored in flags[17] while the info screen is up
        if (infoMode && !inMenuDialog) {
            // keyPressed(-50 + flags[17]) queues keysHeld slot flags[17] directly, bypassing the
            // +50 shift.
            instance.keyPressed(-50 + flags[17]);
        }

        // Losing the screen also stops all sound and leaves a running game for the menu, keeping
        // the game loaded for resuming.
        dirty = true;
        stopAllSounds();

        if (inGame) {
            leaveGameNow();
        }
    }

    /**
     * Clears key state left from before the screen was hidden and asks for a full redraw.
     */
    public final void showNotify() {
        resetKeys();
        dirty = true;
        needsRedraw = true;

        // Send the key stored in flags[17] while the info screen is up
        if (infoMode && !inMenuDialog) {
            instance.keyPressed(-50 + flags[17]);
        }
    }

    /**
     * Returns record 1 of the named store, or null when the store does not exist or cannot be
     * read. The store is closed in a separate step whenever it was opened.
     */
    private static byte[] readRecord(String name) {

        RecordStore store = null;
        byte data[] = null;

        try {

            // Open
            store = RecordStore.openRecordStore(name, false);

            data = store.getRecord(1);

        } catch (Exception ex) {
        }

        try {

            if (store != null) {

                store.closeRecordStore();

            }

        } catch (Exception ex) {
        }

        return data;

    }

    /**
     * Stores data as record 1: the first write to an empty store adds the record, later writes
     * replace record 1. Returns false if opening or writing failed.
     */
    private static boolean writeRecord(String name, byte[] data) {

        RecordStore store = null;
        boolean ok = true;

        try {

            // Open
            store = RecordStore.openRecordStore(name, true);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            byteStream.write(data, 0, data.length);

            byte[] recordData = byteStream.toByteArray();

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

    /**
     * Removes the whole store; errors, including a store that does not exist, are ignored.
     */
    private static void deleteRecord(String name) {

        try {

            RecordStore.deleteRecordStore(name);

        } catch (Exception ex) {
        }

    }

    /**
     * Closes and forgets the shared stream; close errors are ignored.
     */
    private static void closeResource() {

        if (resourceStream != null) {

            try {

                resourceStream.close();

            } catch (Exception ex) {
            }

            resourceStream = null;

        }
    }

    /**
     * Opens /<resName> from the application's resources and skips to position, looping because
     * skip may move fewer bytes than asked. The previous stream is closed first, since
     * resourceStream is one shared field, and a failure leaves it null.
     */
    private static void openResource(String resName, long position) {

        try {

            tickLoading(4, (int) position);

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

    /**
     * Reads exactly length bytes from the current resource stream into data at offset, looping
     * over short reads.
     */
    private static void readFully(int offset, int length, byte[] data) throws IOException {

        // Load data
        int bytesRead;

        while (length > 0) {

            // Load 1 block
            bytesRead = resourceStream.read(data, offset, length);

            offset += bytesRead;
            length -= bytesRead;
        }
    }

    /**
     * Skips length bytes of the current stream, looping over short skips.
     */
    private static void skipFully(long length) throws IOException {

        // Skip
        while (length > 0) {

            length -= resourceStream.skip(length);
        }
    }

    /**
     * Reads length bytes at offset from resource b<chunk>. A null or too small dest is replaced by
     * a new array, so callers must use the returned array.
     */
    private static byte[] loadChunk(int chunk, int offset, int length, byte[] dest) {

        // Check if the destination is invalid
        if (dest == null || dest.length < length) {

            // Create new buffer
            dest = new byte[length];

        }

        // Load
        try {

            openResource("b" + chunk, offset);

            readFully(0, length, dest);

            closeResource();

        } catch (IOException ex) {
        }

        return dest;

    }

    /**
     * Decodes length bytes as big-endian ints, length / 4 values in all; length should be a
     * multiple of 4. Example: bytes 00 00 01 00 give 256.
     */
    private static int[] loadIntChunk(int chunk, int offset, int length, int[] dest) {

        // Check if the destination is invalid
        if (dest == null || dest.length < (length >> 2)) {

            // Create new buffer
            dest = new int[length >> 2];

        }

        byte[] src = loadChunk(chunk, offset, length, null); // Don't reuse

        for (int i = 0; i < length; i += 4) {

            dest[i >> 2] = ((src[i] & 0xff) << 24) | ((src[i + 1] & 0xff) << 16) | ((src[i + 2] & 0xff) << 8) | (src[i + 3] & 0xff);

        }

        return dest;
    }

    /**
     * The vibration option is checked first, and any running vibration is stopped before the new
     * one starts.
     */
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

    /**
     * Nulls the block's labels, which is also the sign loadStrings uses to load the block again.
     */
    private static void clearStrings(int block) {

        for (int i = flags[30 + block]; i < flags[30 + (block + 1)]; i++) {

            labels[i] = null;

        }

    }

    /**
     * Reads the block as UTF strings from resource l at dataOffsets[block] into labels flags[30 +
     * block] up to flags[31 + block]. Only the first entry is tested, so the block counts as
     * loaded as soon as that entry is set.
     */
    private static void loadStrings(int block) {

        // Check if already loaded
        if (labels[flags[30 + block]] != null) {

            return;

        }

        try {

            openResource("l", dataOffsets[block]);

            for (int i = flags[30 + block]; i < flags[30 + (block + 1)]; i++) {

                labels[i] = resourceStream.readUTF();

            }

            closeResource();

        } catch (Exception ex) {
        }

    }

    /**
     * Replaces only the first occurrence of %index. Example: ("Lap %1", "2", 1) gives "Lap 2", and
     * text without %1 is returned unchanged.
     */
    private static String replacePlaceholder(String in, String replace, int index) {

        // Get param
        String replaceString = "%" + index;

        int replaceIndex;

        if ((replaceIndex = in.indexOf(replaceString)) == -1) {

            return in;

        }

        // Replace
        return in.substring(0, replaceIndex) + replace + in.substring(replaceIndex + replaceString.length(), in.length());

    }

    /**
     * Fills %1, %2 and onward from params in order, one occurrence each.
     */
    private static String replaceAllPlaceholders(String in, String[] params) {

        // Replace
        for (int i = 0; i < params.length; i++) {

            in = replacePlaceholder(in, params[i], i + 1);

        }

        return in;

    }

    /**
     * Empties the event queue and releases every held key, dropping input that arrived during
     * loading or a screen change.
     */
    private static void resetKeys() {
        keyQueueSize = 0;

        // Reset all
        for (int i = 0; i < 111; i++) {
            keysHeld[i] = false;
        }

    }

    /**
     * Runs on the UI thread and only queues the event; the game thread applies it in processKeys.
     * Codes outside -50 to 60 are dropped.
     */
    public final void keyPressed(int keyCode) {

        boolean quit = false;

        // On key out of allowed range
        if (keyCode + 50 >= 111) {
            quit = true;
        }

        if (keyCode < -50) {
            quit = true;
        }

        if (quit) {
            return;
        }

        // Mark key activity
        keyActivity = true;

        // If buffer full
        if (keyQueueSize >= 19) {

            // A full queue is thrown away together with all held keys, so at most 19 events are
            // ever pending.
            resetKeys();

        }

        // Hack, add 50 to key code
        keyQueueCodes[keyQueueSize] = keyCode + 50;
        keyQueuePressed[keyQueueSize] = true;

        // Increment size
        keyQueueSize++;
    }

    /**
     * Releases go through the same queue as presses, so processKeys sees them in arrival order.
     */
    public final void keyReleased(int keyCode) {

        boolean quit = false;

        // On key out of allowed range
        if (keyCode + 50 >= 111) {
            quit = true;
        }

        if (keyCode < -50) {
            quit = true;
        }

        if (quit) {
            return;
        }

        // Mark key activity
        keyActivity = true;

        // If buffer full
        if (keyQueueSize >= 19) {

            resetKeys();
        }

        // Hack, add 50 to key code
        keyQueueCodes[keyQueueSize] = keyCode + 50;
        keyQueuePressed[keyQueueSize] = false;

        // Increment size
        keyQueueSize++;

    }

    /**
     * Applies the queued events in order on the game thread. A press marks the slot held and is
     * passed at once to handleKey in the menu or processInput in a game; a release only clears the
     * held flag.
     */
    private static void processKeys() {
        // Process key buffer
        for (int i = 0; i < keyQueueSize; i++) {

            // Get the key
            int index = keyQueueCodes[i];

            if (keyQueuePressed[i]) // Pressed
            {
                // Set flag
                keysHeld[index] = true;

                if (!inGame) {
                    handleKey(index);
                } else {
                    processInput(index);
                }

            } else if (keysHeld[index]) {

                // Clear flag
                keysHeld[index] = false;

            }

        }

        keyQueueSize = 0;
    }

    /**
     * A value of 65536 or more is a key set: the high 16 bits give the count and the low 16 bits
     * the flags index where the key slots are listed. Example: 131076 is 2 << 16 | 4, so the slots
     * in flags[4] and flags[5] are checked.
     */
    private static boolean isKeyDown(int index) {

        // Check if a bunch of keys
        if (index >= 65536) {

            for (int i = 0; i < index >> 16; i++) {

                int keyCode = flags[(char) index + i];

                // Check range
                if (keyCode < 111) {

                    if (keysHeld[keyCode]) {
                        return true;
                    }

                }

            }

            return false;

        }

        // Single key
        // Check range
        if (index < 111) {
            return keysHeld[index];
        }

        return false;
    }

    /**
     * Same encoding as isKeyDown, but tests whether the event's slot is in the set. Example:
     * 196625 is 3 << 16 | 17, so the slot is compared with flags[17], flags[18] and flags[19].
     */
    private static boolean matchesKey(int index, int keySet) {

        // Single key?
        if (keySet < 65536) {
            return index == keySet;
        }

        // A bunch of keys
        for (int i = 0; i < keySet >> 16; i++) {

            // Check key
            if (flags[(char) keySet + i] == index) {
                return true;
            }

        }

        return false;
    }

    /**
     * Slots 98 to 107 are key codes 48 to 57, the MIDP number keys 0 to 9; every other slot gives
     * -1.
     */
    private static int digitIndex(int index) {

        if ((index -= 98) >= 0 && index <= 9) {

            return index;
        }

        return -1;
    }

    /**
     * paintDone stays false until paint completes drawCurrentScreen. serviceRepaints blocks
     * until that paint is processed.
     */
    private void requestRepaint() {
        // Reset
        paintDone = false;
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

        // graphics is only valid for this paint call, so the drawing methods may run only from
        // inside paint.
        graphics = g;

        drawCurrentScreen();

        // Done painting
        paintDone = true;

    }

    /**
     * Forces one paint of the loading screen from the game thread during long loads. It returns at
     * once if a paint is already pending, and otherwise yields until paint has set paintDone.
     */
    private static void waitForRepaint() {

        // Skip if a paint is still pending
        if (!paintDone) {

            return;

        }

        // Reset
        needsRedraw = false;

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

        } while (!paintDone);

        // Reset
        syncPaint = false;
        dirty = true;

    }

    /**
     * Asks the platform to open url; when platformRequest reports that the application must close
     * first, the MIDlet quits. Returns false only when the request threw.
     */
    private static boolean launchUrl(String url) {

        boolean ok = true;

        try {

            if (midlet.platformRequest(url)) {

                exitMidlet();

            }

        } catch (Exception ex) {
            ok = false;
        }

        return ok;
    }

    /**
     * One-time start-up after the header is read: timing, options, sound group 0, session state
     * and string block 0. gameStarted is set before sprite group 0 loads, so that load's
     * tickLoading calls already animate the loading screen, whose text comes from block 0.
     */
    private static void initGame() {
        // First run?
        if (gameStarted) {

            return;

        }

        // Reset timing
        initTiming();

        loadOptions();

        loadSoundGroup(0);

        initSession();
        resetSession();
        loadStrings(0);
        gameStarted = true;

        loadSpriteGroup(0);

    }

    /**
     * The game thread. It reads the header and start-up data, builds the first menu, then loops
     * until stopGame clears gameThread. Each pass updates timing, applies queued keys, runs one
     * game or menu tick, and when a redraw is needed paints and waits for that paint.
     */
    public final void run() {
        gameStarted = false;

        // Reset
        loadedScoreTable = -1;
        paintDone = true;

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

            if (gameThread == null) {
                return;
            }

            if (inGame) {

                // updateFrame returning false means the game ended or was left for good:
                // everything it loaded is released and the menu is rebuilt with no resume option.
                if (!updateFrame()) {
                    if (gameThread == null) {
                        return;
                    }

                    releaseGame();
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
                // menu, resets timing and starts the animation. Later entries re-wrap savedWrapText.
                if (!tickScreen()) {
                    if (gameThread == null) {
                        return;
                    }

                    needsRedraw = false;
                    dirty = true;
                    inGame = true;

                    // First?
                    if (!continueAvailable) {

                        unloadMenuText();
                        resetTiming();
                        continueAvailable = true;

                        beginRace();

                    } else {

                        if (savedWrapText != null) {

                            wrapText(savedWrapStyle, savedWrapText, savedWrapWidth, savedWrapHeight, false);

                        }

                    }

                    resetKeys();
                }

            }

            if (gameThread == null) {
                return;
            }

            // Waits until paint has finished and one full yield passes with no key event. Each key
            // event sets keyActivity and repeats the wait.
            if (needsRedraw) {

                instance.requestRepaint();

                // Wait for actual paint
                do {
                    keyActivity = false;

                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }

                } while (!paintDone || keyActivity);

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

    /**
     * Clearing gameThread ends run at its next check; options are saved so settings survive the
     * exit.
     */
    public static void stopGame() {

        gameThread = null;

        // Save options
        stopAllSounds();
        saveOptions();

    }

    private static void exitMidlet() {

        midlet.quit();

    }

    /**
     * Returns to the menu but keeps the game loaded, so setupScreen builds the resume screens
     * because continueAvailable is still set.
     */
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

    /**
     * Start-of-session menu state: the info screen is shown first and one player is selected.
     */
    private static void initSession() {

        infoMode = true;
        pendingScreen = -1;
        infoReady = false;
        introStarted = false;
        currentPage = -1;
        resumeScreen = -1;
        highlightY = -1;
        inMenuDialog = false;
        selectedPlayerCount = 1;

    }

    /**
     * Rebuilds the menu stack for the situation: the info screen with its dialog for item 9, the
     * resume screens after a game, or the root screen 0 with an optional pending screen on top.
     * The URL item and the intro are set up on the first pass only.
     */
    private static void setupScreen() {
        if (infoMode) {

            // Load
            loadSpriteGroup(1);
            loadStrings(1);

            // Reset
            options[0] = 0;

            // Turns sound off and opens item 9 as a dialog when its type word is 1;
            // handleSpecialAction's case for item 9 is what turns sound back on.
            showDialog(9);

            return;

        }

        // Reset
        startRequested = false;
        resetMenu();

        // Game started?
        if (continueAvailable) {

            // Go back where user last left
            if (resumeScreen != -1) {

                pushState(resumeScreen);

                resumeScreen = -1;

            } else {

                pushState(2);

            }

            stopAllSounds();

            return;

        }

        loadStrings(2);

        // Check if not already confirmed
        if (!introStarted) {

            readUrlProperty();

            // startIntro runs only if readUrlProperty left introStarted false.
            if (!introStarted) {

                // Init
                startIntro();

                introStarted = true;

            }

        }

        // Screen 0 is always the bottom of the stack, so the back handling in handleKey knows when
        // it is at the root.
        pushState(0);

        // Pending screen?
        if (pendingScreen != -1) {

            pushState(pendingScreen);
            pendingScreen = -1;

        }

    }

    /**
     * Frees the menu's string block 2 and dialog text before a game starts.
     */
    private static void unloadMenuText() {

        clearStrings(2);
        currentText = null;

    }

    /**
     * Menu tick. It returns false only when a game start was requested, telling run to enter the
     * game; otherwise it keeps the list window around the cursor and asks for a redraw.
     */
    private static boolean tickScreen() {
        if (infoMode) {

            if (!infoReady && !inMenuDialog) {

                initDroplets();

                infoReady = true;

            }

            // Request redraw
            needsRedraw = true;

            return true;

        }

        // Quit?
        if (startRequested) {

            return false;

        }

        // Handle any scrolling
        while (listTop > cursor) {

            listTop--;
        }

        // Scrolls the visible window by whole rows until the cursor lies between listTop and
        // listTop + listRows - 1.
        while (listTop + listRows <= cursor) {

            listTop++;

        }

        updateLayout();

        // Request redraw
        needsRedraw = true;

        return true;

    }

    /**
     * Opens the confirm dialog for an item whose word 1 is 1 and returns false, so the caller
     * skips the action for now. While a dialog is open, or for other items, it returns true and
     * the action goes ahead; that is how confirming with item 14 reruns the stored item while
     * inMenuDialog is still set.
     */
    private static boolean showDialog(int itemId) {

        // Entries are 4 words long, word 1 = type
        int param = flags[332 + (itemId * 4 + 1)];

        if (!inMenuDialog && param == 1) {
            // Lock dialogs
            inMenuDialog = true;

            dialogIndex = itemId;

            // Word 3 = string
            currentText = replacePlaceholder(labels[4], labels[flags[332 + (itemId * 4 + 3)]], 1);

            // Style 1024 is the outline bit with style 0, so the height is boldSmallFont's. The box is
            // 210 px wide and 218 minus that height tall.
            wrapText(0, currentText, 336 - 126, 319 - getFontHeight(1024) - 20 - 81, false);

            // A new dialog always starts on its first page.
            dialogPage = 0;

            return false;

        }

        return true;

    }


    private static void applyItem(int itemId, int action) {
        // Each item has four shorts starting at 332 + itemId * 4: action type, argument, and
        // selectability (0 selectable, 2 hidden, anything else shown but skipped).
        int type = flags[332 + itemId * 4];
        int param = flags[332 + (itemId * 4 + 1)];
        // Item types: 1 opens screen param, 4 toggles option param, 5 steps a volume option, 2
        // runs handleSpecialAction and 3 runs handleMenuAction. Action 1 is select, and actions 2
        // and 3 come from the two side key sets.
        if (beforeItemAction(itemId, action)) {
            if (type == 1 && action == 1) {
                pushState(param);
            }
            if (type == 4 && action == 1) {
                // Toggles between 0 and 1 and saves at once; switching vibration on gives a 200 ms
                // buzz as feedback.
                options[param] = (byte)(1 - options[param]);
                saveOptions();
                if (param == 0) {
                    stopAllSounds();
                }
                if (param == 1 && options[1] != 0) {
                    vibrate(200);
                }
            }
            if (type == 5) {
                if (action == 1) {
                    adjustVolume(param, 100);
                }
                if (action == 2) {
                    adjustVolume(param, 1);
                }
                if (action == 3) {
                    adjustVolume(param, -1);
                }
                if (param == 0 && options[param] == 0) {
                    stopAllSounds();
                }
                saveOptions();
            }
            if (type == 2 && action == 1 && showDialog(itemId)) {
                handleSpecialAction(itemId);
            }
            if (type == 3 && action == 1 && showDialog(itemId)) {
                handleMenuAction(itemId);
            }
        }
    }

    /**
     * Fixed item ids: 11 starts or resumes the game, 5 quits, 13 goes back one screen, 14 and 15
     * confirm or cancel the dialog, 7 resets all score tables and 9 switches sound on.
     */
    private static void handleSpecialAction(int itemId) {
        if (itemId == 11) {
            startRequested = true;
        }
        if (itemId == 5) {
            exitMidlet();
        }
        if (itemId == 13) {
            popState();
        }
        if (itemId == 14) {
            applyItem(dialogIndex, 1);
            // inMenuDialog stays set while the confirmed item runs, so any layout done inside it
            // still sees the dialog as open.
            inMenuDialog = false;
        }
        if (itemId == 15) {
            inMenuDialog = false;
        }
        if (itemId == 7) {
            resetAllStores();
        }
        if (itemId == 9) {
            // Item 9 restores the volume loadOptions put aside; a saved 0 becomes 48, which lights
            // six of the eight volume bars.
            options[2] = savedVolume;
            if (options[2] == 0) {
                options[2] = 48;
            }
            options[0] = 1;
            setSoundVolume(options[2]);
        }
    }

    /**
     * Menu key handler, called once per pressed slot. A pending start ignores keys, an open dialog
     * takes all keys, then the info screen, then the current screen kind; screens 0 and 1 fall
     * through to the shared back handling at the end.
     */
    private static void handleKey(int key) {
        if (startRequested) {
            return;
        }
        if (inMenuDialog) {
            if (matchesKey(key, 196625)) {
                applyItem(14, 1);
            }
            if (matchesKey(key, 43)) {
                applyItem(15, 1);
            }
            if (matchesKey(key, 131085) && --dialogPage < 0) {
                dialogPage = 0;
            }
            // dialogPage is kept within 0 to pageCount - 1.
            if (matchesKey(key, 131087) && ++dialogPage >= pageCount - 1) {
                dialogPage = pageCount - 1;
            }
            return;
        }
        if (infoMode) {
            // An info dialog closes only once infoReady is set. It then frees group-1 images and
            // strings and rebuilds the screen.
            if (infoReady && matchesKey(key, 262166)) {
                infoMode = false;
                unloadSpriteGroup(1);
                clearStrings(1);
                setupScreen();
                resetKeys();
            }
            return;
        }
        switch (screen) {
            case 0: {
                int step = 0;
                if (matchesKey(key, 131085)) {
                    step = -1;
                }
                if (matchesKey(key, 131087)) {
                    step = 1;
                }
                // skip over entries that are not selectable
                while (step != 0) {
                    blinkOn = true;
                    blinkTime = gameTicks;
                    cursor += step;
                    if (cursor < 0) {
                        cursor = n_items - 1;
                    }
                    if (cursor >= n_items) {
                        cursor = 0;
                    }
                    // Items whose selectability word is nonzero are passed over, and the wrap at
                    // both ends lets the search continue round the list.
                    if (flags[332 + (visible_items[cursor] * 4 + 2)] != 0) continue;
                    step = 0;
                }
                int itemId = visible_items[cursor];
                // The select set gives action 1 and the two side sets give actions 2 and 3, which
                // only volume items respond to.
                if (matchesKey(key, 196625) || matchesKey(key, 131098) || matchesKey(key, 131100)) {
                    int action = 1;
                    if (!matchesKey(key, 196625)) {
                        if (matchesKey(key, 131098)) {
                            action = 2;
                        } else if (matchesKey(key, 131100)) {
                            action = 3;
                        }
                    }
                    applyItem(itemId, action);
                }
                break;
            }
            case 1: {
                // State 6's screen handles its own keys; other text screens scroll textTopLine and
                // clamp it to 0 through maxScroll.
                if (handleSoftKey(key, menuStack[menuDepth])) {
                    return;
                }
                if (matchesKey(key, 131087)) {
                    ++textTopLine;
                }
                if (matchesKey(key, 131085)) {
                    --textTopLine;
                }
                if (textTopLine > maxScroll) {
                    textTopLine = maxScroll;
                }
                if (textTopLine < 0) {
                    textTopLine = 0;
                }
                break;
            }
            case 2: {
                handleKeyEvent(key, menuStack[menuDepth]);
                // Vertical keys restart the blink so the newly focused element shows at once.
                if (!(matchesKey(key, 131085) || matchesKey(key, 131087))) return;
                blinkOn = true;
                blinkTime = gameTicks;
                return;
            }
            case 3: {
                // Browsing mode: slot 43 leaves the screen, the vertical sets move between the
                // confirm row, the count row and the names, and the select set acts on the current
                // row.
                if (nameMode == 1) {
                    if (matchesKey(key, 43)) {
                        applyItem(13, 1);
                        return;
                    }
                    if (matchesKey(key, 131085)) {
                        --scroll;
                        // Rows run from -2 to selectedPlayerCount - 1 and wrap at both ends.
                        if (scroll < -2) {
                            scroll = selectedPlayerCount - 1;
                        }
                        blinkOn = true;
                    } else if (matchesKey(key, 131087)) {
                        ++scroll;
                        if (scroll == selectedPlayerCount) {
                            scroll = -2;
                        }
                        blinkOn = true;
                    } else if (scroll == -1) {
                        // On the count row, left and right change selectedPlayerCount within 1 to maxPlayers,
                        // wrapping around.
                        if (matchesKey(key, 131100)) {
                            --selectedPlayerCount;
                            if (selectedPlayerCount == 0) {
                                selectedPlayerCount = maxPlayers;
                            }
                            blinkOn = true;
                        } else if (matchesKey(key, 131098) || matchesKey(key, 196625)) {
                            ++selectedPlayerCount;
                            if (selectedPlayerCount > maxPlayers) {
                                selectedPlayerCount = 1;
                            }
                            blinkOn = true;
                        }
                    } else if (matchesKey(key, 196625)) {
                        // Selecting the top row saves the player count and names to record
                        // mrgdefnames, frees the letter tables and runs the screen's stored item,
                        // visible_items[0].
                        if (scroll == -2) {
                            try {
                                byteOutBuffer = new ByteArrayOutputStream();
                                dataOut = new DataOutputStream(byteOutBuffer);
                                dataOut.writeByte(selectedPlayerCount);
                                for (int i = 0; i < selectedPlayerCount; ++i) {
                                    String name = playerNames[i];
                                    // An empty name is saved as playman plus its number, the same
                                    // default enterScreen fills in.
                                    if (name.equals("")) {
                                        name = "playman" + (i + 1);
                                    }
                                    dataOut.writeUTF(name);
                                }
                                byte[] data = byteOutBuffer.toByteArray();
                                byteOutBuffer = null;
                                dataOut = null;
                                writeRecord("mrgdefnames", data);
                            }
                            catch (Exception exception) {
                                // empty catch block
                            }
                            nametable = null;
                            nametable_index = null;
                            applyItem(visible_items[0], 1);
                            return;
                        }
                        // Selecting a name row starts typing; a default playman name is cleared
                        // first so typed letters replace it.
                        if (scroll >= 0) {
                            if (playerNames[scroll].startsWith("playman")) {
                                playerNames[scroll] = "";
                            }
                            nameMode = 2;
                            dialog_letterindex = 0;
                        }
                    }
                    return;
                }
                // Slot 46 ends the current letter cycle, so the next press of the same digit adds
                // a new letter instead of changing the last one.
                if (matchesKey(key, 46)) {
                    lastDigit = -1;
                    return;
                }
                // Typing works like a multi-tap keypad: digit keys choose from that digit's letter
                // list in nametable.
                int digit = digitIndex(key);
                if (digit != -1) {
                    String name = playerNames[scroll];
                    // repeated press of the same key within a second cycles through its letters
                    if (lastDigit == digit && gameTicks - lastDigitTime < 1000) {
                        ++dialog_letterindex;
                        // The letters for key digit are nametable[nametable_index[digit]] up to
                        // nametable_index[digit + 1]. With indices 3 and 6, repeated presses give
                        // letters 3, 4, 5 and then 3 again, so nametable_index needs an entry at
                        // digit + 1.
                        if (dialog_letterindex == nametable_index[digit + 1] - nametable_index[digit]) {
                            dialog_letterindex = 0;
                        }
                        if (name.length() > 0) {
                            name = name.substring(0, name.length() - 1);
                        }
                        playerNames[scroll] = name + (char)nametable[nametable_index[digit] + dialog_letterindex];
                    } else if (lastDigit != digit || gameTicks - lastDigitTime >= 1000) {
                        // A different digit, or the same one after a second, adds a new letter; a
                        // name already 8 characters long has its last letter replaced instead,
                        // which caps names at 8.
                        dialog_letterindex = 0;
                        if (name.length() == 8) {
                            name = name.substring(0, name.length() - 1);
                        }
                        playerNames[scroll] = name + (char)nametable[nametable_index[digit] + dialog_letterindex];
                    }
                    lastDigitTime = gameTicks;
                    lastDigit = digit;
                    return;
                }
                // The select set leaves typing mode, and an empty name gets its default back.
                if (matchesKey(key, 196625)) {
                    if (playerNames[scroll].length() == 0) {
                        playerNames[scroll] = "playman" + (scroll + 1);
                    }
                    nameMode = 1;
                    blinkOn = true;
                    return;
                }
                // Slot 43 deletes the last character while typing and ends the current letter
                // cycle.
                if (matchesKey(key, 43)) {
                    if (playerNames[scroll].length() > 0) {
                        playerNames[scroll] = playerNames[scroll].substring(0, playerNames[scroll].length() - 1);
                        dialog_letterindex = 0;
                        blinkOn = true;
                    }
                    lastDigitTime = gameTicks;
                    lastDigit = -1;
                }
                return;
            }
            default: {
                break;
            }
        }
        // Shared back handling: at the root it applies item 11 when a game is loaded, otherwise
        // item 5; on deeper screens it applies item 13, which goes back one level.
        if (!matchesKey(key, 43)) return;
        if (menuDepth == 0) {
            if (continueAvailable) {
                applyItem(11, 1);
                return;
            }
            applyItem(5, 1);
            return;
        }
        applyItem(13, 1);
    }

    private static void resetMenu() {
        menuDepth = -1;
    }

    /**
     * Reads the top screen's description from flags: base = flags[315 + stateId], then word 0 the
     * kind, word 1 the title label, word 2 a count or text kind, and entries from word 3. Lists
     * keep items not marked hidden (2), text screens wrap their text, and name screens load the
     * letter tables and saved names.
     */
    private static void enterScreen() {
        int stateId = menuStack[menuDepth];
        int base = flags[315 + stateId];
        screen = flags[227 + base];
        screenTitleLabel = flags[227 + (base + 1)];
        n_items = 0;
        listTop = 0;
        int rowHeight = getFontHeight(0);
        // The list area runs from y 81 to 20 pixels above the soft-key labels. Example: an
        // 18-pixel label font gives (319 - 18 - 20 - 81) / 18 = 11 rows.
        listRows = (319 - getFontHeight(1024) - 20 - 81) / rowHeight;
        if (isLocked(stateId)) {
            return;
        }
        if (screen == 0) {
            int firstSelectable = -1;
            for (int i = 3; i < flags[227 + (base + 2)] + 3; ++i) {
                int itemId = flags[227 + (base + i)];
                if (itemId != -1 && flags[332 + (itemId * 4 + 2)] != 2) {
                    visible_items[n_items] = itemId;
                    if (firstSelectable == -1 && flags[332 + (itemId * 4 + 2)] == 0) {
                        firstSelectable = n_items;
                    }
                    ++n_items;
                }
            }
            // If the remembered cursor now sits on an item that cannot be selected, it moves to
            // the first selectable one.
            if (flags[332 + (visible_items[cursor] * 4 + 2)] != 0 && firstSelectable > -1) {
                cursor = firstSelectable;
            }
        } else if (screen == 1) {
            String text = "";
            int kind = flags[227 + (base + 2)];
            int textParam = flags[227 + (base + 3)];
            switch (kind) {
                case 1: {
                    text = labels[textParam];
                    // State 3's text gets labels[61] appended after a blank line.
                    if (stateId == 3) {
                        text = text + "\n\n" + labels[61];
                    }
                    break;
                }
                case 2: {
                    // Kind 2 shows the score table with that id; values of 256 or more leave the
                    // text empty.
                    if (textParam < 256) {
                        text = buildScoreString(textParam);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // Wrapped to 210 pixels, the text width used from x 15, with the page height of the
            // list area.
            wrapText(0, text, 210, 319 - getFontHeight(1024) - 20 - 81, false);
            textTopLine = 0;
            ++n_items;
        } else if (screen == 3) {
            maxPlayers = flags[227 + (base + 2)];
            visible_items[n_items] = flags[227 + (base + 4)];
            if (playerNames == null) {
                playerNames = new String[10];
            }
            scroll = -2;
            nameMode = 1;
            lastDigit = -1;
            lastDigitTime = gameTicks;
            name_top = -2;
            name_rows = (319 - getFontHeight(1024) - 20 - 81) / getFontHeight(0);
            // Letter tables come from chunk 0: 51 letter bytes, then 11 start indexes, one per
            // digit 0 to 9 plus the end entry that the cycle length needs.
            nametable = loadChunk(0, 0, 51, null);
            nametable_index = loadChunk(0, 51, 11, null);
            byte count = 0;
            // Record mrgdefnames holds a count byte followed by that many UTF names; the slots not
            // restored get playman1 to playman10.
            byte[] data = readRecord("mrgdefnames");
            if (data != null) {
                try {
                    byteInBuffer = new ByteArrayInputStream(data);
                    dataIn = new DataInputStream(byteInBuffer);
                    count = dataIn.readByte();
                    for (int i = 0; i < count; ++i) {
                        playerNames[i] = dataIn.readUTF();
                    }
                    byteInBuffer = null;
                    dataIn = null;
                }
                catch (Exception exception) {
                    // empty catch block
                }
            }
            for (int i = count; i < 10; ++i) {
                playerNames[i] = "playman" + (i + 1);
            }
        } else if (screen == 2) {
            handleBack(stateId);
        }
        updateLayout();
    }

    private static void pushState(int stateId) {
        // The stack holds 5 levels, so menuDepth may reach only 4. The cursor of the level being
        // left is saved so popState can restore it.
        if (menuDepth >= 0) {
            cursor_stack[menuDepth] = cursor;
        }
        ++menuDepth;
        menuStack[menuDepth] = stateId;
        cursor = 0;
        enterScreen();
    }

    /**
     * Leaving the name screen frees its letter tables, and enterScreen rebuilds the screen below
     * from its description.
     */
    private static void popState() {
        if (screen == 3) {
            nametable = null;
            nametable_index = null;
        }
        --menuDepth;
        // menuDepth must be at least 1 here, which is why the root's back key never uses item 13.
        cursor = cursor_stack[menuDepth];
        enterScreen();
    }

    /**
     * Returns the position of value among the screen's entries, counting from word 3, or -1 when
     * it is absent.
     */
    private static int indexOfEntry(int stateId, int value) {
        int base = flags[315 + stateId];
        for (int i = 0; i < flags[227 + (base + 2)]; ++i) {
            if (flags[227 + (base + 3 + i)] == value) {
                return i;
            }
        }
        return -1;
    }

    // shifts the screen's entries up by one from the given position and stores the value there
    private static void insertAt(int stateId, int value, int pos) {
        int base = flags[315 + stateId];
        // The count in word 2 does not change, so the last entry falls off. Example: entries [3,
        // 5, -1] with value 16 at position 1 become [3, 16, 5].
        for (int i = flags[227 + (base + 2)] - 1; i > pos; --i) {
            flags[227 + (base + i + 3)] = flags[227 + (base + i + 2)];
        }
        flags[227 + (base + pos + 3)] = (short)value;
    }

    private static void insertValueBefore(int stateId, int value, int ref) {
        insertAt(stateId, value, indexOfEntry(stateId, ref));
    }

    private static void insertValueAfter(int stateId, int value, int ref) {
        int refPos = indexOfEntry(stateId, ref);
        int base = flags[315 + stateId];
        // The entry at base + 4 + refPos is the one just after the reference value, so inserting
        // before it places the value after the reference. The reference must be in the list and
        // must not be its last entry.
        insertValueBefore(stateId, value, flags[227 + (base + 4 + refPos)]);
    }

    /**
     * Only state 6 handles its own keys; for other states handleKey carries on with its usual text
     * scrolling.
     */
    private static boolean handleSoftKey(int key, int stateId) {
        if (stateId == 6) {
            handleMenuKey(key, menuStack[menuDepth]);
            return true;
        }
        return false;
    }

    /**
     * Runs before every item action: selecting item 16 opens the URL, and the action always goes
     * ahead.
     */
    private static boolean beforeItemAction(int itemId, int action) {
        if (action == 1) {
            if (itemId == 16) {
                openUrlItem();
            }
            return true;
        }
        return true;
    }

    /**
     * Keys of state 6's screen: the cursor-forward and cursor-back sets move bonusCount through
     * clampScroll, slot 43 pops the screen and the select set activates it.
     */
    private static void handleMenuKey(int key, int stateId) {
        if (matchesKey(key, 131087)) {
            if (bonusCount < maxScroll) {
                clampScroll(2);
            }
            return;
        }
        if (matchesKey(key, 131085)) {
            if (bonusCount > 0) {
                clampScroll(4);
            }
            return;
        }
        if (matchesKey(key, 43)) {
            popState();
            return;
        }
        if (matchesKey(key, 196625)) {
            activateScreen(stateId);
        }
    }

    /**
     * State 6 opens the URL; any other state quits the MIDlet.
     */
    private static void activateScreen(int stateId) {
        if (stateId == 6) {
            launchRemoteUrl();
            return;
        }
        exitFromMenu();
    }

    /**
     * No menu state is locked, so enterScreen always fills the screen.
     */
    private static boolean isLocked(int stateId) {
        return false;
    }

    private static void exitFromMenu() {
        exitMidlet();
    }

    /**
     * Opens the URL from the application property X-Mrg-GMG-URL and quits when the request went
     * through.
     */
    private static void launchRemoteUrl() {
        if (launchUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            exitMidlet();
        }
    }

    private static void openUrlItem() {
        launchRemoteUrl();
    }

    /**
     * Hides item 16 (flags[398] is its selectability word, 332 + 16 * 4 + 2) when the URL property
     * is missing, empty or unreadable, then inserts item 16 after item 3 in screen 0's list.
     */
    private static void readUrlProperty() {
        try {
            String url = midlet.getAppProperty("X-Mrg-GMG-URL");
            if (url == null || url.equals("")) {
                flags[398] = 2;
            }
        }
        catch (Exception exception) {
            flags[398] = 2;
        }
        insertValueAfter(0, 16, 3);
    }

    /**
     * Turns the cursor into the y of the row highlight for list and name screens; other screens
     * and open dialogs get -1, so no highlight is drawn.
     */
    private static void updateLayout() {
        if (screen == 0) {
            int rowHeight = getFontHeight(0);
            // Rows start at y = 81. With cursor 3, listTop 0 and rows 20 high, the highlight
            // sits at 141.
            highlightY = 81 + (cursor - listTop) * rowHeight;
        } else if (screen == 3) {
            // Keeps the name list window around scroll the way tickScreen does for lists; name_top
            // may be -2 or -1 to show the header rows.
            while (name_top > scroll) {
                --name_top;
            }
            while (name_top + name_rows <= scroll) {
                ++name_top;
            }
            highlightY = 81 + (scroll - name_top) * getFontHeight(0);
        } else {
            highlightY = -1;
        }
        if (inMenuDialog) {
            highlightY = -1;
        }
    }

    private static void drawScrollArrows(boolean showUp, boolean showDown) {
        // Because of operator precedence this is (1 + h) >> 1. For a label font height h of 18,
        // arrowHeight is 9 and the arrows sit around y = 310.
        int arrowHeight = 320 - (319 - getFontHeight(1024)) >> 1;
        int midY = 320 - arrowHeight;
        int halfWidth = arrowHeight;
        --midY;
        graphics.setColor(0x001B48);
        // Both triangles share the tip column x 121; each is filled dark blue first and then
        // outlined in white.
        if (showUp) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(121 - halfWidth, midY - 1, 121, midY - arrowHeight - 1, 121 + halfWidth, midY - 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
        if (showDown) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(121 - halfWidth, midY + 1, 121, midY + arrowHeight + 1, 121 + halfWidth, midY + 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
        graphics.setColor(0xFFFFFF);
        if (showUp) {
            DirectUtils.getDirectGraphics(graphics).drawTriangle(121 - halfWidth, midY - 1, 121, midY - arrowHeight - 1, 121 + halfWidth, midY - 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
        if (showDown) {
            DirectUtils.getDirectGraphics(graphics).drawTriangle(121 - halfWidth, midY + 1, 121, midY + arrowHeight + 1, 121 + halfWidth, midY + 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
    }

    /**
     * Draws left and right triangles just outside a centred span of the given width on a menu row;
     * when the span reaches the screen edge the arrows are moved inside the 240-pixel width.
     */
    private static void drawSideArrows(boolean showLeft, boolean showRight, int width, int y) {
        int midY = y + (getFontHeight(0) >> 1);
        int halfHeight = getFontHeight(0) >> 1;
        int halfWidth = width >> 1;
        int leftX = 120 - halfWidth;
        int rightX = 120 + halfWidth;
        // The arrow width is made odd. With a row height of 20, halfHeight is 10 and arrowWidth is
        // 11.
        int arrowWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
        boolean clamped = false;
        if (leftX - arrowWidth < 0) {
            leftX = arrowWidth;
            clamped = true;
        }
        if (rightX + arrowWidth >= 240) {
            rightX = 240 - arrowWidth;
            clamped = true;
        }
        // Arrows that had to be pulled inside the 240-pixel width are drawn only while blinkOn
        // is set.
        if (!clamped || blinkOn) {
            graphics.setColor(0x001B48);
            if (showLeft) {
                DirectUtils.getDirectGraphics(graphics).fillTriangle(leftX - 1, midY - halfHeight, leftX - arrowWidth, midY, leftX - 1, midY + halfHeight, graphics.getColor() & 0xFFFFFF | 0xFF000000);
            }
            if (showRight) {
                DirectUtils.getDirectGraphics(graphics).fillTriangle(rightX + 1, midY - halfHeight, rightX + arrowWidth, midY, rightX + 1, midY + halfHeight, graphics.getColor() & 0xFFFFFF | 0xFF000000);
            }
        }
    }

    /**
     * Draws the two soft-key captions in white with a black outline on the bottom row, at y 319
     * minus the label font height.
     */
    private static void drawLabels(int leftLabel, int rightLabel) {
        outlineColor = 0;
        graphics.setColor(0xFFFFFF);
        if (leftLabel != -1) {
            drawText(1024, labels[leftLabel], 3, 319 - getFontHeight(1024), Graphics.TOP | Graphics.LEFT);
        }
        if (rightLabel != -1) {
            // The anchors TOP|LEFT and TOP|RIGHT put the labels in the bottom corners. An index of -1
            // leaves that side empty.
            drawText(1024, labels[rightLabel], 237, 319 - getFontHeight(1024), Graphics.TOP | Graphics.RIGHT);
        }
    }


    /**
     * screen picks the view: the option list, scrolling text, a full screen or the name list. All
     * positions assume a 240x320 screen.
     */
    private static void paintMenu() {
        // Every menu paint starts from a full-screen clip.
        setClip(0, 0, 240, 320);

        if (inMenuDialog) {
            drawBackground();

            graphics.setColor(0x677892);
            // The dialog text is drawn one page at a time: page p starts at wrapped line p *
            // linesPerPage.
            drawLines(0, 15, 81, dialogPage * linesPerPage);


            boolean canScrollUp = false, canScrollDown = false;

            if (dialogPage > 0) {
                canScrollUp = true;
            }
            if (dialogPage < pageCount - 1) {
                canScrollDown = true;
            }

            drawScrollArrows(canScrollUp, canScrollDown);

            drawLabels(2, 3);

            return;
        } else if (infoMode) {
            drawIntroScreen();

            drawLabels(58, -1);

            return;
        }

        int y = 81;
        int row, leftLabel = -1, color, rightLabel;

        boolean canScrollUp = false, canScrollDown = false;

        // Right soft key: label 6 below the root, where back goes up one level; at the root 9
        // while a game can be resumed and 8 otherwise, matching handleKey's choice of item 11 or
        // item 5.
        if (menuDepth > 0) {
            rightLabel = 6;
        } else {
            if (continueAvailable) {
                rightLabel = 9;
            } else {
                rightLabel = 8;
            }
        }

        switch (screen) {
            case 0:
                drawBackground();
                // Shows listRows rows from listTop. Each row has four shorts in flags from
                // 332, reached through visible_items: type, param, selectability and label id.
                for (row = listTop; row < n_items && row - listTop < listRows; row++) {
                    int entry = visible_items[row] * 4;
                    short type = flags[332 + entry];
                    short param = flags[333 + entry];
                    short selectability = flags[334 + entry];
                    short labelId = flags[335 + entry];
                    String text = labels[labelId];
                    color = 0x677892;
                    int textX = 120;

                    // Toggle items show their state: labels[10] when the option is 1, labels[11]
                    // otherwise.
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
                        int textWidth = getTextWidth(0, text);
                        // the label is centred left of the volume bars
                        int barX = 120 - (textWidth + getCellWidth() >> 1) + textWidth;
                        textX = barX - (textWidth >> 1);
                        // Option 0 shows the volume from options[2] rather than its own on/off
                        // byte.
                        if (param == 0) {
                            drawVolumeBars(barX, y, getCellWidth(), getFontHeight(0), options[2]);
                        } else {
                            drawVolumeBars(barX, y, getCellWidth(), getFontHeight(0), options[param]);
                        }
                    }

                    // Selectability 1 greys the row out, and it never gets the highlight.
                    if (selectability == 1) {
                        color = 0x999999;
                    } else if (row == cursor) {
                        color = 0xffffff;
                        if (type == 4) {
                            // The left soft-key label follows the highlighted item: 7 for toggles,
                            // 10 or 11 by the slider's state, 5 for the rest.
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

                    outlineColor = 0;
                    graphics.setColor(color);
                    drawText(0, text, textX, y, Graphics.TOP | Graphics.HCENTER);

                    // Sliders and type 6 items get side arrows around their label; for sliders the
                    // span also covers the bars.
                    if ((type == 5 || type == 6) && row == cursor) {
                        // color is reused to hold the re-measured label width.
                        color = getTextWidth(0, labels[flags[335 + ((entry >> 2) * 4)]]
                                + (type == 5 ? " : " : ""));
                        drawSideArrows(true, true, color + (type == 5 ? getCellWidth() : 1) + 2 + 3, y);
                    }


                    y += getFontHeight(0);
                }

                if (listTop > 0) {
                    canScrollUp = true;
                }
                // Scroll arrows show only while rows lie outside the listRows window.
                if (listTop < n_items - listRows) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawLabels(leftLabel, rightLabel);
                break;

            case 1:
                drawBackground();
                graphics.setColor(0x677892);

                drawLines(0, 15, 81, textTopLine);
                if (textTopLine > 0) {
                    canScrollUp = true;
                }
                if (textTopLine < maxScroll) {
                    canScrollDown = true;
                }

                drawScrollArrows(canScrollUp, canScrollDown);

                drawLabels(leftLabel, rightLabel);
                break;

            case 2:
                handleSelect(menuStack[menuDepth]);
                break;

            case 3:
                drawBackground();
                // In this list name_top is the first row shown. -2 and -1 are two header rows
                // above the entries, and scroll uses the same numbering for the selection.
                row = name_top;


                if (name_top == -2) {
                    if (scroll == -2) {
                        graphics.setColor(0xffffff);
                    } else {
                        graphics.setColor(0x677892);
                    }

                    drawText(0, labels[flags[335 + (visible_items[0] * 4)]], 120, y, Graphics.TOP | Graphics.HCENTER);
                    y += getFontHeight(0);
                    row++;
                }

                if (name_top <= -1) {
                    if (scroll == -1) {
                        graphics.setColor(0xffffff);
                    } else {
                        graphics.setColor(0x677892);
                    }

                    // Row -1 shows labels[68] with the selected player count in place of %1.
                    drawText(0, replacePlaceholder(labels[68], selectedPlayerCount + "", 1), 120, y, Graphics.TOP | Graphics.HCENTER);
                    y += getFontHeight(0);
                    row++;
                }

                if (row < 0) {
                    row = 0;
                }

                // Left soft-key label: 5 on the confirm row, 7 on the other rows while browsing,
                // 77 while typing; the right label is 6 while browsing and 78 while typing.
                leftLabel = 77;
                if (nameMode == 1) {
                    if (scroll == -2) {
                        leftLabel = 5;
                    } else {
                        leftLabel = 7;
                    }
                }

                int lastRow = name_top + name_rows; // end of the visible rows

                // Stops at maxPlayers, at name_rows past the first row, or where the soft-key
                // labels begin.
                for (; row < maxPlayers && row < lastRow && y < 319 - getFontHeight(1024) - 20; y += getFontHeight(0), row++) {
                    String name = null;


                    // Slots from selectedPlayerCount on have no name and show dashes.
                    if (row < selectedPlayerCount)
                        name = playerNames[row];

                    // nameMode 2 is edit mode, where the selected name gets a '_' cursor.
                    if (nameMode == 2 && row == scroll) {
                        name += '_';
                    } else if (name == null) {
                        name = "--------";
                    }

                    if (row == scroll) {
                        graphics.setColor(0xffffff);
                    } else {
                        graphics.setColor(0x677892);
                    }
                    drawText(0, name, 120, y, Graphics.TOP | Graphics.HCENTER);
                }

                rightLabel = nameMode == 1 ? 6 : 78;

                drawScrollArrows(true, true);
                drawLabels(leftLabel, rightLabel);
                break;
        }

    }

    /**
     * Only option 0 is handled. The volume in options[2] moves in steps of 8 between 0 and 64 and
     * wraps, so 64 + 8 gives 0 and 0 - 8 gives 64; inc 100 switches between 0 and 64. Sound is on
     * exactly when the volume is nonzero.
     */
    private static void adjustVolume(int optionIndex, int inc) {
        switch (optionIndex) {
            case 0: // Volume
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

                if (options[2] == 0) {
                    options[0] = 0;
                } else {
                    options[0] = 1;
                }
                setSoundVolume(options[2]);
                break;
        }
    }


    /**
     * Width of the volume bar block in pixels, shared by the menu layout and drawVolumeBars.
     */
    private static int getCellWidth() {
        return 60;
    }

    private static void drawVolumeBars(int x, int y, int cellWidth, int rowHeight, int vol) {

        // rowHeight is the height of the bar area. cellWidth goes to 8.8 fixed point and is split
        // into 8 bars, e.g. 60 gives 7.5, so each bar is 6 px wide with a 1 px gap.
        cellWidth = (cellWidth << 8) / 8;
        for (int barHeight, i = 0; i < 8; i++) {

            // Bars 0 to (vol * 8 >> 6) - 1 are lit: volume 48 lights 6 bars, 64 all 8 and 0 none.
            if (vol * 8 >> 6 > i) {
                graphics.setColor(0xC8FC00);
            } else {
                graphics.setColor(0);
            }
            // Bar heights grow by (rowHeight-2)/9 per bar with a minimum of 1 px, and all bars are
            // bottom aligned.
            if ((barHeight = (i + 1) * (rowHeight - 2) / 9) <= 0) {
                barHeight = 1;
            }

            graphics.fillRect((x + i * (cellWidth >> 8)), (y + 1 + (rowHeight - 2) - barHeight), (cellWidth >> 8) - 1, barHeight);
        }
    }


    /**
     * Inserts score into table screen (0 overall, 1 to 4 per event) and returns its 0-based row,
     * or -1 when it beats no row. Higher values rank first, which is why timed events pass negated
     * times. id 0 always adds a new row and drops the last; a nonzero id keeps one row per id and
     * moves it only when the new score is better.
     */
    private static int insertScoreEntry(int screen, String name, int score, int points, int id, String playername) {
        if (loadedScoreTable != screen || levelScores == null) {
            loadScores(screen);
        }

        int j, found = -1, existingSlot = 0;

        for (int i = 0; i < 10; i++) {
            // The comparison is strict, so a score equal to an existing row goes below it.
            if (score > levelScores[i]) {
                found = i;
                if (id == 0) {
                    // Shifts rows i to 8 down by one in all five int columns and both name
                    // columns, dropping row 9.
                    for (j = 8; j >= i; j--) {
                        for (int k = 0; k < 5; k++) {
                            levelScores[j + 1 + 10 * k] = levelScores[j + 10 * k];
                        }
                        for (int k = 0; k < 2; k++) {
                            scoreNames[j + 1 + 10 * k] = scoreNames[j + 10 * k];
                        }
                    }
                } else {
                    existingSlot = -1;
                    for (j = 0; j < 10; j++) {
                        if (levelScores[j + 40] == id) {
                            existingSlot = j;
                        }
                    }

                    if (existingSlot == -1) {
                        for (j = 8; j >= i; j--) {
                            for (int k = 0; k < 5; k++) {
                                levelScores[j + 1 + 10 * k] = levelScores[j + 10 * k];
                            }
                            for (int k = 0; k < 2; k++) {
                                scoreNames[j + 1 + 10 * k] = scoreNames[j + 10 * k];
                            }
                        }
                    } else if (existingSlot < i) {
                        found = -1;
                        break;
                    } else if (existingSlot > i) {
                        // Entries i..existingSlot-1 move down one, overwriting this id's old entry.
                        // When existingSlot equals i, the old entry is simply overwritten below.
                        for (j = existingSlot - 1; j >= i; j--) {
                            for (int k = 0; k < 5; k++) {
                                levelScores[j + 1 + 10 * k] = levelScores[j + 10 * k];
                            }
                            for (int k = 0; k < 2; k++) {
                                scoreNames[j + 1 + 10 * k] = scoreNames[j + 10 * k];
                            }
                        }
                    }
                }
                // Row found gets the score, a provisional rank, the points, the current time in
                // seconds and the id.
                levelScores[found] = score;
                levelScores[found + 10] = i;
                levelScores[found + 20] = points;
                levelScores[found + 30] = (int) (System.currentTimeMillis() / 1000L);
                levelScores[found + 40] = id;
                scoreNames[found] = name;
                scoreNames[found + 10] = playername == null ? "" : playername;
                break;
            }
        }

        if (found < 0) {
            return -1;
        }

        // Ranks are rebuilt from scratch: a row normally gets its position plus one, but a row
        // with the same score as the row above and a nonzero id gets that row's rank.
        int rank = 1, lastScore = -1;

        for (int i = 0; i < 10; i++) {
            // equal scores with an id share a rank
            if (levelScores[i] == lastScore && levelScores[i + 40] != 0) {
                levelScores[i + 10] = rank;
            } else {
                levelScores[i + 10] = i + 1;
                rank = i + 1;
                lastScore = levelScores[i];
            }
        }

        saveScores();
        return found;
    }

    /**
     * Fills levelScores with table screen from record 420<screen>: 50 ints, then 20 UTF strings. A
     * missing record is replaced by the defaults through resetScores and gives false; a damaged
     * record keeps what was read before the error and still gives true.
     */
    private static boolean loadScores(int screen) {
        byte[] record;

        if (levelScores == null) {
            levelScores = new int[10 * 5];
            scoreNames = new String[10 * 2];
        }

        loadedScoreTable = screen;
        if ((record = readRecord("420" + loadedScoreTable)) != null) {
            try {
                byteInBuffer = new ByteArrayInputStream(record);
                dataIn = new DataInputStream(byteInBuffer);

                for (int i = 0; i < levelScores.length; i++) {
                    levelScores[i] = dataIn.readInt();
                }
                for (int i = 0; i < scoreNames.length; i++) {
                    scoreNames[i] = dataIn.readUTF();
                }

                byteInBuffer = null;
                dataIn = null;
                return true;
            } catch (Exception e) {
            }
            return true;
        }

        resetScores(screen);
        return false;
    }

    /**
     * Writes the table in the same order loadScores reads it: the five int columns, then the ten
     * names and the ten player names.
     */
    private static boolean saveScores() {
        boolean result = false;
        byte[] data;


        // resetScores and loadScores set loadedScoreTable. Below zero, nothing is written.
        if (loadedScoreTable < 0) {
            return false;
        }

        try {
            byteOutBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOutBuffer);

            for (int i = 0; i < levelScores.length; i++) {
                dataOut.writeInt(levelScores[i]);
            }

            for (int i = 0; i < scoreNames.length; i++) {
                dataOut.writeUTF(scoreNames[i]);
            }

            data = byteOutBuffer.toByteArray();
            byteOutBuffer = null;
            dataOut = null;

            result = writeRecord("420" + loadedScoreTable, data);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Resets and saves all five tables.
     */
    private static void resetAllStores() {
        int savedScreen, j;


        // resetScores overwrites loadedScoreTable, so it is kept here and put back after screens 0 to
        // 4 are reset.
        savedScreen = loadedScoreTable;

        for (j = 0; j < 5; j++) {
            resetScores(j);
        }

        loadedScoreTable = savedScreen;
    }

    /**
     * Fills table screen with ten default rows named by getAuthorTag, ranks 1 to 10, defaultScore
     * and defaultPoints values, the current time and id 0, then saves it.
     */
    private static void resetScores(int screen) {
        int i;


        if (levelScores == null) {
            levelScores = new int[10 * 5];
            scoreNames = new String[10 * 2];
        }

        loadedScoreTable = screen;

        for (i = 0; i < 10; i++) {
            levelScores[10 + i] = 1 + i;
            levelScores[i] = defaultScore(screen, i);
            levelScores[20 + i] = defaultPoints(screen, i);

            scoreNames[i] = getAuthorTag();
            levelScores[40 + i] = 0;
            levelScores[30 + i] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[10 + i] = "";
        }

        saveScores();
    }

    /**
     * Drops the table; the next use loads it again because levelScores is null.
     */
    private static void releaseScores() {
        if (levelScores != null) {
            for (int i = 0; i < 10 * 2; i++) {
                scoreNames[i] = null;
            }
            levelScores = null;
            scoreNames = null;
        }
    }

    /**
     * Builds the menu's high-score text. Each row is char 20 (left anchor), the rank, a space and
     * the name, then char 21 and the score; wrapText turns char 21 into a left title with a
     * right-aligned value, and the next char 20 ends the row.
     */
    private static String buildScoreString(int screen) {
        if (loadedScoreTable != screen || levelScores == null) {
            loadScores(screen);
        }

        StringBuffer text = new StringBuffer();

        for (int i = 0; i < 10; i++) {
            text.append('\024');
            text.append(levelScores[10 + i]);
            text.append(' ');
            text.append(scoreNames[i]);
            text.append('\025');
            text.append(levelScores[i]);
        }

        return text.toString();
    }




    /**
     * Splits txt into lines no wider than lineWidth in the given style, filling lineTexts,
     * lineAnchors, lineValues and lineMarks and deriving linesPerPage, pageCount and maxScroll.
     * Newlines and control characters end lines: 20 aligns left, 22 centres, and 21 either splits
     * a left-aligned title from a right-aligned value or aligns right. The arrays hold 100 lines.
     */
    private static void wrapText(int style, String txt, int lineWidth, int areaHeight, boolean saveArgs) {
        if (saveArgs) {
            savedWrapStyle = style;
            savedWrapText = txt;
            savedWrapWidth = lineWidth;
            savedWrapHeight = areaHeight;
        }

        int i = 0;
        int startPos = -1;
        int wordStartPos = -1; // remember pos of last whitespace.
        // Anchor of the line being built: centred until a control character changes it.
        int anchor = Graphics.TOP | Graphics.HCENTER;

        // Indicate to the garbage collector it might be a good time to make a pass
        for (int index = 0; index < 100; index++) {
            lineTexts[index] = null;
            lineValues[index] = null;
        }
        System.gc();
        wrapWidth = lineWidth;
        // Example: an area 200 pixels high with an 18-pixel font gives 11 lines per page.
        linesPerPage = areaHeight / (getFontHeight(style));
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;
        String titleTxt = null;
        int titleEnd = -1;
        boolean foundPrintableText = false;

        for (int index = 0; index < 100; index++) {
            lineMarks[index] = -1;
        }

        int titleCount = 0, paragraphLines = 0, markedLine = -1;

        for (; i < txt.length(); i++) {
            boolean flush = true;
            boolean stepBack = false;
            int lineEnd = i;
            int newAnchor = -1;
            char currentChar = txt.charAt(i);

            if (currentChar == '\n') {
                // Lines from markedLine to markedLine+paragraphLines-2 get the running titleCount
                // in lineMarks.
                if (markedLine != -1 && paragraphLines != 0) {
                    paragraphLines--;
                    for (; paragraphLines > 0; paragraphLines--) {
                        lineMarks[markedLine + (paragraphLines - 1)] = titleCount;
                    }
                }
                paragraphLines = 0;
                markedLine = -1;
            } else if (currentChar == '\u0014') {
                newAnchor = Graphics.TOP | Graphics.LEFT;
            } else if (currentChar == '\u0016') {
                newAnchor = Graphics.TOP | Graphics.HCENTER;
            } else if (currentChar == '\u0015') {
                // a title followed by a right aligned value on the same line
                if (anchor == (Graphics.TOP | Graphics.LEFT) && titleEnd < 0) {
                    titleTxt = txt.substring(startPos + 1, i);
                    titleEnd = i;
                    flush = false;
                    currentChar = ' ';
                } else {
                    newAnchor = Graphics.TOP | Graphics.RIGHT;
                }
            } else {
                foundPrintableText = true;
                flush = false;
            }

            // Anchor characters met before any printable character of the line only set the
            // anchor, and startPos moves past them so they are not part of the line text.
            if (!foundPrintableText && newAnchor != -1) {
                anchor = newAnchor;
                flush = false;
                newAnchor = -1;
                startPos++;
            } else if (!flush && getTextWidth(style, txt.substring(startPos + 1, i + 1)) >= wrapWidth) {
                flush = true;

                if (titleEnd >= 0) {
                    lineEnd = titleEnd;
                    titleEnd = -1;
                    newAnchor = Graphics.TOP | Graphics.RIGHT;
                } else if (wordStartPos != -1) {
                    lineEnd = wordStartPos;
                } else {
                    lineEnd = i - 1;
                    stepBack = true;
                }
            }
            if (currentChar == ' ') {
                wordStartPos = i;
            }
            // The last character always ends the final line.
            if (!flush && i == txt.length() - 1) {
                flush = true;
                lineEnd = txt.length();
            }
            if (flush) {
                if (titleEnd >= 0) {
                    lineTexts[lineCount] = titleTxt;
                    lineValues[lineCount] = txt.substring(titleEnd + 1, lineEnd);

                    // -65535 marks a title line whose value is in lineValues. drawLines
                    // checks for it.
                    lineAnchors[lineCount] = -65535;
                    titleEnd = -1;
                } else {
                    lineTexts[lineCount] = txt.substring(startPos + 1, lineEnd);
                    lineAnchors[lineCount] = anchor;
                }

                // Scanning resumes at the cut point, and the loop's i++ then skips the space or
                // control character there. For a cut inside a word, startPos steps back one so the
                // character at the cut begins the next line instead of being skipped.
                startPos = lineEnd;
                i = lineEnd;


                if (stepBack) {
                    startPos--;
                }

                int markerPos;
                if ((markerPos = lineTexts[lineCount].indexOf(24)) != -1) {
                    titleCount++;
                    lineTexts[lineCount] = lineTexts[lineCount].substring(0, markerPos) + lineTexts[lineCount].substring(markerPos + 1);
                    markedLine = lineCount;
                    lineCount--;
                }
                paragraphLines++;
                lineCount++;
                wordStartPos = -1;
                foundPrintableText = false;
                if (newAnchor != -1) {
                    anchor = newAnchor;
                }

                int width;
                // widestLine is never reset here, so it keeps the widest line of any call.
                if (lineCount > 0 && (width = getTextWidth(style, lineTexts[lineCount - 1])) > widestLine) {
                    widestLine = width;
                }
            }
        }
        // Calculate # pages
        for (pageCount = 0; pageCount * linesPerPage < lineCount; ) {
            pageCount++;
        }
        maxScroll = lineCount - linesPerPage;
        // Indicate to the garbage collector it might be a good time to make a pass
        System.gc();
    }

    /**
     * Draws up to linesPerPage wrapped lines from startIndex, one font height apart, placing each
     * by its anchor within wrapWidth from x. Marked lines get a white band first while blinkOn,
     * and title lines also draw their value right-aligned at x + wrapWidth.
     */
    private static void drawLines(int style, int x, int y, int startIndex) {
        for (int index = startIndex; index < (startIndex + linesPerPage) && index < lineCount; index++) {
            if (index >= 0 && index < 100) {
                int anchor = lineAnchors[index];
                int lineX = x;
                boolean hasValue = false;

                // a title line with a value drawn right of it
                if (anchor == -65535) {
                    anchor = Graphics.TOP | Graphics.LEFT;
                    hasValue = true;
                }
                if ((anchor & Graphics.HCENTER) != 0) {
                    lineX = x + (wrapWidth >> 1);
                }
                // align right
                if ((anchor & Graphics.RIGHT) != 0) {
                    lineX = x + wrapWidth;
                }

                int lineHeight = getFontHeight(style);


                if (lineMarks[index] != -1) {
                    clearRegion(y, lineHeight);
                }

                drawText(style, lineTexts[index], lineX, y, anchor);
                if (hasValue) {
                    drawText(style, lineValues[index], lineX + wrapWidth, y, Graphics.TOP | Graphics.RIGHT);
                }

                y += getFontHeight(style);
            }
        }
    }

    /**
     * Moves bonusCount by one, 2 meaning forward and 4 back, within 0 to maxScroll; returns false
     * when it stopped at a limit.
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

    /**
     * Fills the box, then draws depth outlines, each one pixel further out, so the border lies
     * outside the filled area; depth 2 gives a two-pixel frame.
     */
    private static void drawFramedBox(int x, int y, int w, int h, int fillColor, int borderColor, int depth) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, w, h);

        graphics.setColor(borderColor);
        for (int i = 0; i < depth; i++) {
            graphics.drawRect((x - i), y - i, w + (i << 1), h + (i << 1));
        }
    }

    /**
     * Fills a vertical gradient from topColor to bottomColor in steps bands, and draws nothing
     * when the box is entirely off screen or has a negative size.
     */
    private static void drawGradientBar(int x, int y, int width, int h, int topColor, int bottomColor, int steps) {
        if (x >= 240 || x + width < 0 || y >= 320 || y + h < 0 || width < 0 || h < 0) {
            return;
        }

        // Uses 8.8 fixed point, and steps must not be zero. Example: h 100 and 16 steps give
        // inc 1600 (6.25 px), and bands 7 px high so rounding leaves no gaps.
        int inc = (h << 8) / steps;
        int bandHeight = (inc >> 8) + 1;

        int r1 = topColor >> 16 & 0xff;
        int g1 = topColor >> 8 & 0xff;
        int b1 = topColor & 0xff;
        // Per-band colour changes in 8.8 fixed point. Example: red going from 255 to 184 over 32
        // steps changes by -71 * 256 / 32 = -568 per band.
        int dr = ((bottomColor >> 16 & 0xff) - r1 << 8) / steps;
        int dg = ((bottomColor >> 8 & 0xff) - g1 << 8) / steps;
        int db = ((bottomColor & 0xff) - b1 << 8) / steps;
        // colour channels in 8.8 fixed point
        int r = r1 << 8;
        int g = g1 << 8;
        int b = b1 << 8;


        for (int bandY = (y << 8); (bandY < ((y + h) << 8)); bandY += inc) {
            // Test for going off screen for performance
            if ((bandY >> 8) >= 320) {
                break;
            }
            // The fixed-point channels are shifted back: red into bits 16 to 23, green kept in
            // bits 8 to 15 and blue moved down to bits 0 to 7.
            graphics.setColor(((r << 8) & 0xff0000) | (g & 0xff00) | ((b >> 8) & 0xff));
            graphics.fillRect(x, bandY >> 8, width, bandHeight);
            r += dr;
            g += dg;
            b += db;
        }
    }

    /**
     * Must match the advances of drawSpriteText: the digit sprite width, 1 for '.' and ':', 7 for
     * 'm', 6 for '*' and 4 for space. A 2 px gap follows each non-space except the last, so
     * alignment ignores the trailing gap.
     */
    private static int measureSpriteText(String s) {
        int width = 0;

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            boolean isSpace = false;

            if (ch == ' ') {
                isSpace = true;
            }

            if (ch >= '0' && ch <= '9') {
                // Digit sprites are numbered 7 to 16, so '0' maps to 7 and '9' to 16.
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

    private static void drawSpriteText(String s, int x, int y, int anchor) {
        int width;
        // Sprite text is taken as 10 px high. Sprites are drawn BOTTOM|LEFT, so TOP puts
        // their base at y+10, BOTTOM at y and VCENTER at y+5.
        int textHeight = 10;

        y += textHeight;
        width = measureSpriteText(s);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight >> 1;
        }

        for (int index = 0; index < s.length(); ) {
            int sprite = -1;
            char ch = s.charAt(index);

            if (ch >= '0' && ch <= '9') {
                index += 1;
                // Digits use sprites 7 to 16, and '.', ':' and 'm' use 17 to 19. '*' draws sprite
                // 6, the cell that digits are drawn on top of, so drawTimerBar's '*' padding shows
                // empty digit cells.
                sprite = (8 - 1) + (ch - '0');
                width = getSpriteWidth(sprite);
            } else {
                index += 1;
                if (ch == ' ') {
                    // A space only moves x by 4 and draws nothing.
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
                    drawSprite(6, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
                }

                drawSprite(sprite, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
                x += width + 2;
            }
        }
    }


    /**
     * Per-player record; the meaning of each field depends on the event, as set by setPlayerResult
     * and addEventPoints.
     */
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
        // Red and blue are blended in one multiply and green in another, since each 8-bit channel
        // has 8 spare bits above it. Example: black to white at 128 gives 0x7F7F7F.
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
            // Uses the recurrence cos((n+1)d) = 2 cos d * cos(nd) - cos((n-1)d) with d one degree,
            // in 2^30 fixed point; the multiplier is 2 cos 1 degree at the same scale, and the
            // stored table keeps 16 bits of fraction.
            long next = ((current * 2147156574L) >> 30) - previous;
            table[angle] = (int) (next >> 14);
            previous = current;
            current = next;
        }
        // The other quadrants come from symmetry: cos(90 + a) = -cos(90 - a) and cos(180 + a) =
        // cos(180 - a).
        table[90] = 0;
        for (int angle = 89; angle > 0; --angle) {
            table[angle + 90] = -table[90 - angle];
        }
        table[180] = -65536;
        for (int angle = 179; angle > 0; --angle) {
            table[angle + 180] = table[180 - angle];
        }
        sineTable = new short[360];
        for (int angle = 0; angle < 360; ++angle) {
            // Entry angle reads cos(angle + 270), which equals sin(angle); the shift by 2 scales
            // 65536 down to 16384.
            sineTable[angle] = (short) (table[(angle + 270) % 360] >> 2);
        }
    }
    private static int abs(int value){
        if(value < 0) return ~value + 1;
        return value;
    }
    /**
     * Creates the shared Random on first use and returns its value made non-negative by abs.
     */
    private static int uNextInt(){
        if(random == null) random = new Random();
        return abs(random.nextInt());
    }

    /**
     * Draws five sprites on the line from the point (x, y) through the screen centre (120, 160):
     * part p sits at centre + (centre - point) * d / 64, with d = (2p - 5) * 16 halved for parts 1
     * and 2 and doubled for part 0, giving -160, -24, -8, 16 and 48. Nothing is drawn when the
     * point is off screen.
     */
    private static void drawLensFlare(int x, int y){
        if(y <= 0 || y >= 320 || x <= 0 || x >= 240){
            return;
        }
        for (int part = 0; part < 5; ++part) {
            int sprite, drawX, distance;
            sprite = part - 1;
            if (sprite < 0) sprite = 0;
            if (sprite > 2) sprite = 0;
            distance = ((part*2) - 5) << 4;
            if(part > 0 && part < 3)distance >>= 1;
            if(part == 0) distance <<= 1;
            drawX = 120 + (((120 - x)*distance)>>6);
            drawSprite(0x21 + sprite, drawX, 160 + (((160 - y)*distance)>>6), Graphics.VCENTER | Graphics.HCENTER, 0);
        }
    }
    /**
     * All 30 slots start free.
     */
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
        // latest starts at -1000, so when every slot is busy the slot with the latest spawn time
        // is reused, and the first slot when none is later than -1000.
        for(int i = 0; i < 30; i++){
            if((time = particleTime[i]) == -65536) return i;
            if(time > latest){
                latest = time;
                slot = i;
            }
        }
        return slot;
    }
    /**
     * Spawns up to 30 particles around (x, y), each with its own drift; count is clamped to the
     * slot count.
     */
    private static void spawnParticles(int count, int x, int y, int driftX, int driftY){
        if(count > 30) count = 30;
        int now = currentTime;
        for(int i = 0; i < count; i++){
            int slot = findFreeParticle();
            // Spawn times are staggered 80 ms apart and start 300 ms in the past. Particles 0..3
            // show at once and later ones wait until their age turns positive; i = 5 starts at age
            // -100 and shows 100 ms later.
            int spawnTime = now + i * 80 + -300;
            particleTime[slot] = spawnTime;
            particleX[slot] = ((x << 16) + (uNextInt() % 60 - 30 << 15)) / 30;
            particleY[slot] = ((y << 16) + (uNextInt() % 60 - 30 << 15)) / 30;
            particleDriftX[slot] = driftX;
            particleDriftY[slot] = driftY;
        }
    }

    private static void drawParticles(){
        int lowBit = frameCount & 1;
        int highBit = frameCount >> 1 & 1;

        for(int i = 0; i < 30; ++i) {
            int spawnTime;
            if ((spawnTime = particleTime[i]) != -65536) {
                int age;
                if ((age = currentTime - spawnTime) > 1200) {
                    particleTime[i] = -65536;
                } else if (age > 0) {
                    int fade = age - 600;
                    if (fade < 0) {
                        fade = -fade;
                    }

                    int frame = fade / 200;
                    int drawX = particleX[i] * 30 >> 16;
                    int drawY = particleY[i] * 30 >> 16;
                    particleX[i] += (particleDriftX[i] + (uNextInt() % 1000 + -500)) * frameDelta >> 7;
                    particleY[i] += (particleDriftY[i] + (uNextInt() % 1000 + -500)) * frameDelta >> 7;
                    if (frame > 2) {
                        frame = 2;
                    }

                    int jitterX = (drawX&0xFFFFFE) + highBit;
                    int jitterY = (drawY&0xFFFFFE) + lowBit;
                    drawSprite(25 + frame, jitterX, jitterY, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
            }
        }
    }
    private static void updateLoadingDots(){
        if (lastLoadingTick > gameTicks) {
            lastLoadingTick = gameTicks - 1000;
        }

        if (gameTicks - lastLoadingTick > 200) {
            ++loadingDots;
            if (loadingDots > 3) {
                loadingDots = 0;
            }

            waitForRepaint();
            lastLoadingTick = gameTicks;
        }

    }
    private static void drawLoadingScreen(){
        drawGradientBar(0, 0, 240, 320, 0xFFFFFF, 0xB8C0E1, 32);
        graphics.setColor(0xFFFFFF);
        String text = "" + labels[19];

        for(int dot = 0; dot < loadingDots; ++dot) {
            text = "" + text + '.';
        }
        drawText(0x400, text, 7, 319 - getFontHeight(0x400), Graphics.TOP | Graphics.LEFT);
    }
    private static void drawDroplets(){
        graphics.setColor(0xEEEEEE);
        for(int i = 0; i < 40; ++i){
            dropletX[i] -= frameDelta * ((1+dropletSize[i])<<2);
            dropletY[i] += frameDelta * dropletSize[i] + ((240 - (dropletX[i]>>8)) >> 4);
            if(dropletX[i] < -15360 || dropletY[i] >= 81920){
                dropletX[i] = 61440;
                dropletY[i] = (uNextInt() % 320) << 8;
                dropletSize[i] = (byte)(uNextInt() % 4);
            }
            int wobble = sineTable[((gameTicks >> 2) + (i << 4)) % 360];
            wobble *= 7;
            wobble >>= 15;
            drawSprite(28 + dropletSize[i], (dropletX[i] >> 8) + wobble, dropletY[i] >> 8, Graphics.TOP | Graphics.LEFT, 0);
        }
    }
    // copies the records and sorts them in descending order
    private static RecordEntry[] sortRecords(int category){
        // Works on copies so the negation in buildScoreText leaves records untouched; strings are
        // shared. playerCount 0 yields an empty array.
        RecordEntry[] sorted = new RecordEntry[playerCount];
        int i;
        for(i = 0; i < playerCount; ++i) {
            sorted[i] = new RecordEntry();
            sorted[i].label = playerRecords[i].label;
            sorted[i].id = playerRecords[i].id;
            sorted[i].level = playerRecords[i].level;
            sorted[i].score = playerRecords[i].score;
            sorted[i].rank = playerRecords[i].rank;
            sorted[i].detail = playerRecords[i].detail;
        }

        for(i = 0; i < playerCount; ++i) {
            for(int j = 0; j < -1 + playerCount; ++j) {
                int first;
                int second;
                if(category != 0 && phaseState != 8 && gameState != 8){
                    first = sorted[j].score;
                    second = sorted[j + 1].score;
                }else{
                    first = sorted[j].id;
                    second = sorted[j + 1].id;
                }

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
        elapsedTime = currentTime - timerStart;
        int seconds = elapsedTime / 1000;
        int hundredths = elapsedTime % 1000 / 10;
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
    private static void drawDialog(String line1, String line2, int fillColor, int borderColor, int textColor) {
        int top;
        if((top = 160 - getFontHeight(0) * 3 >> 1) < getFontHeight(0) >> 1) {
            top = getFontHeight(0) >> 1;
        }
        int width = getTextWidth(0, line1);
        int halfLine = 0;
        int secondWidth;
        if(line2 != null){
            halfLine = getFontHeight(0) >> 1;
            if((secondWidth = getTextWidth(0, line2)) > width) width = secondWidth;
        }
        drawFramedBox(120 - (width >> 1) + -15, top - halfLine, width + 30, 20 + getFontHeight(0) + (halfLine << 1), fillColor, borderColor, 2);

        graphics.setColor(textColor);

        drawText(0, line1, 120, top + 10 - halfLine, Graphics.TOP | Graphics.HCENTER);
        if(halfLine == 0) return;
        drawText(0, line2, 120, top + 10 + halfLine, Graphics.TOP | Graphics.HCENTER);
    }
    private static void drawTimerBar(String template, int progress){
        int timerWidth = measureSpriteText(template);
        timerWidth += 0xC;
        int boxX = 237 - (timerWidth + 22 + 3);
        //draw timer bar bg
        graphics.setColor(0x687090);
        graphics.fillRect(boxX, 5, timerWidth + 22 + 3, 21);
        //draw icon
        drawSprite(41, boxX + 1, 6, Graphics.TOP | Graphics.LEFT, 0);
        graphics.setColor(0);
        graphics.fillRect(boxX + 22 + 2, 6, timerWidth, 19);
        //draw time
        String paddedText = timeText;
        while(paddedText.length() < template.length())paddedText = "*" + paddedText;
        drawSpriteText(paddedText, boxX + 22 + 2 + 6, 11, Graphics.TOP | Graphics.LEFT);
        // A negative progress hides the bar; 256 is full and larger values are clamped.
        if(progress < 0) return;
        //draw progress
        if(progress > 256) progress = 256;
        graphics.setColor(0x687090);
        graphics.drawRect(3, 5, boxX - 7, 20);
        graphics.setColor(0);
        graphics.fillRect(4, 6, (boxX -7) - 1, 19);
        graphics.setColor(0xC8FC00);
        graphics.fillRect(5, 7, (progress * (boxX - 7 - 3) >> 8), 17);
    }
    private static byte[] encodeGameState() {
        try {
            byteOutBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOutBuffer);
            dataOut.writeByte(playerCount);
            dataOut.writeByte(eventIndex);
            dataOut.writeByte(currentPlayer);
            dataOut.writeByte(difficulty);

            for (int i = 0; i < playerCount; ++i) {
                RecordEntry entry = playerRecords[i];
                dataOut.writeUTF(entry.label);
                dataOut.writeInt(entry.id);
                dataOut.writeInt(entry.level);
                dataOut.writeInt(entry.score);
                dataOut.writeInt(entry.rank);
                dataOut.writeUTF(entry.detail);
            }
            return byteOutBuffer.toByteArray();
        } catch (Exception e) {
        }
        return null;
    }
    private static void decodeGameState() {
        continueData = readRecord("pwgcontinue");
        if(continueData == null) return;
        flags[334] = 0;

        try {
            byteInBuffer = new ByteArrayInputStream(continueData);
            dataIn = new DataInputStream(byteInBuffer);

            playerCount = dataIn.readByte();
            eventIndex = dataIn.readByte();
            currentPlayer = dataIn.readByte();
            difficulty = dataIn.readByte();
            playerRecords = new RecordEntry[playerCount];

            for(int i = 0; i < playerCount; ++i) {
                playerRecords[i] = new RecordEntry();
                playerRecords[i].label = dataIn.readUTF();
                playerRecords[i].id = dataIn.readInt();
                playerRecords[i].level = dataIn.readInt();
                playerRecords[i].score = dataIn.readInt();
                playerRecords[i].rank = dataIn.readInt();
                playerRecords[i].detail = dataIn.readUTF();
            }
            return;
        }catch(Exception e){
            return;
        }
    }
    private static void clearContinue(){
        if(continueData == null) return;
        flags[334] = 2;
        deleteRecord("pwgcontinue");
        continueData = null;
        hasSaved = false;
    }
    private static int insertPlayerScore(int category){
        int score = playerRecords[currentPlayer].score;
        int level = playerRecords[currentPlayer].level;
        int rank = playerRecords[currentPlayer].rank;
        if(category == 3) level = (rank << 16) + level;
        return insertScoreEntry(category, playerRecords[currentPlayer].label, score, level, 0, null);
    }
    private static String formatTime(int millis) {
        int seconds = millis / 1000;
        int hundredths = millis % 1000 / 10;
        StringBuffer text = new StringBuffer(8);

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
        if(category == 1 || category == 4 || category == 2) return formatTime(-value);
        if(category == 0) return "" + value;
        String[] fields = {"" + value, formatDistance(levelScores[row + 20] >> 16)};
        return replaceAllPlaceholders(labels[53], fields);
    }
    private static void buildScoreText(){
        String title;
        StringBuffer text = new StringBuffer(200);
        RecordEntry[] recordEntries = null;
        int value = 0;
        if(inGame && phaseState == 6) {
            stopAllSounds();
            playSound(7, 1);
        }

        if(phaseState != 6 && phaseState != 8) {
            if(gameState == 8) scoreCategory = 0;
        } else {
            scoreCategory = eventList[eventIndex];
        }

        if(phaseState == 6 || phaseState == 8 || gameState == 8){
            recordEntries = sortRecords(scoreCategory);
        }else loadScores(scoreCategory);

        if(gameState == 8) title = labels[79];
        else title = phaseState == 8?labels[91]:labels[34 + scoreCategory];
        text.append(title);
        text.append("\n\n");

        int rowCount;
        if(inGame &&
        phaseState != 7 && gameState != 9) rowCount = playerCount;
        else rowCount = 10;

        for(int row = 0; row < rowCount; ++row) {
            String name;
            String result;
            int place;
            if(phaseState != 6 && phaseState != 8 && gameState != 8) {
                value = levelScores[row];
                name = scoreNames[row];
                place = levelScores[row + 10];
                result = formatScore(scoreCategory, row);
            } else {
                name = recordEntries[row].label;
                place = row + 1;

                if(phaseState == 8 || gameState == 8) {
                    value = recordEntries[row].id;
                    result = "" + value;
                } else {
                    if(scoreCategory == 1 || scoreCategory == 2 || scoreCategory == 4) {
                        recordEntries[row].score = -recordEntries[row].score;
                    }
                    result = recordEntries[row].detail;
                }
            }

            if(inGame) {
                // marks the rows that belong to the current players
                for(int i = 0; i < playerRecords.length; ++i) {
                    if(name.equals(playerRecords[i].label)){
                        boolean isCurrent = phaseState == 7 && value == playerRecords[i].score;
                        if(gameState == 9 && value == playerRecords[i].id) isCurrent = true;
                        if(isCurrent) text.append('\u0018');
                    }
                }
            }

            String format;
            String[] fields;
            if(phaseState == 6) {
                if(eventList[eventIndex] == 3) {
                    recordEntries[row].detail = formatDistance(recordEntries[row].rank);
                }
                format = labels[55];
                fields = new String[]{"" + (place < 10?" ":"") + place, name, recordEntries[row].detail, "" + recordEntries[row].level};
            } else {
                format = labels[54];
                fields = new String[]{"" + (place < 10?" ":"") + place, name, result};
            }

            text.append(replaceAllPlaceholders(format, fields));
        }

        wrapText(0, text.toString(), 210, 319 - getFontHeight(0x400) - 20 - 81, true);
        scrollLine = 0;
    }
    private static void drawListScreen(){
        drawBackground();
        if(phaseState != 7 && phaseState != 6 && phaseState != 8 && gameState != 8 && gameState != 9) leftSoftLabel = -1;
        else leftSoftLabel = 30;
        rightSoftLabel = inGame == false?6:26;
        graphics.setColor(0x677892);
        drawLines(0, 15, 81, scrollLine);
        if(lineCount > linesPerPage) {
            boolean canScrollUp = false;
            if(scrollLine > 0) canScrollUp = true;
            boolean canScrollDown = false;
            if(scrollLine < lineCount - linesPerPage) canScrollDown = true;
            drawScrollArrows(canScrollUp, canScrollDown);
        }

        if(!inGame) {
            drawSprite(5, 28, 35, Graphics.VCENTER | Graphics.LEFT, 0);
            drawSprite(5, 212, 35, Graphics.VCENTER | Graphics.RIGHT, M_FLIPHORI);
        }
    }
    private static void handleScoreInput(int key) {
        if(matchesKey(key, 196616)) {
            if(phaseState == 6) {
                if(bestRoundPlacing != -1) {
                    scoreCategory = (byte)(1 + eventList[eventIndex] - 1);
                    loadScores(scoreCategory);
                    needsRedraw = true;
                    phaseState = 7;
                    scrollLine = 0;
                    buildScoreText();
                } else if(gameMode == 2) {
                    exitResults();
                } else {
                    phaseState = 8;
                    buildScoreText();
                    scrollLine = 0;
                    needsRedraw = true;
                }
            } else if(phaseState == 7) {
                commitResults();
                scoreCategory = 0;
                if(eventIndex == eventList.length - 1) {
                    exitResults();
                } else {
                    phaseState = 8;
                    buildScoreText();
                    scrollLine = 0;
                    needsRedraw = true;
                }
            } else if(phaseState == 8) {
                exitResults();
            } else if(gameState == 0x0A) {
                gameState = 0x08;
                buildScoreText();
                scrollLine = 0;
            } else if(gameState == 0x08 || gameState == 0x09) {
                // Menu 8 moves to 9 only when bestFinalPlacing is set; otherwise control returns to menu
                // 3.
                if(gameState == 0x08 && bestFinalPlacing != -1) {
                    gameState = 0x09;
                    scoreCategory = 0;
                    buildScoreText();
                    scrollLine = 0;
                } else {
                    stopAllSounds();
                    System.gc();
                    gameState = 0x03;
                    quitRequested = true;
                    System.gc();
                    return;
                }
            }

            return;
        }

        if(!inGame) {
            if(matchesKey(key, 131076)) {
                --scoreCategory;
                if(scoreCategory < 0) {
                    scoreCategory = 4;
                }
                scrollLine = 0;
                buildScoreText();
                blinkOn = true;
            }

            if(matchesKey(key, 131078)) {
                ++scoreCategory;
                if(scoreCategory > 4) {
                    scoreCategory = 0;
                }
                scrollLine = 0;
                buildScoreText();
                blinkOn = true;
            }
        }

        if(lineCount > linesPerPage) {
            if(matchesKey(key, 131072) && scrollLine > 0) {
                --scrollLine;
                needsRedraw = true;
            }

            // Scrolling stays within 0..lineCount - linesPerPage.
            if(matchesKey(key, 131074) && scrollLine < lineCount - linesPerPage) {
                ++scrollLine;
                needsRedraw = true;
            }
        }
    }
    // The event's table has been shown, and its entries were written as they went in: it is
    // released, and the next table loads anew.
    private static void commitResults() {
        releaseScores();
    }
    // Leaves the result screens: the next event starts, or after the last one the game ends.
    private static void exitResults() {
        startRound();
    }
    private static int defaultScore(int mode, int index){
        return mode == 0?940 - index * 37:(mode == 1?-(58000 + index * 1198):(mode == 3?240 - index * 5:(mode == 4?-(52500 + index * 718):-(47500 + index * 1573))));
    }
    private static int defaultPoints(int mode, int index){
        // For modes 1, 2 and 4 the scale is (K + defaultScore(mode, index)) / D, reusing defaultScore's
        // offset and step, so those constants must change together. At index 0 all three give 250,
        // e.g. (95000 - 58000) / 148 = 250. Mode 3 is (11200 - 250 * index) << 16 and any other
        // mode returns -1.
        return mode == 1?(95000 + -(58000 + index * 1198)) / 148:(mode == 3?11200 + -250 * index << 16:(mode == 4?(65000 + -(52500 + index * 718)) / 50:(mode == 2?(75000 + -(47500 + index * 1573)) / 110:-1)));
    }
    private static String getAuthorTag(){
        return "Dev";
    }



    // Shows the podium entries one after another, sliding them in and out
    private static void drawPodium() {
        drawBackground();
        // A null podiumText marks that the current slot's text is not built yet. It is reset to null
        // each time a slot finishes.
        if (podiumText == null) {
            String[] fields = {
                    Integer.toString(podiumSlot + 1), String.valueOf(podiumRecords[podiumSlot].label), Integer.toString(podiumRecords[podiumSlot].id)
            };
            podiumText = replaceAllPlaceholders(labels[25], fields);
            wrapText(0, podiumText, 160, 319 - getFontHeight(1024) - 20 - 81, true);
            scrollLine = 0;
            loadTimer = gameTicks;
            phaseState = 101;
        }
        int boxX = 7;
        int elapsed = gameTicks - loadTimer;
        if (phaseState == 101) {
            if (elapsed >= 1000) {
                elapsed = 1000;
                phaseState = 102;
                loadTimer = gameTicks;
            }
            boxX = 240 - elapsed * 233 / 1000;
        } else if (phaseState == 102) {
            if (elapsed >= 3000) {
                phaseState = 103;
                loadTimer = gameTicks;
            }
        } else if (phaseState == 103) {
            if (elapsed >= 1000) {
                elapsed = 1000;
                phaseState = 101;
                loadTimer = gameTicks;
                podiumText = null;
                // Slots count down from 2, the value set in finishAllEvents, so third place is shown
                // first and first place last. Below 0 the podium sprite group is freed and the
                // records screen follows.
                if (--podiumSlot < 0) {
                    unloadSpriteGroup(8);
                    podiumRecords = null;
                    gameState = 8;
                    buildScoreText();
                    return;
                }
            }
            boxX = 7 - elapsed * 247 / 1000;
        }
        drawFramedBox(boxX, 71, 226, 319 - getFontHeight(1024) - 20 - 81 + 20, 0xFFFFFF, 0x3A76, 2);
        int textY = 81;
        if (lineCount < linesPerPage) {
            // When lineCount is below linesPerPage, the lines are pushed down by half the unused
            // height of the text area, which centres them.
            textY = 81 + (319 - getFontHeight(1024) - 20 - 81 - lineCount * getFontHeight(0) >> 1);
        }
        drawLines(0, boxX + 80, textY, 0);
        if (phaseState >= 102) {
            setClip(7, 71, 120, 319 - getFontHeight(1024) - 20 - 81 + 14);
            int dropTime = gameTicks - loadTimer;
            if (phaseState == 103 || dropTime >= 1500) {
                dropTime = 1500;
            }
            int spriteY = -6 + dropTime * (319 - getFontHeight(1024) - 20 - 81 + 10) / 1500;
            drawSprite(153 - podiumSlot, boxX + 40, spriteY, Graphics.TOP | Graphics.HCENTER, 0);
            if (spriteY > 71) {
                int bandX = boxX + 40 - 17;
                graphics.setColor(0x5298);
                graphics.fillRect(bandX, 71, 34, spriteY - 71);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(bandX + 11, 71, 11, spriteY - 71);
            }
            setClip(0, 0, 240, 320);
        }
    }

    private static void startRound() {
        timeText = "00:00.00";
        bestRoundPlacing = -1;
        // eventIndex is pre-incremented, so callers set it to -1 to start at event 0. Passing the
        // last event finishes the whole setup instead.
        if (++eventIndex >= eventList.length) {
            finishAllEvents();
            return;
        }
        if (!hasSaved || currentPlayer == playerCount) {
            for (byte i = 0; i < playerCount; ++i) {
                playerRecords[i].level = 0;
                playerRecords[i].score = 0;
                playerRecords[i].detail = "";
            }
        }
        currentPlayer = 0;
        startLevel();
        loadCurrentEvent();
        System.gc();
        resetKeys();
        if (gameMode == 1) {
            // In mode 1, progress is written to "pwgcontinue" after each round start and each
            // result, and finishAllEvents deletes it.
            writeRecord("pwgcontinue", encodeGameState());
        }
    }

    private static void loadCurrentEvent() {
        switch (eventList[eventIndex]) {
            case 1:
                loadTables();
                break;
            case 2:
                loadSlalom();
                break;
            case 3:
                // With difficulty above 1, handleResult scores the current player and startRound
                // moves on. handleResult puts difficulty back to 0 unless gameMode is 3.
                if (difficulty > 1) {
                    handleResult();
                    startRound();
                    break;
                }
                loadSkiJump();
                break;
            case 4:
                loadTrack();
                break;
            default:
                break;
        }
        prepareEventTurn(!hasSaved || difficulty == -1);
    }

    private static void releaseCurrentEvent() {
        if (eventList == null || eventIndex >= eventList.length) {
            return;
        }
        byte event = eventList[eventIndex];
        System.gc();
        switch (event) {
            case 1:
                releaseTables();
                break;
            case 2:
                releaseSlalom();
                break;
            case 3:
                unloadSkiJump();
                break;
            case 4:
                releaseTrack();
                break;
            default:
                break;
        }
        System.gc();
    }

    private static void resumeRace() {
        loadScores(0);
        bestFinalPlacing = -1;
        releaseScores();
        if (hasSaved) {
            if (currentPlayer >= playerCount) {
                startRound();
                return;
            }
            startLevel();
            loadCurrentEvent();
            System.gc();
            resetKeys();
        } else {
            clearContinue();
            // An eventIndex of -1 lets the pre-increment in startRound land on the first event.
            eventIndex = -1;
            startRound();
        }
    }

    private static void finishAllEvents() {
        System.gc();
        deleteRecord("pwgcontinue");
        flags[334] = 2;
        if (gameMode == 1) {
            for (int i = 0; i < playerCount; ++i) {
                byte placing;
                // bestFinalPlacing ends as the best (lowest) placing any player got in the table, and
                // stays -1 until the first entry.
                if ((placing = (byte) insertScoreEntry(0, playerRecords[i].label, playerRecords[i].id, 0, 0, null)) < bestFinalPlacing || bestFinalPlacing == -1) {
                    bestFinalPlacing = placing;
                }
            }
            phaseState = 0;
            // The podium needs three players. Its sprite group 8 and sound 2 are loaded only here,
            // and are freed in drawPodium or releaseGame.
            if (playerCount >= 3) {
                podiumRecords = sortRecords(0);
                loadTimer = currentTime;
                gameState = 10;
                loadSpriteGroup(8);
                loadSoundGroup(2);
                podiumText = null;
                // A podiumSlot of 2 makes drawPodium start with third place.
                podiumSlot = 2;
                stopAllSounds();
                playSound(21, 1);
            } else {
                gameState = 8;
            }
            buildScoreText();
        } else {
            quitRequested = true;
        }
        needsRedraw = true;
    }

    private static void handleResult() {
        if (gameMode == 3) {
            phaseState = 10;
            return;
        }
        byte event;
        if ((event = eventList[eventIndex]) == 3) {
            if (difficulty >= 2) {
                difficulty = 0;
                byte placing;
                if ((placing = (byte) insertPlayerScore(3)) != -1) {
                    // bestRoundPlacing keeps the best (lowest) placing reached this round, and -1 means no
                    // entry yet. A placing of 0 also updates recordValue.
                    if (placing < bestRoundPlacing || bestRoundPlacing == -1) {
                        bestRoundPlacing = placing;
                    }
                    if (placing == 0) {
                        recordValue = playerRecords[currentPlayer].score;
                    }
                }
                addEventPoints(currentPlayer);
                ++currentPlayer;
                if (currentPlayer < playerCount) {
                    prepareEventTurn(!hasSaved || difficulty == -1);
                    showPrompt();
                } else {
                    phaseState = 6;
                }
            } else {
                prepareEventTurn(false);
                showPrompt();
            }
        } else {
            byte placing;
            if ((placing = (byte) insertPlayerScore(event)) != -1) {
                if (placing < bestRoundPlacing || bestRoundPlacing == -1) {
                    bestRoundPlacing = placing;
                }
                if (placing == 0) {
                    // Events other than 3 store the score negated, so a higher score is always
                    // better in the record table. recordValue gets the positive value back, and
                    // showResultDialog formats it as a time.
                    recordValue = -playerRecords[currentPlayer].score;
                }
            }
            addEventPoints(currentPlayer);
            ++currentPlayer;
            if (currentPlayer < playerCount) {
                prepareEventTurn(!hasSaved || difficulty == -1);
                showPrompt();
            } else {
                phaseState = 6;
            }
        }
        if (phaseState == 6) {
            releaseCurrentEvent();
            buildScoreText();
            needsRedraw = true;
            resetKeys();
        }
        if (gameMode == 1) {
            writeRecord("pwgcontinue", encodeGameState());
        }
        hasSaved = false;
    }

    private static void prepareEventTurn(boolean isStart) {
        if (eventList[eventIndex] != 3) {
            difficulty = -1;
        }
        switch (eventList[eventIndex]) {
            case 1:
                resetGame();
                return;
            case 2:
                startSlalom();
                break;
            case 3:
                resetSkiJump(isStart);
                return;
            case 4:
                resetBobsleigh();
                return;
            default:
                break;
        }
    }

    private static void showResultDialog() {
        if (gameMode == 1) {
            writeRecord("pwgcontinue", encodeGameState());
        }
        saveOptions();
        phaseState = 11;
        scrollLine = 0;
        StringBuffer sb = new StringBuffer(playerRecords[currentPlayer].label);
        sb.append("\n");
        sb.append(resultText);
        sb.append("\n");
        if (eventList[eventIndex] == 3) {
            if (difficulty == 1) {
                sb.append('\u0016');
                if (playerRecords[currentPlayer].score > recordValue) {
                    sb.append(labels[29]);
                } else {
                    sb.append(labels[28]);
                    sb.append(": ");
                    sb.append(recordValue);
                    sb.append(labels[51]);
                }
            }
        } else if (-playerRecords[currentPlayer].score < recordValue) {
            sb.append(labels[29]);
        } else {
            sb.append(labels[28]);
            sb.append(": ");
            sb.append(formatTime(recordValue));
        }
        wrapText(0, sb.toString(), 210, 319 - getFontHeight(1024) - 20 - 10, true);
    }

    private static void showPrompt() {
        resetKeys();
        StringBuffer sb = new StringBuffer(200);
        sb.append(playerRecords[currentPlayer].label);
        if (difficulty != -1) {
            sb.append("\n");
            sb.append(labels[81 + difficulty]);
        }
        sb.append("\n");
        sb.append(labels[93]);
        sb.append("\n");
        scrollLine = 0;
        wrapText(0, sb.toString(), 210, 319 - getFontHeight(1024) - 81, true);
        stopAllSounds();
        phaseState = 2;
    }

    private static void drawBackground() {
        // The scroll offset is fixed point. Each frame it drops by frameDelta × 4, half the rate
        // used in the intro, where the factor is 8.
        cloudScroll -= frameDelta * 1024 >> 8;
        graphics.setColor(0x2F95E4);
        graphics.fillRect(0, 0, 240, 36);
        drawGradientBar(0, 36, 240, 284, 0xFFFFFF, 0xB8C0E1, 32);
        for (int i = (cloudScroll * 128 >> 16) % 130 - 130; i < 240; i += 130) {
            drawSprite(0, i, 12, Graphics.TOP | Graphics.LEFT, 0);
        }
        for (int i = (cloudScroll * 206 >> 16) % 90 - 45; i < 240; i += 90) {
            drawSprite(1, i, 36, Graphics.TOP | Graphics.LEFT, 0);
        }
        if (dropletsOn) {
            drawDroplets();
        }
        if ((!continueAvailable || !inGame && continueAvailable) && !inMenuDialog && !infoMode && (screen == 0 || screen == 3)) {
            if (screen == 3 && nameMode == 2) {
                graphics.setColor(0xB21124);
            } else {
                graphics.setColor(0x677892);
            }
            // The bar is font height + 1 tall and starts one pixel above highlightY.
            graphics.fillRect(0, highlightY - 1, 240, highlightY + getFontHeight(0) - highlightY + 1);
        }
        if (!inGame && continueAvailable) {
            graphics.setColor(0);
            drawText(0, labels[screenTitleLabel], 120, 30, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        int titleSprite;
        if (!benchmarkOn && !inMenuDialog && menuStack[menuDepth] == 16) {
            titleSprite = 20 + cursor + 1;
        } else if (phaseState == 1 || phaseState == 6 || phaseState == 7) {
            titleSprite = 20 + eventList[eventIndex];
        } else if (menuStack[menuDepth] == 8) {
            titleSprite = 20 + scoreCategory;
        } else {
            titleSprite = 20;
        }
        drawSprite(titleSprite, 120, 10, Graphics.TOP | Graphics.HCENTER, 0);
    }

    private static void startIntro() {
        unloadSpriteGroup(1);
        gameState = 2;
        decodeGameState();
        cloudScroll = -7427351;
    }

    private static void handleMenuAction(int menuItem) {
        if (menuItem == 20) {
            playerCount = selectedPlayerCount;
            playerRecords = new RecordEntry[selectedPlayerCount];
            if (gameMode != 3) {
                for (int i = 0; i < selectedPlayerCount; ++i) {
                    playerRecords[i] = new RecordEntry();
                    playerRecords[i].label = playerNames[i];
                    playerRecords[i].id = 0;
                    playerRecords[i].level = 0;
                    playerRecords[i].score = 0;
                    playerRecords[i].detail = "";
                }
            }
            gameState = 6;
            if (gameMode == 1) {
                eventList = new byte[]{1, 2, 3, 4};
            }
            clearContinue();
            startRequested = true;
            return;
        }
        if (menuItem == 17) {
            eventList = new byte[]{1, 2, 3, 4};
            gameMode = 1;
            gameState = 5;
            pushState(15);
            return;
        }
        if (menuItem == 18) {
            gameMode = 2;
            pushState(16);
            return;
        }
        if (menuItem == 19) {
            gameMode = 3;
            playerCount = 1;
            playerRecords = new RecordEntry[1];
            playerRecords[0] = new RecordEntry();
            playerRecords[0].label = "playman1";
            playerRecords[0].level = 0;
            playerRecords[0].id = 0;
            playerRecords[0].score = 0;
            playerRecords[0].detail = "";
            playerRecords[0].rank = 0;
            pushState(16);
            return;
        }
        if (menuItem >= 21 && menuItem <= 24) {
            eventList = new byte[]{
                    (byte) (menuItem - 21 + 1)
            };
            if (gameMode == 3) {
                gameState = 6;
                startRequested = true;
            } else {
                gameState = 5;
                pushState(15);
            }
            return;
        }
        if (menuItem == 12) {
            startRequested = true;
            continueGame();
            return;
        }
        if (menuItem == 0) {
            eventList = new byte[]{1, 2, 3, 4};
            gameMode = 1;
            gameState = 6;
            hasSaved = true;
            startRequested = true;
        }
    }

    private static void handleBack(int menuState) {
        if (menuState == 8) {
            scoreCategory = 0;
            loadedScoreTable = -1;
            buildScoreText();
        }
    }

    private static void handleSelect(int menuState) {
        if (menuState == 8) {
            drawListScreen();
        }
        drawLabels(leftSoftLabel, rightSoftLabel);
    }

    private static void handleKeyEvent(int key, int menuState) {
        if (matchesKey(key, 43)) {
            applyItem(13, 1);
            return;
        }
        if (menuState == 8) {
            handleScoreInput(key);
        }
    }

    private static void initDroplets() {
        loadSpriteGroup(1);
        dropletX = new int[40];
        dropletY = new int[40];
        dropletSize = new byte[40];
        for (int i = 0; i < 40; ++i) {
            // Positions are 8.8 fixed point, with x over 0 to 359 pixels (wider than the 240-pixel
            // screen) and y over 0 to 319. Speeds are 0 to 3. This relies on uNextInt
            // never returning a negative value.
            dropletX[i] = uNextInt() % 360 << 8;
            dropletY[i] = uNextInt() % 320 << 8;
            dropletSize[i] = (byte) (uNextInt() % 4);
        }
        introState = 1;
        cloudScroll = -7427351;
        dropletsOn = true;
        loadTimer = gameTicks;
        resetKeys();
        stopAllSounds();
        playSound(4, 1);
    }

    // Intro sequence: sky fades in, two sprites pass, then the title drops in
    private static void drawIntroScreen() {
        int elapsed = gameTicks - loadTimer;
        // The horizon y stays at 272 until state 6, then rises 260 pixels over 3000 ms to 12 and
        // stays there.
        int horizon = 272;
        if (introState == 6) {
            if (elapsed > 3000) {
                introState = 7;
                loadTimer = gameTicks;
                elapsed = 0;
            } else {
                horizon -= elapsed * 260 / 3000;
            }
        }
        if (introState >= 7) {
            horizon = 12;
        }
        int skyBottom;
        int skyTop;
        if (introState == 1) {
            skyBottom = 0x4EA6;
            skyTop = 0x1F44;
        } else if (introState == 2 && elapsed < 2000) {
            // The blend weight (elapsed << 8) / 2000 runs from 0 to 255 over two seconds; at 1000
            // ms it is 128.
            skyBottom = blendColor(0x4EA6, 0x5DB8FF, (elapsed << 8) / 2000);
            skyTop = blendColor(0x1F44, 0x172CA, (elapsed << 8) / 2000);
        } else {
            skyBottom = 0x5DB8FF;
            skyTop = 0x172CA;
        }
        drawGradientBar(0, 0, 240, horizon + 24, skyTop, skyBottom, 32);
        if ((introState == 1 || introState == 3 || introState == 5) && elapsed >= 2000) {
            ++introState;
            loadTimer = gameTicks;
            elapsed = 0;
        }
        if (introState >= 2 && introState <= 4) {
            int spriteX = 120;
            int spriteY = 82;
            if (introState == 2) {
                if (elapsed >= 2000) {
                    introState = 3;
                    loadTimer = gameTicks;
                    elapsed = 0;
                } else {
                    spriteY = 320 - elapsed * 238 / 2000;
                }
            }
            if (introState == 4) {
                if (elapsed >= 2000) {
                    introState = 5;
                    loadTimer = gameTicks;
                    elapsed = 0;
                } else {
                    spriteX = 120 - elapsed * 288 / 2000;
                }
            }
            if (introState <= 4) {
                drawSprite(36, spriteX, spriteY, Graphics.TOP | Graphics.HCENTER, 0);
            }
        }
        if (introState >= 4 && introState <= 6) {
            int spriteX = 120;
            int spriteY = 81;
            if (introState == 4) {
                spriteX = 408 - elapsed * 288 / 2000;
            }
            if (introState == 6) {
                if (elapsed >= 3000) {
                    introState = 7;
                    loadTimer = gameTicks;
                    elapsed = 0;
                } else {
                    spriteY = 81 - elapsed * 260 / 3000;
                }
            }
            if (introState <= 6) {
                drawSprite(37, spriteX, spriteY, Graphics.TOP | Graphics.HCENTER, 0);
            }
        }
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, horizon + 24, 240, 12);
        drawGradientBar(0, horizon + 24 + 12, 240, 320 - (horizon + 24 + 12), 0xFFFFFF, 0xB8C0E1, 32);
        if (introState >= 4) {
            cloudScroll -= frameDelta * 2048 >> 8;
        }
        for (int i = (cloudScroll * 128 >> 16) % 130 - 130; i < 240; i += 130) {
            drawSprite(0, i, horizon, Graphics.TOP | Graphics.LEFT, 0);
        }
        for (int i = (cloudScroll * 206 >> 16) % 90 - 45; i < 240; i += 90) {
            drawSprite(1, i, horizon + 24, Graphics.TOP | Graphics.LEFT, 0);
        }
        if (introState >= 7) {
            int titleY = 10;
            if (introState == 7) {
                if (elapsed >= 1000) {
                    introState = 8;
                    loadTimer = gameTicks;
                } else {
                    titleY = -51 + elapsed * 61 / 1000;
                }
            } else if (introState == 8 && elapsed >= 3000) {
                instance.keyPressed(flags[17] - 50);
            }
            drawSprite(20, 120, titleY, Graphics.TOP | Graphics.HCENTER, 0);
        }
        drawDroplets();
    }

    private static void resetSession() {
        currentPlayer = 0;
        loadingDots = 0;
        scrollLine = 0;
        buildSineTable();
        initParticles();
        benchmarkOn = false;
        dropletsOn = false;
        continueData = null;
        scoreCategory = 0;
        eventIndex = -1;
        // An eventIndex of -1 makes the first startRound open event 0.
        playerCount = 1;
    }

    private static void beginRace() {
        System.gc();
        loadSpriteGroup(2);
        loadSoundGroup(1);
        loadStrings(3);
        resumeRace();
        System.gc();
        quitRequested = false;
        benchmarkOn = true;
        backKeyHit = false;
        nextKeyHit = false;
    }

    private static void continueGame() {
        if (gameMode == 1 && eventIndex == eventList.length - 1 && currentPlayer >= playerCount) {
            flags[334] = 2;
            deleteRecord("pwgcontinue");
        } else {
            decodeGameState();
        }
        // As when the score screens end the game: the menu's high-score screen must not take the
        // last game's final standings (gameState 8) for its own.
        gameState = 3;
        quitRequested = true;
        benchmarkOn = false;
    }

    private static void releaseGame() {
        stopAllSounds();
        phaseState = -1;
        releaseCurrentEvent();
        unloadSpriteGroup(2);
        unloadSoundGroup(1);
        clearStrings(3);
        // This is the same condition under which finishAllEvents loaded group 8 and sound 2.
        if (gameMode == 1 && playerCount >= 3) {
            unloadSpriteGroup(8);
            unloadSoundGroup(2);
        }
        System.gc();
    }

    private static void processInput(int key) {
        nextKeyHit = matchesKey(key, 196616);
        backKeyHit = matchesKey(key, 43);
        boolean back = false;
        if (backKeyHit || matchesKey(key, 44)) {
            back = true;
        }
        // backKeyHit ends true for key 43 or 44, unless key 103 also matches.
        backKeyHit = back;
        if (matchesKey(key, 103)) {
            backKeyHit = false;
        }
        confirmKeyHit = matchesKey(key, 262166);
        if (backKeyHit && !nextKeyHit && phaseState != 10) {
            benchmarkOn = true;
            leaveGameNow();
            return;
        }
        if (gameMode == 3 && (phaseState == 3 || phaseState == 4 || phaseState == 11)) {
            if (matchesKey(key, 44)) {
                prepareEventTurn(!hasSaved || difficulty == -1);
                showPrompt();
                return;
            }
            if (matchesKey(key, 43)) {
                quitRequested = true;
                return;
            }
        }
        if (gameState == 9 || gameState == 10 || gameState == 8) {
            if (!nextKeyHit && backKeyHit) {
                benchmarkOn = true;
                leaveGameNow();
                return;
            }
            if (gameState == 10 && confirmKeyHit) {
                gameState = 8;
                phaseState = 0;
                buildScoreText();
                return;
            }
            handleScoreInput(key);
        } else {
            byte event = eventList[eventIndex];
            if (gameState != 6) {
                return;
            }
            if (lineCount > linesPerPage && (phaseState == 1 || phaseState == 9 || phaseState == 6 || phaseState == 7 || phaseState == 8 || gameState == 8 || gameState == 9)) {
                // Scrolling through wrapped text is clamped to 0..maxScroll, and happens only
                // when lineCount exceeds linesPerPage.
                if (matchesKey(key, 131072) && scrollLine > 0) {
                    --scrollLine;
                }
                if (matchesKey(key, 131074) && scrollLine < maxScroll) {
                    ++scrollLine;
                }
            }
            if (phaseState == 9 || phaseState == 1) {
                if (nextKeyHit) {
                    stopAllSounds();
                    // the help text of each event is shown only once, except in mode 3
                    if (phaseState == 1 && (gameMode == 3 || options[4 + event - 1] == 0)) {
                        wrapText(0, labels[41 + event - 1], 210, 319 - getFontHeight(1024) - 20 - 81, true);
                        scrollLine = 0;
                        phaseState = 9;
                        options[4 + event - 1] = 1;
                    } else {
                        showPrompt();
                        if (!hasSaved) {
                            currentPlayer = 0;
                        }
                    }
                }
                return;
            }
            if (phaseState == 2 && confirmKeyHit) {
                phaseState = 3;
                hasStarted = false;
                // The countdown is timed with currentTime, unlike the animations, which use
                // gameTicks.
                loadTimer = currentTime;
                return;
            }
            if (phaseState == 4 && !backKeyHit) {
                switch (event) {
                    case 1:
                        handleBiathlonKey(key);
                        break;
                    case 3:
                        handleSkiJumpKey(key);
                        break;
                    default:
                        break;
                }
                return;
            }
            if (phaseState == 11 && confirmKeyHit) {
                handleResult();
                return;
            }
            if (phaseState == 10) {
                if (matchesKey(key, 44)) {
                    prepareEventTurn(!hasSaved || difficulty == -1);
                    showPrompt();
                } else if (matchesKey(key, 43)) {
                    quitRequested = true;
                }
                return;
            }
            if ((nextKeyHit || !backKeyHit) && (phaseState == 6 || phaseState == 8 || phaseState == 7)) {
                handleScoreInput(key);
                resetKeys();
                return;
            }
            if (backKeyHit) {
                benchmarkOn = true;
                leaveGameNow();
            }
        }
    }
































































































    /**
     * Runs one tick of game logic. Returns true when the tick was handled here, including while
     * paused, and false once quitRequested is set or for states not handled here. With
     * quitRequested and gameMode 1 it calls decodeGameState and resets lastLoadingTick.
     */
    private static boolean updateFrame() {
        benchmarkOn = false;
        if (dirty) {
            needsRedraw = true;
        }
        if (!quitRequested) {
            if (isPaused) {
                return true;
            }
            if ((gameState == 8) || (gameState == 10) || (gameState == 9) || (phaseState == 7)) {
                needsRedraw = true;
                return true;
            }
            if (gameState == 6) {
                if ((phaseState == 4) && !hasStarted && (elapsedTime > 1000)) {
                    hasStarted = true;
                }
                switch (eventList[eventIndex]) {
                    case 1:
                        updateBiathlon();
                        break;
                    case 2:
                        updateSlalom();
                        break;
                    case 3:
                        updateSkiJump();
                        break;
                    case 4:
                        updateBobsleigh();
                        break;
                    default:
                        break;
                }
                if ((gameState != 8) && (gameState != 9) && (phaseState != 6) && (phaseState != 8)) {
                    needsRedraw = true;
                }
                return true;
            }
        } else {
            if (gameMode == 1) {
                decodeGameState();
            }
            lastLoadingTick = 0;
        }
        return false;
    }

    private static void drawGameScreen() {
        leftSoftLabel = -1;
        rightSoftLabel = -1;
        if (gameState == 10) {
            drawPodium();
            drawLabels(leftSoftLabel, rightSoftLabel);
        } else {
            if ((gameState == 8) || (gameState == 9)) {
                drawListScreen();
                drawLabels(leftSoftLabel, rightSoftLabel);
                return;
            }
            final byte level = eventList[eventIndex];
            if ((phaseState == 1) || (phaseState == 9)) {
                drawBackground();
                graphics.setColor(0x677892);
                drawLines(0, 15, 81, scrollLine);
                boolean canScrollUp = scrollLine > 0;
                boolean canScrollDown = true;
                // The down arrow shows while scrollLine is below maxScroll. The up arrow
                // shows once past the first line.
                if (scrollLine >= maxScroll) {
                    canScrollDown = false;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                leftSoftLabel = 30;
                rightSoftLabel = 26;
            } else if ((phaseState >= 2) && (phaseState <= 5) || (phaseState == 10) || (phaseState == 11)) {
                switch (level) {
                    case 1:
                        drawBiathlon();
                        break;
                    case 2:
                        drawSlalom();
                        break;
                    case 3:
                        drawSkiJump();
                        break;
                    case 4:
                        drawBobsleigh();
                        break;
                    default:
                        break;
                }
                if ((phaseState == 2) || (phaseState == 11)) {
                    drawFramedBox(3, 5, 233, (10 + (getFontHeight(0) * lineCount)), 0xFFFFFF, 0x3A76, 2);
                    graphics.setColor(0x3A76);
                    drawLines(0, 15, 10, 0);
                    leftSoftLabel = 30;
                } else if ((phaseState == 3) || ((phaseState == 4) && !hasStarted)) {
                    int secs;
                    if ((phaseState == 4) && !hasStarted) {
                        secs = 2;
                    } else {
                        secs = (currentTime - loadTimer) / 1000;
                    }
                    // lastCountdownStep remembers the last step shown, so each sound plays once per
                    // change. startLevel sets it to -1 so the first step always sounds.
                    if (secs != lastCountdownStep) {
                        if (secs < 2) {
                            playSound(9, 1);
                        } else {
                            playSound(10, 1);
                        }
                        lastCountdownStep = (byte) secs;
                    }
                    drawDialog(labels[84 + secs], null, 0xFFFFFF, 0x3A76, 0x3A76);
                }
                rightSoftLabel = 26;
                if (gameMode == 3) {
                    leftSoftLabel = 95;
                }
                if ((gameMode == 3) && (phaseState == 10)) {
                    drawDialog(labels[92], null, 0xFFFFFF, 0x3A76, 0x3A76);
                    leftSoftLabel = 2;
                    rightSoftLabel = 3;
                }
            } else if (phaseState == 6) {
                drawListScreen();
                leftSoftLabel = 30;
                rightSoftLabel = -1;
            } else if ((phaseState == 8) || (phaseState == 7)) {
                drawListScreen();
            }
            drawLabels(leftSoftLabel, rightSoftLabel);
        }
    }

    private static void startLevel() {
        phaseState = 1;
        lastCountdownStep = -1;
        final byte level = (byte) (eventList[eventIndex] - 1);
        loadScores(1 + level);
        String numberText = "";
        String formattedText = "";
        recordValue = levelScores[0];
        // Level 3 keeps a positive score and shows levelScores[20]>>16 through formatDistance. The
        // others store times negated so larger is better, hence the sign flips.
        if (3 == (1 + level)) {
            numberText = numberText + levelScores[0];
            formattedText = formattedText + formatDistance(levelScores[20] >> 16);
        } else {
            numberText = numberText + levelScores[20];
            formattedText = formattedText + formatTime(-levelScores[0]);
            recordValue = -recordValue;
        }
        final String[] text = {labels[35 + level], labels[45 + level], scoreNames[0], numberText, formattedText};
        wrapText(0, replaceAllPlaceholders(labels[56], text), 210, 319 - getFontHeight(1024) - 20 - 81, true);
        scrollLine = 0;
        resetKeys();
        loadTimer = currentTime;
        needsRedraw = true;
        stopAllSounds();
        playSound(6, 1);
    }

    /**
     * Fills the entry at currentPlayer, which must already hold an object.
     */
    private static void setPlayerResult(final int score, final int bonus, final int kind, final String text) {
        playerRecords[currentPlayer].score = score;
        playerRecords[currentPlayer].level = bonus;
        playerRecords[currentPlayer].detail = text;
        playerRecords[currentPlayer].rank = kind;
    }

    private static void addEventPoints(final int index) {
        playerRecords[index].id += playerRecords[index].level;
    }

    private static void clearRegion(final int y, final int h) {
        if (blinkOn) {
            // Keeps the caller's colour, and does nothing when blinkOn is false.
            final int colour = graphics.getColor();
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, y, 240, h);
            graphics.setColor(colour);
        }
    }

    private static void loadTables() {
        loadSpriteGroup(3);
        timerStart = currentTime;
        digitResults = new byte[5];
        digitTargets = new byte[5];
        heightTable = new int[5];
        angles = new short[5];
        buttonData = new byte[47];
        iconData = new byte[47];
        curveTable = new int[17];
        frameIds = new short[17];
        // drawBiathlon indexes these tables by frame 0 to 4: fillTable 8 bytes per frame (40),
        // barOffsets 1 (5), levelData 2 (10).
        fillTable = loadChunk(0, 73, 40, null);
        barOffsets = loadChunk(0, 68, 5, null);
        levelData = loadChunk(0, 113, 10, null);
    }

    private static void releaseTables() {
        unloadSpriteGroup(3);
        heightTable = null;
        frameIds = null;
        digitResults = null;
        digitTargets = null;
        curveTable = null;
        buttonData = null;
        iconData = null;
        fillTable = null;
        barOffsets = null;
        levelData = null;
        angles = null;
    }

    private static void resetGame() {
        panelY = -22;
        pressTime = 0;
        raceSpeed = 0;
        raceState = 1;
        trackScroll = 0;
        timeText = "00:00.00";
        for (int i = 0; i < 17; ++i) {
            int j;
            if (i < 10) {
                frameIds[i] = 38;
                j = i - 0;
            } else if (i < 15) {
                frameIds[i] = 39;
                j = i - 10;
            } else {
                frameIds[i] = 40;
                j = i - 5 - 10;
            }
            final int w = getSpriteWidth(frameIds[i]);
            curveTable[i] = (-(w >> 1) + j * (w << 1)) << 8;
        }
        for (int i = 0; i < 47; ++i) {
            buttonData[i] = (byte) (uNextInt() % 2);
            iconData[i] = 0;
        }
        inputCursor = 0;
        checkpointIndex = 0;
        pressAnim = 0;
        offRoad = false;
        checkpointArmed = false;
    }

    private static void updateBiathlon() {
        if ((phaseState == 3) && (currentTime - loadTimer > 2000)) {
            phaseState = 4;
            timerStart = currentTime;
            // The countdown ends after 2000 ms, and timerStart restarts from here.
            raceState = 2;
        }
        if (phaseState != 4) {
            return;
        }
        if (raceState < 6) {
            updateElapsedTime();
        }
        int elapsed = currentTime - velocity;
        if (raceState == 3) {
            if (elapsed >= 1000) {
                elapsed = 1000;
                panelY = 91;
                raceState = 4;
                trackPos = 0;
            }
            panelY = -22 + (elapsed * 113) / 1000;
        }
        if (raceState == 5) {
            if (elapsed >= 1000) {
                elapsed = 1000;
                panelY = -22;
                raceState = 2;
            }
            panelY = 91 - (elapsed * 113) / 1000;
        }
        if (raceState == 6) {
            if (elapsed >= 2000) {
                raceSpeed = 0;
                raceState = 7;
                final int bonus = 95000 - elapsedTime;
                if (bonus <= 0) {
                    bonusTime = 0;
                } else {
                    bonusTime = bonus / 148;
                }
                resultText = timeText;
                setPlayerResult(-elapsedTime, bonusTime, 0, elapsedTime < 60000 ? timeText.substring(3, timeText.length()) : timeText);
                showResultDialog();
            } else {
                raceSpeed = lateral - (elapsed * lateral) / 2000;
            }
        }
        if ((raceState > 3) && (raceState != 5) && (raceState != 6)) {
            return;
        }
        if ((raceState > 1) && (raceState < 6) && (inputCursor < 47) && ((60 + ((trackScroll + ((inputCursor * 171) * 256)) >> 8)) < 15)) {
            if (iconData[inputCursor] == 0) {
                raceSpeed -= 1448;
                if (raceSpeed < 2896) {
                    raceSpeed = 2896;
                }
            }
            ++inputCursor;
        }
        trackScroll -= (frameDelta * raceSpeed) >> 7;
        // Checkpoints lie every 2048 px of travel ((2*512)<<1). The flag is armed 1024 px before
        // the next one, e.g. at -1024 px while checkpointIndex is 0; checkpointIndex then counts the
        // checkpoint being approached.
        if ((checkpointArmed == false) && ((trackScroll >> 8) < (-((checkpointIndex * ((2 * 512) << 1)) + (512 << 1))))) {
            checkpointArmed = true;
            ++checkpointIndex;
        }
        // Stops happen only at checkpoints 1 to 3. Progress snaps exactly to -checkpointIndex*2048 px,
        // so the stop point does not depend on frame timing, and five fresh digit targets 0 to 8
        // are drawn.
        if ((raceState != 3) && checkpointArmed && checkpointIndex <= 3 && (trackScroll >> 8) <= (-checkpointIndex * ((2 * 512) << 1))) {
            raceState = 3;
            trackScroll = (-checkpointIndex * ((2 * 512) << 1)) << 8;
            raceSpeed = 0;
            missedDigits = 0;
            for (int k = 0; k < 5; ++k) {
                digitResults[k] = 0;
                digitTargets[k] = (byte) (uNextInt() % 9);
            }
            velocity = currentTime;
        }
        if ((raceState < 6) && ((trackScroll >> 8) <= -(4 * ((1 * 512) << 2)))) {
            stopAllSounds();
            playSound(5, 1);
            raceState = 6;
            velocity = currentTime;
            lateral = raceSpeed;
        }
        for (int k = 0; k < 17; ++k) {
            // Each scenery layer scrolls slower than the ground. The ground moves
            // (frameDelta*raceSpeed)>>7 per tick. The factors 128, 187 and 246 over >>16 give a
            // quarter, about 0.37 and about 0.48 of that for frame ids 38, 39 and 40.
            curveTable[k] -= (frameDelta * raceSpeed * (128 + ((frameIds[k] - 38) * 59))) >> 16;
            if ((curveTable[k] >> 8) < -getSpriteWidth(frameIds[k])) {
                curveTable[k] = (240 + (uNextInt() % (getSpriteWidth(frameIds[k]) >> 1))) << 8;
            }
        }
    }

    private static void drawBiathlon() {
        boolean showMarker = false;
        int innerTopY = -1;
        int innerBottomY = -1;
        int outerTopY = -1;
        int outerBottomY = -1;
        int markerX = -1;
        final byte[] frameSeq = {1, 2, 3, 4, 3, 0};
        final byte[] holdSeq = {4};
        drawGradientBar(0, 0, 240, 91, 0x0172CA, 0x5DB8FF, 32);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 91, 240, 229);
        for (int lineX = ((trackScroll * 32) >> 16) % 130 - 130; lineX < 240; lineX += 130) {
            drawSprite(0, lineX, 91, Graphics.BOTTOM | Graphics.LEFT, 0);
        }
        for (int i = 0; i < 17; ++i) {
            drawSprite(frameIds[i], curveTable[i] >> 8, 91, Graphics.TOP | Graphics.LEFT, 0);
        }
        // (trackScroll*256)>>16 is the same whole-pixel scroll as trackScroll>>8.
        final int rockProgress = (trackScroll * 256) >> 16;
        int rockIndex = -rockProgress / 128;
        int rockX = rockProgress % 128 - 128;
        while (rockX < 240) {
            boolean visible = true;
            for (int i = 1; i <= 3; ++i) {
                if ((rockIndex >= ((16 * i) - 1)) && (rockIndex <= ((16 * i) + 2))) {
                    visible = false;
                }
            }
            if (visible) {
                final int swapFrame = (currentTime % 1000 < 500) ? 1 : 0;
                drawSprite(3 + swapFrame, rockX, 160, Graphics.BOTTOM | Graphics.LEFT, 0);
                drawSprite(3 + (1 - swapFrame), rockX + 128, 160, Graphics.BOTTOM | Graphics.RIGHT, 0);
                drawSprite(2, rockX, 160, Graphics.TOP | Graphics.LEFT, 0);
            }
            rockX += 128;
            ++rockIndex;
        }
        graphics.setColor(0xC5D2EF);
        graphics.fillRect(0, 208, 240, 2);
        graphics.fillRect(0, 214, 240, 2);
        graphics.setColor(0xA5B6D7);
        graphics.fillRect(0, 210, 240, 2);
        graphics.fillRect(0, 216, 240, 2);
        final int firstButton = (-trackScroll >> 8) / 171;
        for (int i = firstButton; i < 47; ++i) {
            final int bx = 60 + ((trackScroll + ((i * 171) * 256)) >> 8);
            if (bx > 240) {
                break;
            }
            drawSprite(73 + buttonData[i], bx, 201, Graphics.BOTTOM | Graphics.HCENTER, 0);
            graphics.setColor(0xA5B6D7);
            drawThickLine(bx, 201, bx + ((bx - 120) >> 2), 240);
        }
        final int startMarkerX = 60 + (trackScroll >> 8);
        final int finishMarkerX = 8192 + (trackScroll >> 8);
        if ((((startMarkerX >= 0) && (startMarkerX < 240)) || ((finishMarkerX >= 0) && (finishMarkerX < 240)))) {
            showMarker = true;
            int poleX = startMarkerX;
            if ((poleX < 0) || (poleX >= 240)) {
                poleX = finishMarkerX;
            }
            if ((finishMarkerX >= 0) && (finishMarkerX < 240)) {
                poleX = finishMarkerX;
            }
            markerX = poleX;
            innerTopY = 101;
            innerBottomY = 125;
            outerTopY = 86;
            outerBottomY = 134;
            graphics.setColor(0x454958);
            graphics.fillRect(poleX - 1, 101, 2, 85);
        }
        if ((checkpointIndex > 0) && (checkpointIndex <= 3)) {
            drawSprite(70, 120 + ((trackScroll + (checkpointIndex * ((2 * 512) << 1) * 256)) >> 8), 160, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
        if ((raceState >= 3) && (raceState <= 5)) {
            int x = 36;
            final int y = panelY;
            drawFramedBox(x, y - 22, 168, 44, 0xFFFFFF, 0x848484, 1);
            x += 12;
            for (int i = 0; i < 5; ++i) {
                drawSprite(60, x, y, Graphics.VCENTER | Graphics.LEFT, 0);
                if ((raceState == 4) && (digitResults[i] == 0)) {
                    drawSprite(50 + digitTargets[i], x + 12, y, Graphics.VCENTER | Graphics.HCENTER, 0);
                } else if (digitResults[i] == 2) {
                    drawSprite(59, (x + 12) + ((sineTable[((angles[i] + 90)) % 360] * 16) >> 14), y + ((sineTable[angles[i]] * 16) >> 14), Graphics.VCENTER | Graphics.HCENTER, 0);
                }
                int frame = 62;
                int dt = currentTime - heightTable[i];
                if (digitResults[i] == 1) {
                    if (dt >= 1000) {
                        dt = 1000;
                        frame += 2;
                    } else {
                        frame = 62 + (dt * 3) / 1000;
                    }
                    drawSprite(61, x + 12, y, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
                drawSprite(frame, x, y + 22, Graphics.BOTTOM | Graphics.LEFT, 0);
                if ((digitResults[i] == 1) && (dt < 500)) {
                    x += 12;
                    final int rIn = 12 + (dt * 36) / 500;
                    final int rOut = 12 + (dt * 60) / 500;
                    for (int angle = 0; angle < 360; angle += 72) {
                        final int fragFrame = ((dt > 166) && (dt < 333)) ? 68 : 67;
                        drawSprite(fragFrame, x + ((sineTable[((angle + 90)) % 360] * rIn) >> 14), y + ((sineTable[angle] * rIn) >> 14), Graphics.VCENTER | Graphics.HCENTER, 0);
                        drawSprite(69, x + ((sineTable[((angle + 90)) % 360] * rOut) >> 14), y + ((sineTable[angle] * rOut) >> 14), Graphics.VCENTER | Graphics.HCENTER, 0);
                    }
                    x -= 12;
                }
                x += 30;
            }
        }
        if ((raceState == 3) || (raceState == 4)) {
            drawSprite(48, 84, 211, Graphics.BOTTOM | Graphics.RIGHT, 0);
            drawSprite(48, 83, 217, Graphics.BOTTOM | Graphics.RIGHT, 0);
            if (raceState == 3) {
                graphics.setColor(0);
                drawThickLine(15 + fillTable[0], 216 - fillTable[1], 15 + fillTable[2], 216 - fillTable[3]);
            }
            drawSprite((raceState == 3) ? 42 : 47, 15, 218, Graphics.BOTTOM | Graphics.LEFT, 0);
            if (raceState == 3) {
                drawThickLine(15 + fillTable[4], 216 - fillTable[5], 15 + fillTable[6], 216 - fillTable[7]);
            }
            if ((trackPos > 0) && offRoad) {
                drawSprite(49, 53, 146, Graphics.TOP | Graphics.LEFT, 0);
                // Drawn once per answer: handleBiathlonKey sets offRoad and this clears it.
                offRoad = false;
            }
        } else {
            int frame = 0;
            if ((phaseState == 3) && ((currentTime - loadTimer) >= 2000)) {
                frame = 1;
            }
            int offsetX = 0;
            final int dt = currentTime - pressTime;
            if (pressAnim == 1) {
                if (dt >= 1000) {
                    pressAnim = 0;
                } else {
                    frame = frameSeq[(dt * 6) / 1000];
                    offsetX = (sineTable[(dt * 180) / 1000] * 15) >> 14;
                }
            } else if (pressAnim == 2) {
                if (dt >= 1000) {
                    pressAnim = 0;
                } else {
                    frame = holdSeq[dt / 1000];
                }
            }
            offsetX += 15;
            drawSprite(48, offsetX + levelData[(frame << 1) + 1], 211, Graphics.BOTTOM | Graphics.RIGHT, 0);
            drawSprite(48, offsetX + levelData[frame << 1], 217, Graphics.BOTTOM | Graphics.RIGHT, 0);
            graphics.setColor(0);
            drawThickLine(offsetX + fillTable[frame << 3], 216 - fillTable[(frame << 3) + 1], offsetX + fillTable[(frame << 3) + 2], 216 - fillTable[(frame << 3) + 3]);
            drawSprite(42 + frame, offsetX + barOffsets[frame], 216, Graphics.BOTTOM | Graphics.LEFT, 0);
            drawThickLine(offsetX + fillTable[(frame << 3) + 4], 216 - fillTable[(frame << 3) + 5], offsetX + fillTable[(frame << 3) + 6], 216 - fillTable[(frame << 3) + 7]);
        }
        if (showMarker) {
            graphics.setColor(0x454958);
            graphics.fillRect((markerX + ((markerX - 120) >> 2)) - 2, outerTopY, 4, 240 - outerTopY);
            graphics.setColor(0xCC0000);
            DirectUtils.getDirectGraphics(graphics).fillTriangle(markerX, innerTopY, markerX, innerBottomY, markerX + ((markerX - 120) >> 2), outerTopY, graphics.getColor() & 0xFFFFFF | 0xFF000000);
            DirectUtils.getDirectGraphics(graphics).fillTriangle(markerX, innerBottomY, markerX + ((markerX - 120) >> 2), outerTopY, markerX + ((markerX - 120) >> 2), outerBottomY, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
        for (int i = firstButton; i < 47; ++i) {
            final int mx = 60 + ((trackScroll + ((i * 171) * 256)) >> 8);
            if (mx > 240) {
                break;
            }
            int mFrame = 75;
            if (iconData[i] == 0) {
                if ((i == 0) && (phaseState >= 3) && blinkOn) {
                    mFrame = 76 + buttonData[i];
                } else {
                    mFrame = 71 + buttonData[i];
                }
            } else if (iconData[i] == 1) {
                mFrame = 76 + buttonData[i];
            }
            drawSprite(mFrame, mx + ((mx - 120) >> 2), 241, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
        drawTimerBar("00:00.00", -1);
        if ((raceState == 5) && (missedDigits > 0)) {
            // missedDigits counts missed digits, each worth 5000 ms.
            drawDialog(replacePlaceholder(labels[94], "" + missedDigits * 5000 / 1000, 1), null, 0, 0xFF0000, 0xFF0000);
        }
    }

    private static void handleBiathlonKey(final int key) {
        final boolean pressedLeft = matchesKey(key, 131076);
        final boolean pressedRight = matchesKey(key, 131078);
        if (inputCursor >= 47) {
            return;
        }
        if (((raceState == 2) || (raceState == 5)) && (pressedLeft || pressedRight) && (iconData[inputCursor] == 0)) {
            hasStarted = true;
            boolean wrongButton = false;
            if ((pressedLeft && (buttonData[inputCursor] == 0)) || (pressedRight && (buttonData[inputCursor] == 1))) {
                int target = 91;
                if (pressAnim == 1) {
                    target = 91 + ((sineTable[((currentTime - pressTime) * 180) / 1000] * 15) >> 14);
                }
                final int barX = 60 + ((trackScroll + ((inputCursor * 171) * 256)) >> 8);
                final int skew = barX - target;
                // The first button is accepted at any position. Later ones must lie within -38 to
                // +12 px of the target x, which follows the same sine bob the drawing uses while
                // pressAnim is 1.
                if ((inputCursor != 0) && ((skew < -38) || (skew > 12))) {
                    wrongButton = true;
                } else {
                    playSound(11, 1);
                    if (raceSpeed == 0) {
                        raceSpeed = 2896;
                    } else {
                        raceSpeed += 544;
                    }
                    if (raceSpeed > 8327) {
                        raceSpeed = 8327;
                    }
                    iconData[inputCursor] = 1;
                }
            } else {
                wrongButton = true;
            }
            if (wrongButton) {
                raceSpeed -= 1448;
                if (raceSpeed < 2896) {
                    raceSpeed = 2896;
                }
                vibrate(70);
                playSound(12, 1);
                iconData[inputCursor] = 2;
                raceSpeed -= 1448;
                if (raceSpeed < 2896) {
                    raceSpeed = 2896;
                }
                pressAnim = 2;
            } else {
                pressAnim = 1;
            }
            pressTime = currentTime;
        }
        if (raceState == 4) {
            int digit = digitIndex(key);
            if ((digit != -1) && (digitTargets[trackPos] == (digit - 1))) {
                playSound(16, 1);
                vibrate(70);
                digitResults[trackPos] = 1;
            } else {
                digitResults[trackPos] = 2;
                angles[trackPos] = (short) (uNextInt() % 360);
                playSound(17, 1);
                ++missedDigits;
            }
            // For prompt entries 0 to 4 this slot holds the time the prompt was answered; drawBiathlon
            // reads it back to animate the result.
            heightTable[trackPos] = currentTime;
            offRoad = true;
            ++trackPos;
            if (trackPos == 5) {
                if (missedDigits == 0) {
                    playSound(18, 1);
                }
                // Each miss moves timerStart back 5000 ms. The dialog in drawBiathlon shows the same
                // penalty in seconds, e.g. 10 for 2 misses.
                timerStart -= missedDigits * 5000;
                raceState = 5;
                // The race resumes at a fixed speed of 3620, and checkpointArmed is cleared so the next
                // checkpoint can arm again.
                raceSpeed = 3620;
                checkpointArmed = false;
                velocity = currentTime;
                resetKeys();
            }
        }
    }

    private static void loadSkiJump() {
        loadSpriteGroup(4);
        buttonData = loadChunk(0, 123, 77, null);
        curveTable = loadIntChunk(0, 200, 52, null);
        iconData = loadChunk(0, 252, 18, null);
        fillTable = loadChunk(0, 270, 18, null);
        barOffsets = new byte[5];
        offsetTable = new int[buttonData.length];
        lateral = 0;
        int sum = 0;

        // offsetTable[i] is the sum of the lengths of the segments before i, each length looked up
        // by segment kind. E.g. kinds {2, 0, 6} with lengths L2 and L0 give 0, L2, L2+L0, and
        // lateral ends as 2, the last kind 6 index. Every kind must be below 52, the length table
        // size.
        for (int i = 0; i < buttonData.length; ++i) {
            if (buttonData[i] == 6) {
                lateral = i;
            }

            offsetTable[i] = sum;
            sum += curveTable[buttonData[i]];
        }
    }

	private static void unloadSkiJump() {
		unloadSpriteGroup(4);
		buttonData = null;
		curveTable = null;
		offsetTable = null;
		iconData = null;
		fillTable = null;
		barOffsets = null;
	}

	private static void resetSkiJump(boolean isStart) {
		if(isStart && (!hasSaved || currentPlayer==0 && difficulty==-1)) {
			difficulty=0;
			playerRecords[currentPlayer].level=0;
			effectAlpha=0;
		}

		gaugeRising=true;
		animStep=0;
		effectIndex=0;
		stepBudget=0;
		animTimer=0;
		trackPos=0;
		jumpPos=1<<13;
		skierDrop=offsetTable[1];
		velocity=1;
		animPhase=0;
		effectTimer=0;
		sway=offsetTable[lateral+1];
		raceState=1;
		offRoad=false;
		isDone =false;
		// This is the same tilt formula as in updateSkiJump, which is used for the first column.
		tiltAngle=curveTable[0]*45;
		tiltSpeed=0;
		tiltAccel=0;
		timeText="00.00m";
		raceState=1;
		raceSpeed=2896;
		timerStart=currentTime;
	}

	private static void updateSkiJump() {
		boolean hasControl=false;
		// Steering and fire only work after 1500 ms in state 6. handleSkiJumpKey and drawSkiJump use
		// the same delay.
		if(raceState==6 && currentTime-loadTimer>1500) hasControl=true;
		if(phaseState==3) {
			phaseState=4;
			hasStarted =true;
			loadTimer=currentTime;
			raceState=2;
			playSound(19, 1);
		}
		if(phaseState !=4) return;
		int liftDelta=0;
		int speedGain=0;
		int steerInput=0;
		// While gaugeRising the gauge rises by 48 per pass. Once it hits 3760 it falls by 96 until
		// it floors at 784 and rises again.
		if(raceState==4) liftDelta=gaugeRising?48:-96;
		if(raceState==5) liftDelta=-16;
		if(raceState>=3 && raceState<6) speedGain=384;
		if(raceState==2) {
			int preTime=currentTime-loadTimer;
			if(preTime>=1000) {
				preTime=1000;
				raceState=3;
			}
			animTimer=preTime*16384/1000;
		}

		if(raceState==9) {
			// Decays linearly from raceSpeed to 0 over 3000 ms.
			animTimer=raceSpeed-(currentTime-loadTimer)*raceSpeed/3000;
			if(animTimer<=0) {
				animTimer=0;
				raceState=10;
				loadTimer=currentTime;
			}
		}

		if(raceState==6 && hasControl) {
			if(isKeyDown(131076) || isKeyDown(131072)) {
				steerInput=-32;
				if(tiltAccel>0) tiltAccel=0;
			} else {
				if(isKeyDown(131078) || isKeyDown(131074)) {
					steerInput=32;
					if(tiltAccel<0) tiltAccel=0;
				} else {
					// With no key held, the push keeps the current direction of tiltAccel. Zero
					// counts as positive.
					steerInput=tiltAccel<0?-32:32;
				}
			}
			if(offRoad) {
				liftDelta=-160;
				tiltSpeed=8192;
				steerInput=128;
			} else {
				liftDelta=-13;
			}
		}
		stepBudget+=frameDelta;
		// advance the simulation in fixed steps of 20 time units
		while(stepBudget>0) {
			// jumpPos holds the column index above bit 13. At animTimer 16384 each pass adds 64,
			// so one column takes 128 passes.
			int speedStep=animTimer>>8;
			jumpPos+=speedStep;
			velocity= (jumpPos>>13);
			if(velocity>=buttonData.length) velocity=buttonData.length-1;
			int columnSlope=curveTable[buttonData[velocity]];
			// Passing the lip column starts the airborne phase. beginFlight sets raceState 6, so
			// this fires once.
			if(velocity==lateral+1 && raceState!=6) {
				if(raceState<5) animStep=784;
				beginFlight();
				liftDelta=-13;
			}

			int drop=speedStep*columnSlope>>13;
			trackPos-=drop;
			sway-=drop;
			animTimer+=speedGain;
			if(animTimer>180000) animTimer=180000;

			animStep+=liftDelta;
			if(raceState<6 && animStep<784) animStep=784;
			if(raceState==4) {
				if(animStep>3760) {
					animStep=3760;
					gaugeRising=false;
				} else {
					if(animStep<784) {
						animStep=784;
						gaugeRising=true;
					}
				}
			}

			if(raceState==6) {
				if(hasControl) {
					tiltAngle+=tiltSpeed;
					tiltSpeed+=tiltAccel;
					tiltAccel+=steerInput;
					tiltAccel=(tiltAccel*980)>>10;
					// tiltAngle is an angle in 13-bit fixed point (>>13 gives degrees). The clamp
					// keeps it between 300 and 390 degrees. The landing window is 316 to 350,
					// which is 333 ± 17 degrees.
					if(tiltAngle>3194880) tiltAngle=3194880;
					else if(tiltAngle<2457600) tiltAngle=2457600;
					if(tiltSpeed>8192) tiltSpeed=8192;
					else if(tiltSpeed<-8192) tiltSpeed=-8192;
					if(tiltAccel>4096) tiltAccel=4096;
					else if(tiltAccel<-4096) tiltAccel=-4096;
					if(!offRoad) {
						if(tiltAngle<2588672 || tiltAngle>2867200) {
							animPhase+=64;
							animStep-=13;
						}
						animStep-=abs(tiltAngle-2727936)>>14;
					} else {
						animStep-=160;
						animPhase+=64;
					}
				}

				skierDrop-=animStep;
				if(velocity>=lateral) {
					int groundLevel=offsetTable[velocity]+((jumpPos%8192)*curveTable[buttonData[velocity]]>>13);
					if(skierDrop>=groundLevel) {
						if(offRoad) {
							playSound(19, 1);
							raceState=8;
							vibrate(70);
						} else {
							playSound(14, 1);
							offRoad=false;
							raceState=7;
							vibrate(300);
						}

						loadTimer=currentTime;
						resetKeys();
					}
				}
			}
			stepBudget-=20;
		}

		// isDone makes the end of the run capture raceSpeed only once.
		if(velocity==buttonData.length-1 && raceState>6 && !isDone) {
			raceState=9;
			isDone =true;
			raceSpeed=animTimer;
			loadTimer=currentTime;
		}

		if(raceState==6) {
			if(!hasControl) tiltAngle=2727936;
			effectTimer=(jumpPos-(lateral<<13))*256>>13;
			timeText=formatDistance(effectTimer);
		} else {
			if(raceState<6) effectIndex=animStep;
			int targetTilt=0;
			if(velocity!=lateral) targetTilt=curveTable[buttonData[velocity]]*45;
			tiltAngle=targetTilt;
			if(velocity<lateral || raceState>6) {
				int nextIndex=velocity+1;
				if(nextIndex>=buttonData.length) nextIndex=buttonData.length-1;
				// The tilt is interpolated toward the next column by the fraction in the low 13
				// bits of jumpPos.
				tiltAngle+=(jumpPos&8191)*(curveTable[buttonData[nextIndex]]-curveTable[buttonData[velocity]])*45>>13;
			}

			skierDrop=offsetTable[velocity]+((jumpPos%8192)*curveTable[buttonData[velocity]]>>13);
		}

		if(raceState==9) {
			animTimer=raceSpeed-(currentTime-loadTimer)*raceSpeed/3000;
			if(animTimer<=0) {
				animTimer=0;
				raceState=10;
				loadTimer=currentTime-3000;
			}
		}

		if(raceState==10 && currentTime-loadTimer>=1000) {
			stopAllSounds();
			playSound(5, 1);
			int score=effectTimer*320/25600;
			cameraTilt=20-animPhase/3000-(12000-effectTimer)/1000;
			if(cameraTilt>20) cameraTilt=20;
			if(!offRoad) cameraTilt-=8+uNextInt()%6;
			if(cameraTilt<0) cameraTilt=0;
			score=score+cameraTilt*5>>1;
			boolean unanimous=false;
			if(cameraTilt==20 || uNextInt()%1000<=100) unanimous=true;
			// the five marks differ by this spread and are then shuffled
			int spread=1-(unanimous?1:0);
			barOffsets[0]=(byte)(cameraTilt+spread);
			barOffsets[1]=(byte)(cameraTilt-spread);
			barOffsets[2]=(byte)cameraTilt;
			barOffsets[3]=(byte)(cameraTilt+spread);
			barOffsets[4]=(byte)(cameraTilt-spread);
			for(int i=0; i<5; i++) {
				int j=uNextInt()%5;
				byte temp=barOffsets[i];
				barOffsets[i]=barOffsets[j];
				barOffsets[j]=temp;
			}

			if(effectTimer>effectAlpha) effectAlpha=effectTimer;
			playerRecords[currentPlayer].level+=score;
			String[] params={"" + playerRecords[currentPlayer].level,formatDistance(effectAlpha)};
			resultText=replaceAllPlaceholders(labels[52], params);
			if(difficulty==1) setPlayerResult(playerRecords[currentPlayer].level, playerRecords[currentPlayer].level, effectAlpha, resultText);
			difficulty++;
			if(gameMode==1) writeRecord("pwgcontinue", encodeGameState());
			loadTimer=currentTime;
			raceState=11;
		}
	}

	private static void beginFlight() {
		skierDrop=offsetTable[velocity]+((jumpPos%8192)*curveTable[buttonData[velocity]]>>13);
		effectIndex=animStep;
		raceState=6;
		loadTimer=currentTime;
		tiltAngle=2727936;
		tiltSpeed=0;
		tiltAccel=(uNextInt()%1000>500)?32:-32;
		playSound(20, 1);
		vibrate(70);
	}

	private static void drawSkiJump() {
		int elapsed = currentTime - loadTimer;
		int[] layerStartY={184,200,216,246};
		int[] layerEndY={80,80,80,80};
		int[] tileFrameOffset = new int[13];
		tileFrameOffset[3]=1;
		tileFrameOffset[4]=1;
		tileFrameOffset[5]=1;
		tileFrameOffset[6]=1;
		tileFrameOffset[10]=1;
		tileFrameOffset[11]=1;
		tileFrameOffset[12]=1;
		int offY=0;
		if(raceState==9) offY=(currentTime-loadTimer)*80/3000;
		if(raceState>=10) offY=80;
		int totalDrop=offsetTable[offsetTable.length-1];
		// The horizon moves from layerStartY to layerEndY as skierDrop goes from 0 to totalDrop;
		// halfway gives 184 - 52 = 132. totalDrop must be nonzero.
		int horizonLineY = offY+layerStartY[0] + (skierDrop*(layerEndY[0]-layerStartY[0]))/totalDrop;
		int skyHeight=480;
		drawGradientBar(0, horizonLineY-skyHeight, 120*2, skyHeight, 0x0172CA, 0x5DB8FF, 32);
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, horizonLineY, 240, 320-horizonLineY);
		int scrollX=-jumpPos*4>>13;
		int ringY=(horizonLineY>>1)-120;
		drawSprite(32, 240+scrollX+240, ringY, Graphics.VCENTER | Graphics.HCENTER, 0);
		for(int x=scrollX%130-130; x<240; x+=130) drawSprite(0, x, horizonLineY, Graphics.BOTTOM | Graphics.LEFT, 0);
		for(int k=0; k<3; k++) {
			int layerWidth=getSpriteWidth(38+k)<<1;
			int layerScroll=-(8+k*4)*jumpPos>>13;
			for(int x=layerScroll%layerWidth-layerWidth; x<240+(layerWidth>>1); x+=layerWidth) drawSprite(38+k, x, offY+layerStartY[k+1]+(skierDrop*(layerEndY[k+1]-layerStartY[k+1]))/totalDrop, Graphics.TOP | Graphics.HCENTER, 0);
		}

		// track columns are 48 pixels wide
		int pixelScroll=-(jumpPos-8192)*48>>13;
		// jumpPos 3*8192 gives pixelScroll -96, segIdx 2 and x 0. Java's % keeps the sign, so x
		// stays within -47..0.
		int segIdx=pixelScroll/-48;
		int x=pixelScroll%48;
		if(segIdx>=buttonData.length) segIdx=buttonData.length-1;
		int nextIdx=segIdx+1;
		if(nextIdx>=buttonData.length) nextIdx=buttonData.length-1;
		int y=160+offY-((curveTable[buttonData[segIdx]]*48)>>13)+(curveTable[buttonData[nextIdx]]*x>>13);
		int airHeight=0;
		if(raceState==6) {
			airHeight=(offsetTable[velocity]+(((jumpPos%8192))*curveTable[buttonData[velocity]]>>13)-skierDrop)>>15;
			y+=airHeight;
		}

		int flagX=(((buttonData.length<<13)-jumpPos)*48>>13);
		if(flagX<0) flagX%=16*8;
		int towerBaseY;
		boolean flagsDrawn=false;
		if((towerBaseY=(sway+16384+4096)*48>>13)>320) towerBaseY=320;
		while(x<240 && y<320) {
			byte tile = buttonData[segIdx];
			int segDrop=((curveTable[tile]*48)>>13);
			if(segIdx>lateral && segIdx<buttonData.length-1 && (segIdx&1)==0) drawSprite(40, x+12*2+1, y+getSpriteHeight(tile+39*2), Graphics.BOTTOM | Graphics.HCENTER, 0);
			if(segIdx<lateral) {
				int columnBottomY=y+segDrop;
				if((segIdx&1)==0) {
					graphics.setColor(0x475263);
					graphics.fillRect(x, columnBottomY, 12*4, towerBaseY-columnBottomY);
				}

				if(towerBaseY<320) {
					graphics.setColor(0xFFFFFF);
					graphics.fillRect(x, towerBaseY, 12*4, 320-towerBaseY);
				}
			} else if(segIdx>=lateral && segIdx<buttonData.length) {
				graphics.setColor(0xFFFFFF);
				int fillY=y+getSpriteHeight(78+tile);
				graphics.fillRect(x, fillY, 12*4, 320-fillY);
			}
			drawSprite(78+tile, x, y, Graphics.TOP | Graphics.LEFT, 0);
			if(segIdx==0) drawSprite(107, x, y, Graphics.TOP | Graphics.LEFT, 0);
			if(segIdx>lateral+10 && tile>=5*2-1 && tile<=6*2-1) {
				drawSprite(101+(tile-9)*2, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
				drawSprite(100+(tile-9)*2, x-(16*3), y+48+24, Graphics.BOTTOM | Graphics.HCENTER, 0);
			}

			if(segIdx>=buttonData.length-1 && !flagsDrawn) {
				for(; flagX<240; flagX+=16*8) {
					drawSprite(2, flagX, y, Graphics.BOTTOM | Graphics.LEFT, 0);
					int flagSprite=(raceState>6 && offRoad && effectTimer>80000)?4:3;
					drawSprite(flagSprite, flagX, y-24, Graphics.BOTTOM | Graphics.LEFT, 0);
					drawSprite(flagSprite, flagX+(16*8), y-24, Graphics.BOTTOM | Graphics.RIGHT, 0);
				}

				flagsDrawn=true;
			}

			x += 48;
			y += segDrop;
			segIdx++;
			if(segIdx==buttonData.length) segIdx=buttonData.length-1;
		}

		int skierFrame=91;
		int transform=0;
		if(raceState<5||raceState>6) skierFrame=skierFrame+tileFrameOffset[buttonData[velocity]];
		if(raceState==5) skierFrame=94;
		if(raceState==6) {
			if(offRoad) skierFrame=99;
			else if(tiltAngle>2867200) skierFrame=95;
			else if(tiltAngle<2588672) skierFrame=93;
			else skierFrame=94;
		}

		if(raceState==7) {
			skierFrame=97;
			transform=(frameCount>>2)&3;
			if(transform==1) transform=M_ROTATE90;
			else if(transform==2) transform=M_ROTATE180;
			else if(transform==3) transform=M_ROTATE270;
		}

		if(raceState==8) skierFrame=buttonData[velocity]>=10?96:98;
		if(raceState>=9) skierFrame=97-(offRoad?1:0);
		int skierX,skierY;
		if(raceState==1) {
			skierX=0;
			skierY=112;
		} else if(raceState==2) {
			skierX=(currentTime-loadTimer)*48/1000;
			skierY=112+((skierX*curveTable[0])>>13);
		} else {
			skierX=12*4+(airHeight<<1);
			skierY=160+offY-airHeight;
		}

		if(raceState!=6) skierY+=velocity<=lateral?3*6:3*12;
		int pairIndex=(skierFrame-91)<<1;
		int frameOffsetX=iconData[pairIndex];
		int frameOffsetY=iconData[pairIndex+1];
		if(velocity>lateral+1 && raceState>=6) drawSprite(106, skierX-(airHeight<<1), offY+160+(airHeight<<1)+36, Graphics.BOTTOM | Graphics.RIGHT, 0);
		int skiAngle=tiltAngle>>13;
		int skiSpread=0;
		if(raceState==6 && !offRoad) skiSpread=abs((tiltAngle-2727936)>>14);
		skiAngle=skiAngle-skiSpread;
		int nearX=skierX+fillTable[pairIndex]+((sineTable[(skiAngle+180+90)%360]*34)>>14);
		int nearY=skierY+fillTable[pairIndex+1]+((sineTable[(skiAngle+180)%360]*34)>>14);
		int farX=skierX+fillTable[pairIndex]+((sineTable[(skiAngle+90)%360]*48)>>14);
		int farY=skierY+fillTable[pairIndex+1]+((sineTable[skiAngle%360]*48)>>14);
		graphics.setColor(0);
		if(skierFrame!=97) {
			drawThickLine(nearX, nearY, farX, farY);
			drawThickLine(nearX, nearY+1, farX, farY+1);
		}

		drawSprite(skierFrame, skierX+frameOffsetX, skierY+frameOffsetY, Graphics.BOTTOM | Graphics.LEFT, transform);
		skiAngle=skiAngle+skiSpread;
		if(skierFrame!=97) {
			nearX=skierX+((sineTable[(skiAngle+180+90)%360]*34)>>14);
			nearY=skierY+((sineTable[(skiAngle+180)%360]*34)>>14);
			farX=skierX+((sineTable[(skiAngle+90)%360]*48)>>14);
			farY=skierY+((sineTable[skiAngle%360]*48)>>14);
			drawThickLine(nearX, nearY, farX, farY);
			drawThickLine(nearX, nearY+1, farX, farY+1);
		}

		if(raceState==7) {
			spawnParticles(3-1, skierX, skierY, -(uNextInt()%40000), -(uNextInt()%40000));
			drawParticles();
		}

		drawLensFlare(240+scrollX+240, ringY);
		if(raceState==6 && elapsed>1500 && elapsed<3000) {
			drawSprite(116, skierX+frameOffsetX-12, skierY+frameOffsetY, Graphics.BOTTOM | Graphics.RIGHT, 0);
			drawSprite(117, skierX+frameOffsetX+52+12, skierY+frameOffsetY, Graphics.BOTTOM | Graphics.LEFT, 0);
		}

		if(raceState>=3 && raceState<6 && buttonData[velocity]>=3 ||raceState==6 && elapsed<1500) {
			if(raceState!=6) drawSprite(115, raceState==3?72:190, 122, Graphics.BOTTOM | Graphics.LEFT, 0);
			drawSprite(113, 93, 122, Graphics.BOTTOM | Graphics.LEFT, 0);
			drawClippedSprite(114, 93, 122, Graphics.BOTTOM | Graphics.LEFT, ((effectIndex-784)*95)/2976, (8*3)+5, 0, 0);
		}

		if(raceState==6 && !offRoad && (tiltAngle<=2588672 || tiltAngle>=2867200)) {
			graphics.setColor(0xCC0000);
			graphics.fillRect(0, 0, 240, 7);
			graphics.fillRect(0, 320-7, 240, 7);
			graphics.fillRect(0, 7, 7, 320-14);
			graphics.fillRect(240-7, 7, 7, 320-14);
		}

		if(raceState>=6) {
			drawTimerBar("000.00m", -1);
			if(raceState==6 && !offRoad) {
				if(animStep<0) {
					int clearance=offsetTable[velocity]+((jumpPos%8192)*curveTable[buttonData[velocity]]>>13)-skierDrop;
					if(clearance<359939 && tiltAngle>2588672 && tiltAngle<2867200) drawSprite(115, skierX, skierY+3*3, Graphics.TOP | Graphics.LEFT, 0);
				}
			}
		}

		if(raceState==11) {
			int shownMarks=(currentTime-loadTimer)/500;
			if(shownMarks>5 || phaseState==10 || phaseState==11) {
				shownMarks=5;
				if(phaseState!=11 && phaseState!=10) showResultDialog();
			}

			int markWidth=4*10+measureSpriteText("00.0");
			int boxX=240-3-markWidth;
			int boxY=32;
			for(int i=0; i<shownMarks; i++) {
				String markText="";
				if(barOffsets[i]<10) markText+='*';
				markText+=barOffsets[i];
				markText+=".0";
				graphics.setColor(0);
				graphics.fillRect(boxX, boxY, markWidth, 5*4);
				drawSprite(108+i, boxX+1, boxY+1, Graphics.TOP | Graphics.LEFT, 0);
				drawSpriteText(markText, boxX+28+6, boxY+1+3*3, Graphics.VCENTER | Graphics.LEFT);
				boxY+=5*2+17;
			}

			return;
		}
	}

	private static void handleSkiJumpKey(int key) {
		boolean firePressed=matchesKey(key,131083);
		if(raceState==3 && buttonData[velocity]>=3 && firePressed) {
			raceState=4;
			animStep=784;
			return;
		}

		if(raceState==4 && firePressed) {
			raceState=5;
			loadTimer=currentTime;
			resetKeys();
			return;
		}

		if(raceState==6 && currentTime-loadTimer>1500 && firePressed) {
			if(tiltAngle>=2588672 && tiltAngle<=2867200) {
				offRoad=true;
				tiltSpeed=16384;
			} else {
				playSound(12, 1);
			}

			resetKeys();
			return;
		}

		if(raceState>6 && currentTime-loadTimer>500 && raceState<=10) {
			jumpPos=(buttonData.length+5)<<13;
			skierDrop=offsetTable[buttonData.length-1];
			animTimer=0;
			raceState=10;
			loadTimer=currentTime;
			resetKeys();
			return;
		}

		if(raceState==11) {
			showResultDialog();
			resetKeys();
		}
	}

	private static String formatDistance(int cm) {
		if(cm<=0) return "00.00m";
		else {
			StringBuffer sb=new StringBuffer();
			sb.append(cm/100);
			sb.append(".");
			int cents=cm%100;
			if(cents<10) sb.append("0");
			sb.append(cents);
			sb.append(labels[50]);
			return sb.toString();
		}
	}

	private static void loadTrack() {
		buttonData = loadChunk(0, 288, 128, null);
		curveTable = new int[16*16];
		offsetTable = new int[16*16];
		heightTable = new int[16*16];
		if(options[8]==0) {
			options[8]=20;
			options[9]=60;
			options[10]=35;
			options[11]=55;
		}

		int prevSlope=0;
		int curSlope=0;
		int slopeSum=0;
		byte prevDrop=0;
		byte curDrop=0;
		int dropSum=0;
		int sign=1;
		int prevSign=1;
		// each profile entry is a (slope, drop) pair, interpolated over four columns
		for(int i=0; i<16*16; i++) {
			int entry=i/4;
			int phase=i%4;
			int weight=4-phase;
			if(i%(4*8)==0) {
				sign=((uNextInt()%2)*2)-1;
			}

			if(phase==0) {
				int prevEntry=entry-1;
				if(prevEntry<0) prevEntry=0;
				prevSlope=buttonData[prevEntry*2]*prevSign;
				curSlope=buttonData[entry*2]*sign;
				prevDrop=buttonData[prevEntry*2+1];
				curDrop=buttonData[entry*2+1];
			}

			int slope=prevSlope*weight+curSlope*phase;
			slopeSum+=slope;
			dropSum+=prevDrop*weight+curDrop*phase;
			curveTable[i]=slopeSum>>1;
			offsetTable[i]=dropSum>>2;
			heightTable[i]=slope;
			prevSign=sign;
		}

		buttonData=null;
		loadSpriteGroup(5);
		loadSpriteGroup(7);
		timerStart=currentTime;
	}

	private static void releaseTrack() {
		unloadSpriteGroup(5);
		unloadSpriteGroup(7);
		curveTable=null;
		offsetTable=null;
		heightTable=null;
   }


   private static void resetBobsleigh() {
      timeText = "00:00.00";
      animTimer = 0;
      animIndex = 0;
      lateral = 0;
      velocity = 0;
      animDelay = 0;
      animStep = 0;
      curveX = 0;
      curveY = 0;
      cameraTilt = 30;
      cameraHeight = 2000;
      cameraHeight = 32 + (cameraHeight * cameraHeight >> 16);
      cameraOffsetX = -cameraTilt * 240 >> 8;
      cameraOffsetY = -cameraHeight * 320 * 3 >> 9;
      animPhase = 0;
      effectTimer = 0;
      effectIndex = 0;
      effectAlpha = 0;
      overlayText = null;
      overlaySubText = null;
      lapState = 0;
      lastBeepTime = 0;
   }

   private static void updateBobsleigh() {
      // Intro camera sweep before the race starts
      if (phaseState == 3) {
         if (currentTime - loadTimer > 2000) {
            phaseState = 4;
            timerStart = currentTime;
         } else {
            cameraTilt = currentTime - loadTimer - 2000;
            cameraTilt = cameraTilt * cameraTilt >> 17;
            cameraHeight = 2000 - (currentTime - loadTimer);
            cameraHeight = 32 + (cameraHeight * cameraHeight >> 16);
            cameraOffsetX = -cameraTilt * 240 >> 8;
            cameraOffsetY = -cameraHeight * 320 * 3 >> 9;
         }
      }

      if (phaseState == 4) {
         updateElapsedTime();
         if (elapsedTime >= 1000) {
            hasStarted = true;
         }

         updatePhysics();
         int trackPos = animTimer - 7168 - 512;
         int seg = trackPos / 1024;
         int prevSeg = seg - 1;
         if (seg < 0) {
            seg = 0;
         }

         if (prevSeg < 0) {
            prevSeg = 0;
         }

         if (seg >= 256) {
            seg = 255;
         }

         if (prevSeg >= 256) {
            prevSeg = 255;
         }

         // Interpolate between the previous and current track segment
         int frac = trackPos % 1024;
         int invFrac = 1024 - frac;
         curveX = curveTable[prevSeg] * invFrac + curveTable[seg] * frac >> 10;
         curveY = offsetTable[prevSeg] * invFrac + offsetTable[seg] * frac >> 10;
         seg += 5;
         prevSeg += 5;
         if (seg >= 256) {
            seg = 255;
         }

         if (prevSeg >= 256) {
            prevSeg = 255;
         }

         int slope = heightTable[prevSeg] * invFrac + heightTable[seg] * frac;
         animDelay = -(slope * (animIndex >> 7) >> 18);
         if (velocity > 900 || velocity < -900) {
            if (!isClamped) {
               vibrate(300);
               playSound(14, 1);
               lastBeepTime = gameTicks + 1000;
            }

            isClamped = true;
            if (velocity < 0) {
               velocity = -900;
            } else {
               velocity = 900;
            }

            int driftX = velocity * (uNextInt() % 4000);
            int driftY = uNextInt() % 40000 - 30000;
            // sledScreenX and sledScreenY come from the previous drawBobsleigh call.
            spawnParticles(10, sledScreenX, sledScreenY, driftX, driftY);
         } else {
            isClamped = false;
            int diff;
            if (abs(diff = animDelay - velocity) > 256 && gameTicks - lastBeepTime > 1000) {
               lastBeepTime = gameTicks;
               playSound(15, 1);
            }

            int offX = -diff * (uNextInt() % 400);
            int offY = animIndex * (uNextInt() % 400) >> 9;
            spawnParticles(frameDelta * abs(diff) >> 13, sledScreenX + (offX >> 11), sledScreenY + (offY >> 11), offX, offY);
         }

         int velocitySign = 1;
         if (velocity < 0) {
            velocitySign = -1;
         }

         animPhase = 1024 - abs(velocity);
         if (animPhase < 0) {
            animPhase = 0;
         }

         animPhase = 1048576 - animPhase * animPhase >> 14;
         animPhase *= velocitySign;
         effectTimer = velocity >> 4;
         effectTimer = effectTimer * effectTimer * 3 >> 6;
         int delaySign = 1;
         if (animDelay < 0) {
            delaySign = -1;
         }

         effectIndex = 1024 - abs(animDelay);
         if (effectIndex < 0) {
            effectIndex = 0;
         }

         effectIndex = 1048576 - effectIndex * effectIndex >> 14;
         effectIndex *= delaySign;
         effectAlpha = animDelay >> 4;
         effectAlpha = effectAlpha * effectAlpha * 3 >> 6;
         int bias;
         if ((bias = 32 - (animIndex >> 10)) < 0) {
            bias = 0;
         }

         // This halves the difference each frame. The offsets below are a 1/8 low-pass toward
         // -(value*240>>8), the same target used in resetBobsleigh.
         cameraTilt = cameraTilt - ((animPhase >> 1) - (slope >> 12)) >> 1;
         cameraHeight = cameraHeight + ((effectTimer >> 1) + bias) >> 1;
         cameraOffsetX = cameraOffsetX * 7 - (cameraTilt * 240 >> 8) >> 3;
         cameraOffsetY = cameraOffsetY * 7 - (cameraHeight * 320 >> 8) >> 3;
         if (trackPos > 198656) {
            int remaining;
            if ((remaining = 65000 - elapsedTime) <= 0) {
               bonusTime = 0;
            } else {
               bonusTime = remaining / 50;
            }

            resultText = timeText;
            setPlayerResult(-elapsedTime, bonusTime, 0, elapsedTime < 60000 ? timeText.substring(3, timeText.length()) : timeText);
            stopAllSounds();
            playSound(5, 1);
            showResultDialog();
         } else {
            // Every 64 segments forms one checkpoint window, the same period as the banners that
            // drawBobsleigh draws at row%64 == 0. Only laps 1 and 2 report a split.
            if (seg % 64 >= 7 && seg % 64 <= 12 && overlayText == null) {
               int lap;
               if ((lap = seg >> 6) > 0 && lap < 3) {
                  playSound(13, 1);
                  lapState = 1;
                  overlayText = replacePlaceholder(labels[96], "" + lap, 1);
                  overlaySubText = "" + timeText;
                  int savedElapsed = elapsedTime;
                  int splitDiff;
                  // Compare against the stored checkpoint time and keep the better one
                  if ((splitDiff = options[8 + (lap - 1 << 1)] * 1000 + options[8 + ((lap - 1 << 1) + 1)] * 10 - savedElapsed) > 0) {
                     byte splitSeconds = (byte)(savedElapsed / 1000);
                     byte splitHundredths = (byte)(savedElapsed / 10 % 100);
                     options[8 + (lap - 1) * 2] = splitSeconds;
                     options[8 + ((lap - 1) * 2 + 1)] = splitHundredths;
                     splitDiffText = "- ";
                  } else {
                     splitDiff = -splitDiff;
                     splitDiffText = "+ ";
                  }

                  byte diffSeconds = (byte)(splitDiff / 1000);
                  byte diffHundredths = (byte)(splitDiff / 10 % 100);
                  if (diffSeconds < 10) {
                     splitDiffText = splitDiffText + '0';
                  }

                  splitDiffText = splitDiffText + diffSeconds + ':';
                  if (diffHundredths < 10) {
                     splitDiffText = splitDiffText + '0';
                  }

                  splitDiffText = splitDiffText + diffHundredths;
                  playSound(13, 1);
               }
            } else if (lapState == 1 && seg % 64 > 12 && seg % 64 <= 17) {
               if (gameMode == 1 && playerCount > 1) {
                  lapState = 3;
                  overlayText = null;
                  overlaySubText = null;
               } else {
                  overlayText = splitDiffText;
                  overlaySubText = null;
                  lapState = 2;
               }
            } else if (lapState == 2 && seg % 64 > 15) {
               lapState = 3;
               overlayText = null;
               overlaySubText = null;
            }
         }
      }
   }

   private static void updatePhysics() {
      animStep += frameDelta;
      int input = 0;
      if (isKeyDown(131076)) {
         input -= 20;
      }

      if (isKeyDown(131078)) {
         input += 20;
      }

      // Fixed-step integration, one step per 20 time units
      while (animStep > 0) {
         int accel = (animDelay * 12 >> 3) - velocity;
         lateral += input + (accel >> 4);
         lateral = lateral * 990 >> 10;
         velocity += lateral >> 4;
         int diff;
         int sq;
         int damp = 4080 - ((sq = (diff = animDelay - velocity) * diff >> 12) + (sq * sq >> 12));
         if (isClamped) {
            damp = damp * 7 >> 3;
         }

         if (damp < 128) {
            damp = 128;
         }

         animIndex += 400;
         animIndex = animIndex * damp >> 12;
         animTimer += animIndex >> 10;
         animStep -= 20;
      }
   }

   private static void drawBobsleigh() {
      int[] spriteIds = new int[]{38, 149, 39, 150, 40};
      int depth = 10000 + -(animTimer % 1024) + 1024;
      int row = animTimer / 1024;
      int strip = 0;
      int prevLeftY = 160 + cameraOffsetY;
      int prevRightY = 160 + cameraOffsetY;
      int prevMidY = 160 + cameraOffsetY;
      int prevLeftX = 120 + cameraOffsetX;
      int prevRightX = 120 + cameraOffsetX;
      int prevMidX = 0;
      int prevDepthScale = 0;
      int[] colors = new int[]{0xEDF3F6, 0xD7E7EE, 0xBCD8E4, 0xA5CED3, 0xF4F9F9, 0xF0F8F8, 0xE4F6F6, 0xD7F5F5, 0xD5DBDE, 0x9BABB2, 0x809CA8, 0x6992A2, 0xD8DBDB, 0xB4BCBC, 0xAFB9B9, 0x9BB9B9};
      int horizonLine = 100 + (cameraHeight * 320 >> 12) + cameraOffsetY;
      row += 50;
      int z = depth + 51200;
      int camX = (-cameraTilt * 240 >> 9) + (curveX * 240 >> 9) - (cameraOffsetX << 2);

      // Draw road strips from far to near
      do {
         z -= 1024;
         int depthScale = 0;
         int parity = (row + 100) % 2;
         int idx = row;
         if (row < 0) {
            idx = 0;
         }

         if (idx >= 256) {
            idx = 255;
         }

         int dx = curveTable[idx] - curveX;
         int dy = offsetTable[idx] - curveY;
         int shade;
         if ((shade = (10000 - z + 256 >> 4) * 24 >> 12) < 0) {
            shade = 0;
         }

         if (shade >= 4) {
            shade = 3;
         }

         int slopeL = heightTable[idx] * 320 >> 10;
         int slopeR = -(heightTable[idx] * 320 >> 10);
         if (slopeL < 0) {
            slopeL = 0;
         }

         if (slopeR < 0) {
            slopeR = 0;
         }

         int leftY;
         int rightY;
         int midY;
         int leftX;
         int rightX;
         int midX;
         if (z > 100) {
            // Perspective projection of the strip edges
            depthScale = 31489974 / z * 145 >> 3;
            leftY = 160 + cameraOffsetY + (depthScale * (dy + cameraHeight - slopeL) >> 19);
            rightY = 160 + cameraOffsetY + (depthScale * (dy + cameraHeight - slopeR) >> 19);
            midY = 160 + cameraOffsetY + (depthScale * (dy + cameraHeight + 110) >> 19);
            leftX = 120 + cameraOffsetX + (depthScale * (dx + cameraTilt - 100) >> 19);
            rightX = 120 + cameraOffsetX + (depthScale * (dx + cameraTilt + 100) >> 19);
            midX = 120 + cameraOffsetX + (depthScale * (dx + cameraTilt) >> 19);
         } else {
            midY = rightY = leftY = 320;
            leftX = 0;
            rightX = 240;
            midX = 120;
         }

         int colorIdx = 4 * parity + shade;
         int lightColor = colors[colorIdx + 8];
         int darkColor = colors[colorIdx];
         if (strip == 0) {
            drawGradientBar(0, 0, 240, horizonLine, 0x0172CA, 0x5DB8FF, 32);
            graphics.setColor(0xFFFFFF);
            int fillBottom = leftY;
            if (rightY > leftY) {
               fillBottom = rightY;
            }

            if (fillBottom > 0) {
               graphics.fillRect(0, horizonLine, 240, fillBottom - horizonLine);
            }

            graphics.fillRect(leftX, fillBottom, rightX - leftX, midY - fillBottom);
            for(int upperLayerX = -((camX + 6553600 >> 3) % 130); upperLayerX < 240; upperLayerX += 130) {
               drawSprite(0, upperLayerX, horizonLine, Graphics.BOTTOM | Graphics.LEFT, 0);
            }

            for(int lowerLayerX = -((camX * 10 + 6553600 >> 6) % 90); lowerLayerX < 240; lowerLayerX += 90) {
               drawSprite(1, lowerLayerX, horizonLine, Graphics.TOP | Graphics.LEFT, 0);
            }

            // This must use the same position as the drawLensFlare call after the loop.
            drawSprite(32, -27 - (camX >> 3), horizonLine - 80, Graphics.VCENTER | Graphics.HCENTER, 0);
         } else {
            if (row % 64 == 0) {
               int edgeTop = 160 + cameraOffsetY + (depthScale * (dy + cameraHeight - slopeL - 150) >> 19);
               int edgeBot;
               int edgeH = (edgeBot = 160 + cameraOffsetY + (depthScale * (dy + cameraHeight - slopeL - 90) >> 19)) - edgeTop;
               int baseColor = 0;
               int blendAmt;
               if ((blendAmt = z >> 5) > 220) {
                  blendAmt = 220;
               }

               if (blendAmt < 0) {
                  blendAmt = 0;
               }

               if (row < 136) {
                  baseColor = 255;
               }

               int fogColor = blendColor(baseColor, 0xFFFFFF, blendAmt);
               graphics.setColor(fogColor);
               graphics.fillRect(leftX, edgeTop, rightX - leftX, edgeH);
               if (row >= 136) {
                  int margin;
                  if ((margin = edgeH >> 5) < 1) {
                     margin = 1;
                  }

                  int startX = leftX + margin;
                  int endX = rightX - margin;
                  int[] ys = new int[]{edgeTop + margin, edgeTop + (edgeH >> 1), edgeBot - margin};
                  int runX = startX;
                  graphics.setColor(0xFFFFFF);

                  // Checkered banner
                  for(int k = 0; k < 8; ++k) {
                     int nextX = (k + 1) * endX + (7 - k) * startX >> 3;
                     int band = k % 2;
                     graphics.fillRect(runX, ys[band], nextX - runX, ys[band + 1] - ys[band]);
                     runX = nextX;
                  }
               } else {
                  fogColor = blendColor(153, 0xFFFFFF, blendAmt);
               }

               graphics.setColor(fogColor);
               int poleW;
               if ((poleW = edgeH >> 3) < 1) {
                  poleW = 1;
               }

               graphics.fillRect(leftX - poleW, edgeTop, poleW, leftY - edgeTop);
               graphics.fillRect(rightX, edgeTop, poleW, rightY - edgeTop);
            }

            if (z > 1500) {
               int topA = 160 + cameraOffsetY + (prevDepthScale * (dy + cameraHeight - slopeL - 120) >> 19);
               int topB = 160 + cameraOffsetY + (prevDepthScale * (dy + cameraHeight - slopeR - 120) >> 19);
               int gapA = prevLeftY - topA;
               int gapB = prevRightY - topB;
               int spriteA = 4;
               int spriteB = 4;

               for(int k = 3; k >= 0; --k) {
                  int spriteH;
                  if ((spriteH = getSpriteHeight(spriteIds[k])) > gapA) {
                     spriteA = k;
                  }

                  if (spriteH > gapB) {
                     spriteB = k;
                  }
               }

               int leftSeed;
               // This is derived from table values and the row, so each row keeps the same offset
               // every frame. leftDist ranges 300..900 and rightDist ranges 300..1812.
               int leftDist = (leftSeed = abs(curveTable[idx] * idx + idx) % 7) * leftSeed * 10 + leftSeed * 40 + 300;
               int rightSeed;
               int rightDist = (rightSeed = abs(offsetTable[idx] * idx + idx) % 13) * rightSeed * 8 + rightSeed * 30 + 300;
               int spriteXA = 120 + cameraOffsetX + (depthScale * (dx + cameraTilt - leftDist) >> 19);
               int spriteXB = 120 + cameraOffsetX + (depthScale * (dx + cameraTilt + rightDist) >> 19);
               setClip(0, 0, 240, leftY);
               drawSprite(spriteIds[spriteA], spriteXA, topA, Graphics.TOP | Graphics.HCENTER, 0);
               setClip(0, 0, 240, rightY);
               drawSprite(spriteIds[spriteB], spriteXB, topB, Graphics.TOP | Graphics.HCENTER, 0);
               setClip(0, 0, 240, 320);
            }

            graphics.setColor(lightColor);
            int clipL = leftX;
            if (leftX < 0) {
               clipL = 0;
            }

            int spanL;
            if ((spanL = prevLeftX - clipL) > 0) {
               graphics.fillRect(clipL, prevLeftY, spanL, prevMidY - prevLeftY);
            }

            graphics.setColor(darkColor);
            int clipTop = prevLeftY;
            if (prevLeftY < 0) {
               clipTop = 0;
            }

            int runH = leftY - clipTop;
            if (prevLeftX < leftX) {
               clipL = prevLeftX;
            }

            if (runH > 0 && clipL > 0) {
               graphics.fillRect(0, clipTop, clipL, runH);
            }

            int clipR = prevRightX;
            if (prevRightX > 239) {
               clipR = 239;
            }

            int spanR;
            if ((spanR = rightX - clipR) > 0) {
               graphics.fillRect(clipR, prevRightY, spanR, prevMidY - prevRightY);
            }

            int farX = rightX;
            if (prevRightX > rightX) {
               farX = prevRightX;
            }

            int w = 240 - farX;
            int clipTopR = prevRightY;
            if (prevRightY < 0) {
               clipTopR = 0;
            }

            int runHR;
            if ((runHR = rightY - clipTopR) > 0 && w > 0) {
               graphics.fillRect(farX, clipTopR, w, runHR);
            }

            int spanMid;
            if ((spanMid = midY - prevMidY) > 0) {
               graphics.setColor(lightColor);
               graphics.fillRect(leftX, prevMidY, prevMidX - leftX, spanMid);
               graphics.setColor(darkColor);
               graphics.fillRect(prevMidX, prevMidY, rightX - prevMidX, spanMid);
               int xA = prevMidX;
               int xB = prevMidX;
               int xC = midX;
               int yTop = prevMidY;
               int yBot = midY;
               if (xB != xC && strip > 2 && prevMidX != 0 && z > 200) {
                  graphics.setColor(lightColor);
                  if (xC < xB) {
                     graphics.setColor(darkColor);
                  }

                  DirectUtils.getDirectGraphics(graphics).fillTriangle(xA, yBot, xC, yBot, xA, yTop, graphics.getColor() & 0xFFFFFF | 0xFF000000);
               }
            }

            setClip(prevLeftX, prevLeftY, prevMidX - prevLeftX, prevMidY - prevLeftY);
            drawSprite(123 + colorIdx + 8, prevLeftX, prevMidY, Graphics.BOTTOM | Graphics.LEFT, 0);
            setClip(prevMidX, prevRightY, prevRightX - prevMidX, prevMidY - prevRightY);
            drawSprite(123 + colorIdx, prevRightX, prevMidY, Graphics.BOTTOM | Graphics.RIGHT, 0);
            setClip(0, 0, 240, 320);
            if (z > 10 && depthScale != 0) {
               graphics.setColor(darkColor);
               if (leftY < prevLeftY) {
                  graphics.setColor(lightColor);
               }

               if (prevLeftX < leftX) {
                  DirectUtils.getDirectGraphics(graphics).fillTriangle(prevLeftX, leftY, leftX, leftY, prevLeftX, prevLeftY, graphics.getColor() & 0xFFFFFF | 0xFF000000);
               } else {
                  DirectUtils.getDirectGraphics(graphics).fillTriangle(leftX, prevLeftY, prevLeftX, prevLeftY, leftX, leftY, graphics.getColor() & 0xFFFFFF | 0xFF000000);
               }

               graphics.setColor(darkColor);
               if (rightY < prevRightY) {
                  graphics.setColor(darkColor);
                  DirectUtils.getDirectGraphics(graphics).fillTriangle(rightX, prevRightY, prevRightX, prevRightY, rightX, rightY, graphics.getColor() & 0xFFFFFF | 0xFF000000);
               } else if (prevRightX > rightX) {
                  DirectUtils.getDirectGraphics(graphics).fillTriangle(prevRightX, rightY, rightX, rightY, prevRightX, prevRightY, graphics.getColor() & 0xFFFFFF | 0xFF000000);
               }
            }
         }

         prevDepthScale = depthScale;
         prevLeftY = leftY;
         prevRightY = rightY;
         prevMidY = midY;
         prevLeftX = leftX;
         prevRightX = rightX;
         prevMidX = midX;
         row--;
         ++strip;
      } while (z > 100);

      int frameOffset = velocity + 63 >> 7;
      int transform = 0;
      if (isClamped) {
         frameOffset >>= 2;
      }

      if (frameOffset > 0) {
         transform = M_FLIPHORI;
      } else {
         frameOffset = -frameOffset;
      }

      if (frameOffset > 4) {
         if (transform == 0) {
            transform = M_ROTATE90;
         } else {
            transform = M_ROTATE90FH;
         }

         frameOffset = 0;
      }

      int scale = 71342;
      int hudX = 120 + cameraOffsetX + (scale * (cameraTilt + effectIndex) >> 16);
      int hudY = 160 + cameraOffsetY + (scale * (cameraHeight - effectAlpha + 110) >> 16);
      sledScreenX = 120 + cameraOffsetX + (scale * (cameraTilt + animPhase) >> 16);
      sledScreenY = 160 + cameraOffsetY + (scale * (cameraHeight - effectTimer + 110) >> 16);
      drawSprite(118 + frameOffset, sledScreenX, sledScreenY, Graphics.VCENTER | Graphics.HCENTER, transform);
      // Indicator goes from green through yellow to red as the slip grows
      int slip = abs(animDelay - velocity);
      int indicator = 0xFF0000;
      if (slip <= 256) {
         indicator = blendColor(0x00FF00, 0xFFFF00, slip);
      } else if (slip <= 512) {
         indicator = blendColor(0xFFFF00, 0xFF0000, slip - 256);
      }

      graphics.setColor(indicator);
      graphics.fillRect(hudX - 6 + 1, hudY - 6 + 1, 12, 12);
      drawSprite(139, hudX, hudY, Graphics.VCENTER | Graphics.HCENTER, 0);
      drawParticles();
      drawLensFlare(-27 - (camX >> 3), horizonLine - 80);
      if (slip > 256) {
         graphics.setColor(0xCC0000);
         graphics.fillRect(0, 0, 240, 7);
         graphics.fillRect(0, 313, 240, 7);
         graphics.fillRect(0, 7, 7, 306);
         graphics.fillRect(233, 7, 7, 306);
      }

      drawTimerBar("00:00.00", animIndex * 5 >> 11);
      if (overlayText != null) {
         drawDialog(overlayText, overlaySubText, 0, 0x687090, 0xC8FC00);
      }

   }

   private static void loadSlalom() {
      loadSpriteGroup(6);
      loadSpriteGroup(7);
      if (options[12] == 0) {
         options[12] = 15;
         options[13] = 50;
         options[14] = 25;
         options[15] = 80;
         options[16] = 37;
         options[17] = 70;
      }

      heightTable = new int[64];
      curveTable = new int[32];
      offsetTable = new int[64];
      gatePassed = new boolean[32];
      buttonData = loadChunk(0, 416, 32, null);
   }

   private static void startSlalom() {
      timeText = "00:00.00";
      animPhase = 0;
      animStep = 345;
      int sign = 0;

      int i;
      for(i = 0; i < 32; ++i) {
         if (i % 8 == 0) {
            sign = uNextInt() % 2 * 2 - 1;
         }

         curveTable[i] = buttonData[i] * sign * 8;
         gatePassed[i] = false;
      }

      for(i = 0; i < 64; ++i) {
         int off;
         if ((off = (i + 4) % 9 - 4) < 0) {
            off = -off;
         }

         offsetTable[i] = (off - 2) * 2048;
         heightTable[i] = uNextInt() % 4096 + 2048;
      }

      animIndex = 16384;
      velocity = 0;
      lateral = 0;
      cameraTilt = 0;
      cameraHeight = 0;
      animDelay = 0;
      effectIndex = 2;
      effectAlpha = 0;
      isClamped = false;
      overlayText = null;
      overlaySubText = null;
      cameraOffsetX = 0;
      effectTimer = 0;
      animTimer = 160 - (offsetTable[0] * 320 >> 15);
   }

   /**
    * After this the tables are null, so updateBobsleigh and drawBobsleigh must not run until
    * loadSlalom and startSlalom run again.
    */
   private static void releaseSlalom() {
      unloadSpriteGroup(6);
      unloadSpriteGroup(7);
      heightTable = null;
      curveTable = null;
      offsetTable = null;
      gatePassed = null;
      buttonData = null;
   }


    private static void updateSkier()
    {
        // frameDelta time is banked here and spent in steps of 20 below, so the physics runs the
        // same at any frame rate; a remainder of 0 or less carries to the next call.
        cameraHeight += frameDelta;

        int steer = 0;
        if (isKeyDown(131078)) {
            steer += 32;
        }
        if (isKeyDown(131076)) {
            steer -= 32;
        }
        int targetFrame = (steer >> 4) + 2;
        if (effectIndex != targetFrame && ((steer != 0 && effectAlpha + 50 < currentTime) || (steer == 0 && effectAlpha + 300 < currentTime))) {
            int step = -1;
            if (targetFrame > effectIndex) {
                step = 1;
            }

            effectIndex += step;
            effectAlpha = currentTime;
        }

        if (phaseState == 0xB) {
            effectIndex = 2;
        }

        // Advance the simulation in fixed steps of 20
        for (; cameraHeight > 0; cameraHeight -= 20) {
            lateral += (steer * velocity) >> 16;
            lateral = (lateral * 990) >> 10;

            int grip = 4080 - abs((lateral * lateral * lateral) >> 21);
            if (isClamped) {
                grip = (grip * 31) >> 5;
            }
            if (grip < 128) {
                grip = 128;
            }

            if (phaseState == 0xB) {
                velocity -= 512;
                if (velocity < 0) {
                    velocity = 0;
                }

                if (uNextInt() % 1000 > 1000 - (velocity >> 7)) {
                    spawnParticles(1, 120, animStep - 18, uNextInt() % 40000, uNextInt() % 40000 - 30000);
                }
            } else {
                velocity += 350;
            }

            velocity = (velocity * grip) >> 12;

            animIndex += velocity >> 10;

            if (isClamped) {
                spawnParticles(2, 120, animStep - 36, uNextInt() % 80000 - 40000, uNextInt() % 80000 - 40000);
            } else {
                int sprayChance = lateral * lateral >> 9;
                if (uNextInt() % 1000 > 1000 - sprayChance) {
                    spawnParticles(1, 120, animStep - 18, -lateral << 8, uNextInt() % 40000 - 20000);
                }
            }
        }
    }

    private static void updateSlalom()
    {
        if (phaseState == 3 && currentTime - loadTimer > 2000) {
            phaseState = 4;
            timerStart = currentTime;
        }

        if (phaseState == 4) {
            updateElapsedTime();
            if (elapsedTime >= 1000) {
                hasStarted = true;
            }

            updateSkier();

            int segment = animIndex / 2048 - 8;
            int frac = animIndex % 2048;
            int nextSegment = segment + 1;

            if (segment < 0) {
                segment = 0;
            }
            if (segment >= 64) {
                segment = 64 - 1;
            }
            if (nextSegment < 0) {
                nextSegment = 0;
            }
            if (nextSegment >= 64) {
                nextSegment = 64 - 1;
            }

            animTimer = (160 - ((offsetTable[segment] * 320) >> 15)) * (2048 - frac) + (160 - ((offsetTable[nextSegment] * 320) >> 15)) * frac >> 11;

            animPhase += (lateral * frameDelta) >> 1;

            animDelay = (-lateral * 240) >> 12;

            // isClamped is cleared before the clamps, so it stays true only while animPhase sits
            // at the ±400000 limit; updateSkier reads it on the next frame.
            isClamped = false;

            if (animPhase < -400000) {
                animPhase = -400000;
                isClamped = true;
            }
            if (animPhase > 400000) {
                animPhase = 400000;
                isClamped = true;
            }

            int gateIndex = (animIndex - 16784) / 2048;
            if (gateIndex > 16 && gateIndex < 60 && gateIndex % 16 == 1 && overlayText == null) {
                // Checkpoint reached
                int checkpoint = gateIndex >> 4;

                isDone = false;
                overlayText = replacePlaceholder(labels[0x60], "" + checkpoint, 1);

                overlaySubText = "" + timeText;
                cameraOffsetX = 1;

                int time = elapsedTime;

                int difference = (options[12 + ((checkpoint - 1) << 1)] * 1000 + options[12 + ((checkpoint - 1 << 1) + 1)] * 10) - time;
                if (difference > 0) {
                    byte seconds = (byte) (time / 1000);
                    byte hundredths = (byte) (time / 10 % 100);

                    options[12 + ((checkpoint - 1) * 2)] = seconds;
                    options[12 + (((checkpoint - 1) * 2) + 1)] = hundredths;

                    splitDiffText = "- ";
                } else {
                    difference = -difference;
                    splitDiffText = "+ ";
                }

                byte diffSeconds = (byte) (difference / 1000);
                byte diffHundredths = (byte) (difference / 10 % 100);

                if (diffSeconds < 10) {
                    splitDiffText = splitDiffText + "0";
                }

                splitDiffText = splitDiffText + diffSeconds + ':';

                if (diffHundredths < 10) {
                    splitDiffText = splitDiffText + "0";
                }

                splitDiffText = splitDiffText + diffHundredths;

                playSound(13, 1);
            } else if (gateIndex != cameraTilt && gateIndex >= 2 && gateIndex < 64 && gateIndex % 2 == 1) {
                if (abs(curveTable[gateIndex >> 1] + (-animPhase >> 8)) < 210) {
                    gatePassed[gateIndex >> 1] = true;

                    playSound(8, 1);

                    effectTimer = 2;

                    if (cameraOffsetX == 1) {
                        overlayText = splitDiffText;
                        overlaySubText = null;
                        cameraOffsetX = 2;
                    } else {
                        overlayText = null;
                        overlaySubText = null;
                        cameraOffsetX = 0;
                    }
                } else {
                    // Missed gate: time penalty
                    isDone = true;
                    overlayText = replacePlaceholder(labels[94], "5", 1);
                    cameraOffsetX = 4;
                    overlaySubText = null;
                    effectTimer = 1;
                    // Moving timerStart back by 5000 is the penalty behind the "5" in the
                    // message.
                    timerStart -= 5000;

                    playSound(14, 1);
                    vibrate(200);
                }
            } else if (gateIndex % 2 == 0 && cameraOffsetX != 1) {
                effectTimer = 0;

                overlayText = null;
                overlaySubText = null;
                cameraOffsetX = 0;
            }

            cameraTilt = gateIndex;

            if (gateIndex > 64) {
                int remaining = 75000 - elapsedTime;
                if (remaining <= 0) {
                    bonusTime = 0;
                } else {
                    bonusTime = remaining / 110;
                }

                resultText = timeText;

                setPlayerResult(-elapsedTime, bonusTime, 0, elapsedTime < 60000 ? timeText.substring(3, timeText.length()) : timeText);
                stopAllSounds();
                playSound(5, 1);
                showResultDialog();
            }
        }

        if (phaseState == 0xB) {
            lateral = 0;
            updateSkier();
        }
    }

    private static void drawSlalom()
    {
        int[] postSprites = {
            38, 149, 39, 150, 40
        };

        int horizonY = animTimer - 48 - 40;

        drawGradientBar(0, 0, 240, horizonY + 24, 0x0172CA, 0x5DB8FF, 32);

        // Horizontal parallax of the background strip
        int scroll = ((animPhase >> 4) * 240 >> 17) - (animDelay >> 1);
        for (int bgX = -(65536 + scroll) % 130; bgX < 240; bgX += 130) {
            drawSprite(0, bgX, horizonY, Graphics.TOP | Graphics.LEFT, 0);
        }

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, horizonY + 24, 240, 320 - (horizonY + 24));

        int ringY = horizonY - 80;
        int ringX = 60 - scroll;

        boolean ringVisible = true;

        drawSprite(32, ringX, ringY, Graphics.VCENTER | Graphics.HCENTER, 0);

        int segmentFrac = -(animIndex % 2048);
        int segment = animIndex / 2048;
        int prevY = animTimer;
        int row = 0;
        int prevOffset = 0;
        int shift = -animPhase >> 8;

        // Rows are drawn from far to near
        for (int depth = 16384 + segmentFrac; depth > -2048; depth -= 2048) {
            int offset = offsetTable[0];
            if (segment >= 0 && segment < 64) {
                offset = offsetTable[segment];
            }

            int scale = 6553600;
            if (depth > 0) {
                scale = 31489974 / depth * 145 >> 8;
            }

            int rowY = (scale >> 8) + (((offset * 320) >> 15) + animTimer);

            int fade = (depth >> 5) - 128;
            if (fade < 0) {
                fade = 0;
            }
            if (fade > 256) {
                fade = 256;
            }

            int stripe = segment % 2;
            int rowColor = 0xF8FBFD;
            if (stripe == 0) {
                rowColor = blendColor(0xD9ECF4, 0xFFFFFF, fade);
            }

            graphics.setColor(rowColor);
            graphics.fillRect(0, prevY, 240, rowY - prevY);

            if (depth > -1000) {
                int postY = (-scale >> 8) + (((offset * 320) >> 15) + animTimer);
                int postHeight = rowY - postY;
                int postFrame = 4;
                for (int i = 3; i >= 0; i--) {
                    if (getSpriteHeight(postSprites[i]) > postHeight) {
                        postFrame = i;
                    }
                }

                int postSprite = postSprites[postFrame];
                if (postHeight > getSpriteHeight(postSprites[4])) {
                    postY = rowY - getSpriteHeight(postSprites[4]);
                }

                int tableIndex = segment;
                if (segment < 0 || tableIndex >= 64) {
                    tableIndex = 0;
                }

                int leftX = 120 + ((scale * (heightTable[tableIndex] + shift)) >> 16) + animDelay;
                int rightX = 120 + ((scale * (-heightTable[64 - tableIndex - 1] + shift)) >> 16) + animDelay;

                drawSprite(postSprite, leftX, postY, Graphics.TOP | Graphics.HCENTER, 0);
                drawSprite(postSprite, rightX, postY, Graphics.TOP | Graphics.HCENTER, 0);

                leftX = 120 + ((scale * ((heightTable[tableIndex] << 1) + shift)) >> 16) + animDelay;
                rightX = 120 + ((scale * ((-heightTable[64 - tableIndex - 1] << 1) + shift)) >> 16) + animDelay;

                drawSprite(postSprite, leftX, postY, Graphics.TOP | Graphics.HCENTER, 0);
                drawSprite(postSprite, rightX, postY, Graphics.TOP | Graphics.HCENTER, 0);

                leftX = 120 + ((scale * (heightTable[tableIndex] * 3 + shift)) >> 16) + animDelay;
                rightX = 120 + ((scale * (-heightTable[64 - tableIndex - 1] * 3 + shift)) >> 16) + animDelay;

                drawSprite(postSprite, leftX, postY, Graphics.TOP | Graphics.HCENTER, 0);
                drawSprite(postSprite, rightX, postY, Graphics.TOP | Graphics.HCENTER, 0);

                leftX = 120 + ((scale * (1600 + shift)) >> 16) + animDelay;
                rightX = 120 + ((scale * (-1600 + shift)) >> 16) + animDelay;

                drawSprite(postSprite, leftX, postY, Graphics.TOP | Graphics.HCENTER, 0);
                drawSprite(postSprite, rightX, postY, Graphics.TOP | Graphics.HCENTER, 0);

                leftX = 120 + ((scale * (3200 + shift)) >> 16) + animDelay;
                rightX = 120 + ((scale * (-3200 + shift)) >> 16) + animDelay;

                drawSprite(postSprite, leftX, postY, Graphics.TOP | Graphics.HCENTER, 0);
                drawSprite(postSprite, rightX, postY, Graphics.TOP | Graphics.HCENTER, 0);

                leftX = 120 + ((scale * (6400 + shift)) >> 16) + animDelay;
                rightX = 120 + ((scale * (-6400 + shift)) >> 16) + animDelay;

                drawSprite(postSprite, leftX, postY, Graphics.TOP | Graphics.HCENTER, 0);
                drawSprite(postSprite, rightX, postY, Graphics.TOP | Graphics.HCENTER, 0);

                if (stripe == 1 && segment >= 0) {
                    int gateScale = 6553600;
                    int gateDepth = depth + 1024;
                    if (gateDepth > 0) {
                        gateScale = 31489974 / gateDepth * 145 >> 8;
                    }

                    int gateY = (gateScale >> 8) + (prevOffset * 320 >> 15) + animTimer;

                    int gateFade = (gateDepth >> 5) - 256;
                    if (gateFade < 0) {
                        gateFade = 0;
                    }
                    if (gateFade > 256) {
                        gateFade = 256;
                    }

                    if (segment % 16 == 1) {
                        // Checkpoint or finish banner
                        boolean isFinish = false;
                        int centerX = 120 + ((gateScale * shift) >> 16) + animDelay;
                        int bannerHeight = (gateScale * 70) >> 12;
                        int bannerWidth = (gateScale * 256) >> 13;
                        int left = centerX - (bannerWidth >> 1);
                        int right = centerX + ((bannerWidth + 1) >> 1);
                        int top = gateY - bannerHeight;
                        int panelHeight = (bannerHeight * 3) >> 3;
                        int poleWidth = bannerWidth >> 6;

                        if (top <= ringY && top + panelHeight >= ringY) {
                            ringVisible = false;
                        }

                        graphics.setColor(blendColor(0xAABFE7, 0xFFFFFF, gateFade));
                        drawHLine(left - 1, gateY, right + 2);

                        int panelColor = 255;
                        if (segment == 65) {
                            isFinish = true;
                            panelColor = 0;
                        }

                        graphics.setColor(blendColor(panelColor, 0xFFFFFF, gateFade));
                        graphics.fillRect(left, top, right - left, panelHeight);

                        if (!isFinish) {
                            graphics.setColor(blendColor(153, 0xFFFFFF, gateFade));
                        }
                        graphics.fillRect(left, top, poleWidth + 1, bannerHeight);
                        graphics.fillRect(right - poleWidth, top, poleWidth + 1, bannerHeight);

                        if (isFinish && bannerHeight > 6) {
                            // Checkered pattern on the finish banner
                            graphics.setColor(0xFFFFFF);
                            int checkWidth = (bannerWidth * 250) >> 8;
                            int checkLeft = centerX - (checkWidth >> 1);
                            int checkRight = centerX + ((checkWidth + 1) >> 1);
                            int margin = bannerHeight >> 5;
                            if (margin < 1) {
                                margin = 1;
                            }
                            int cellX = checkLeft;
                            int[] rowEdges = { top + margin,
                                top + (panelHeight >> 1), top + panelHeight - margin };
                            for (int cell = 0; cell < 16; cell++) {
                                int nextX = (((cell + 1) * checkRight + (15 - cell) * checkLeft) >> 4);
                                int edge = cell % 2;
                                graphics.fillRect(cellX, rowEdges[edge], nextX - cellX, rowEdges[edge + 1] - rowEdges[edge]);
                                cellX = nextX;
                            }
                        }
                    } else if (segment < 64) {
                        int gateX = 120 + ((gateScale * (curveTable[segment >> 1] + shift)) >> 16) + animDelay;

                        int gateHeight = (gateScale * 36) >> 12;
                        int gateWidth = (gateScale * 46) >> 13;
                        graphics.setColor(blendColor(0xAABFE7, 0xFFFFFF, gateFade));

                        int gateLeft = gateX - (gateWidth >> 1);
                        int gateRight = gateX + ((gateWidth + 1) >> 1);

                        int poleWidth = gateWidth >> 6;
                        if (gateY - gateHeight <= ringY && gateY + gateHeight >= ringY && gateLeft <= ringX && gateRight >= ringX) {
                            ringVisible = false;
                        }

                        drawHLine(gateLeft - 1, gateY, gateRight + 2);

                        if (!gatePassed[segment >> 1]) {
                            graphics.setColor(blendColor(0xE40000, 0xFFFFFF, gateFade));
                        } else {
                            graphics.setColor(0x00E400);
                        }
                        graphics.fillRect(gateLeft, gateY - gateHeight, gateRight - gateLeft, gateHeight >> 2);

                        if (!gatePassed[segment >> 1]) {
                            graphics.setColor(blendColor(0x890000, 0xFFFFFF, gateFade));
                        } else {
                            graphics.setColor(0x009F2E);
                        }
                        graphics.fillRect(gateLeft, gateY - gateHeight, poleWidth + 1, gateHeight);
                        graphics.fillRect(gateRight - poleWidth, gateY - gateHeight, poleWidth + 1, gateHeight);
                    }
                }
            }

            if (row == 8) {
                // Player sprite
                int nextOffset = offsetTable[0];
                if (segment + 1 >= 0 && segment + 1 < 64) {
                    nextOffset = offsetTable[segment + 1];
                }

                // animStep is the player's screen Y, and updateSkier uses it as the origin for
                // particles.
                animStep = 345 + (((offset * (2048 + segmentFrac) + nextOffset * -segmentFrac) >> 11) * 320 >> 15);

                int transform = 0;
                int frame = effectIndex;
                if (isClamped) {
                    frame += (gameTicks >> 5) % 3 - 1;
                }

                if (frame < 0) {
                    frame = 0;
                }
                if (frame > 4) {
                    frame = 4;
                }
                // Frames 3 and 4 reuse frames 1 and 0 with transform M_FLIPHORI.
                if (frame > 2) {
                    frame = 4 - frame;
                    transform = M_FLIPHORI;
                }

                if (velocity > 53000 || (segment < 1 && animIndex > 16384)) {
                    frame += 3;
                }

                drawSprite(140 + frame, 120 + animDelay, animStep, Graphics.BOTTOM | Graphics.HCENTER, transform);
            }

            prevY = rowY;
            prevOffset = offset;
            segment--;
            row++;
        }

        setClip(0, 0, 240, 320);

        drawParticles();

        if (ringVisible) {
            drawLensFlare(ringX, ringY);
        }

        int flash = effectTimer;

        int flashX = -segmentFrac * segmentFrac >> 18;
        if (flash != 0 && segment % 2 == 0) {
            if (flashX < -3) {
                flash = 0;
            }

            drawSprite(146 + flash, flashX, 240, Graphics.VCENTER | Graphics.LEFT, 0);
            drawSprite(146 + flash, 240 - flashX, 240, Graphics.VCENTER | Graphics.RIGHT, M_FLIPHORI);
        }

        drawTimerBar("00:00.00", (velocity * 200) >> 16);

        if (overlayText != null) {
            int textColor = 0xC8FC00;
            int fillColor = 0x687090;
            if (isDone) {
                textColor = 0xff0000;
                fillColor = 0xff0000;
            }
            drawDialog(overlayText, overlaySubText, 0, fillColor, textColor);
        }
    }

    public AppCanvas()
    {
        super(false);
    }

    /**
     * Game Canvas Entry.
     */
    public AppCanvas(MainMidlet midlet)
    {
        super(false);

        AppCanvas.midlet = midlet;
        instance = this;

        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}
