import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * This full-screen canvas runs the whole game as one state machine on its own thread. All fields
 * are static. state holds the running state and nextState a pending change, applied once per
 * frame.
 * 游戏画布主类 GameCanvas，负责画面渲染。
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    /** 游戏入口 MIDlet */
    private static TheMidlet midlet;
    private static Display display;
    /** GameCanvas 单例实例 */
    public static GameCanvas instance;
    /**
     * Volatile so that a change made on one thread is seen by another without locking.
     */
    /** 为 true 时 paint 不绘制 */
    private static volatile boolean paintBlocked        = true;
    /** paint 已执行的标志 */
    private static volatile boolean painted         = false;
    /**
     * startThread creates and starts a thread only while this is null.
     */
    /**
     * The game loop runs only while this refers to its own thread; setting it to null stops the
     * loop.
     */
    private static volatile Thread thread          = null;
    /**
     * Start time of the current frame, in ms.
     */
    /** 动画时钟 (用位掩码做闪烁) */
    private static long startTime;
    private static boolean promptBlocked;
    private static volatile boolean promptPending;
    /** 显示"按确定键继续"提示 */
    private static boolean promptShowing;
    private static boolean busy3 = false;
    /**
     * Selects the paint branch. Values with no case fall through to the world view.
     */
    private static volatile int state;
    /**
     * This is the pending state, -1 when none.
     */
    private static int nextState = -1;
    private static int menuTargetState = -1;
    private static int challengeRound = 0;
    // 当前选择的属性项
    private static int challengeType = 0;
    // 比较前的属性值
    private static int firstRoundResult = 0;
    private static String playerName;
    private static int responseCode = 0;
    /** 关卡标题文本 */
    private static String titleText;
    private static Form form;
    private static Command command;
    /** 对话阶段，-1 时显示对话 */
    private static int dialogCommand;
    private static int elapsed;
    /**
     * Dimensions of the canvas (i.e. the screen)
     */
    private static int screenWidth;
    private static int screenHeight;
    private static int screenWidth2;
    private static int screenHeight2;
    // Current world; selects tileset, threshold and background rows
    private static int worldIndex;
    private static boolean fullScreen;
    /**
     * Requests a start; startThread clears it at the moment it creates the thread.
     */
    private static boolean pendingStart = false;
    private static int[] saveData;
    // 关卡数据
    private static int[][] levelTable;
    private static int keyAction;
    private static long keyTime;
    private static int lastKeyAction;
    private static int doublePressAction;
    private static boolean frozen = false;
    private static int chunkCount = 72;
    private static int chunksPerStrip = 8;
    // Number of 8x8 block chunks per row in blockIndex.
    private static int mapChunkCols = 45;
    private static int mapChunkRows = 6;
    private static int spawnX = 64;
    private static int spawnY = 64;
    // 地图列数
    // Width of the map in blocks
    private static int mapCols = 0;
    // 地图行数
    // Height of the map in blocks
    private static int mapRows = 0;
    /**
     * Each of these holds three entries, matching the three rows of layerBaseY, deadlyTiles,
     * loopTilesA and loopTilesB.
     */
    // Blocks with an index up to this value (per world) are merged into the rectangles of dirtyRects.
    private static int[] lastTransparentBlock = {56, 33, 28};
    // Number of tile columns in the tileset image of each world.
    private static int[] tileSheetColumns = {8, 9, 7};
    private static byte[] breakableChunk = {60, 34, 48};
    private static byte[] brokenChunk = {35, 35, 49};
    // 图块位移 (用于乘2的幂来计算，如1<<4 = 16)
    // Shift that converts between block and pixel coordinates.
    private static int tileShift = 0;
    /**
     * World to screen: subtract (viewTile << tileShift) + camOffset.
     */
    // Pixel offset of the view inside the current block.
    private static int camOffsetX;
    private static int camOffsetY;
    // Topmost left block of the view.
    private static int viewTileX;
    private static int viewTileY;
    private static int backBufferWidth;
    private static int backBufferHeight;
    // View size in blocks.
    private static int viewCols;
    private static int viewRows;
    // Map
    // Chunks of 8*8 block indices.
    private static byte[][] chunkBlocks;
    // Chunk index for every 8*8 area of the map.
    private static byte[] blockIndex;
    // Cache for current view.
    private static byte[][] tileCache;
    private static int scrollDirection;
    private static boolean facingLeft;
    private static Image backBuffer;
    private static Graphics bufferGraphics;
    private static Image tileSheet;
    private static int panStep;
    // Wrap-around position of the view inside the buffer, in blocks.
    private static int cacheX;
    private static int cacheY;
    /**
     * Each entry packs four byte-sized tile coordinates, and dirtyCount is the number in use.
     */
    private static int[] dirtyRects;
    private static int dirtyCount;
    private static int layerCount;
    private static Image[] layerImages;
    private static Image parallaxImage;
    private static Graphics parallaxGraphics;
    /**
     * Rows differ in length (5, 3, 3). layerRangeY and layerStepMasks have the same shape, so an index
     * valid in a row of one table is valid in the matching row of the others.
     */
    private static short[][] layerBaseY = {{95, 75, 0, 10, 20}, {75, 50, 0}, {0, 100, 0}};
    private static short[][] layerRangeY = {
        {-40, -30, -25, -25, -25},
        {-40, -30, -25},
        {-40, -30, -25},
    };
    /**
     * The nonzero masks are one less than a power of two (3, 7, 15). ANDing a value with one keeps
     * it in 0..mask; for example, 13 & 7 is 5.
     */
    private static short[][] layerStepMasks = {
        {0, 0, 3, 7, 15},
        {0, 0, 0},
        {0, 0, 0},
    };
    private static int[] layerScrollX = new int[5];
    private static long tickCount = 0;
    private static int queueCapacity = 5;
    private static int queueLength = 0;
    private static int scrollX = 0;
    /**
     * These arrays are sized from queueCapacity when the class is initialized, so queueCapacity
     * must stay declared above them. Changing it later does not resize them.
     */
    private static int[] actionQueue = new int[queueCapacity];
    private static int[] slotTimers = new int[queueCapacity];
    private static int[] animCodes = new int[queueCapacity];
    private static int[] animColors = new int[queueCapacity];
    private static int[] extraQueueA = new int[queueCapacity];
    private static int[] extraQueueB = new int[queueCapacity];
    private static boolean[] skippable = new boolean[queueCapacity];
    private static int stateAfterQueue;
    // 过场动画
    private static int animTick = 0;
    private static int sceneImageX;
    private static int sceneImageY;
    private static int sceneImageWidth;
    private static int sceneImageHeight;
    private static int screenType;
    private static Image introImage;
    /** 加载进度 (0-100) */
    private static int loadProgress;
    private static int sceneLength;
    private static int sweepStepX;
    private static int sweepStepY;
    private static boolean firePressed;
    /**
     * Random generator
     */
    private static Random random;
    private static long soundStartTime = 0;
    private static int lastSoundIndex = -1;
    private static int soundSlotCount = 10;
    private static byte[][] soundData;
    /**
     * The first five durations are zero; only the last three are nonzero.
     */
    private static int[] soundMinDurations = {0, 0, 0, 0, 0, 2300, 3242, 2211};
    private static String soundFile = "/sfx.bin";
    private static Player soundPlayer;
    private static Player musicPlayer;
    /**
     * Starts at -1, which is not an index into musicPaths.
     */
    public static int currentMusic = -1;
    private static String[] musicPaths = {"/joe_gravo.mid", "/joe_gravo2.mid", "/joe_gravo3.mid", "/joe_gravoM.mid"};
    // 精灵数据
    private static short[][] sprites;
    private static int currentSpriteIndex;
    // 标题画面
    private static int captionIndex;
    private static int captionTimer;
    private static int flyerFrame;
    private static int flyerX;
    private static int flyerY;
    /**
     * firstVisibleSlot and lastVisibleSlot bound the slot range scanned for contact each tick.
     */
    private static int firstVisibleSlot;
    private static int lastVisibleSlot;
    private static int[][] deadlyTiles = {{80, 81}, {55, 56, 57, 58, 60}, {29, 30}};
    private static int[] alphaLayerOffsets = {64, 16, 116, 116, 116, 16, 16, 0, 0, 0, 24};
    private static int alphaLayerScrollX = 0;
    private static Image alphaLayerA;
    private static Image alphaLayerB;
    private static Image jumpEffectImageB;
    private static Image jumpEffectImageA;
    private static int jumpEffectTimer;
    private static Image playerImage = null;
    /** 加载图标 */
    private static Image diskImage;
    /** 是否显示加载图标 */
    private static boolean loading = false;
    private static Image[] animImages;
    private static short[][] animTable;
    private static short[][][] frameRects;
    private static Image loopImage;
    private static int loopImageX;
    private static int loopImageY;
    private static int standingTime;
    private static int triggerTimer;
    private static int bossBurstsLeft;
    private static int bossTurnTimer;
    private static boolean doorOpen;
    private static int[] doorLine = new int[4];
    private static boolean hasKey = false;
    private static boolean onSpecialTile = false;
    private static boolean ignoreSpecialTiles = false;
    private static boolean passingSpecialTile = false;
    private static boolean specialTileParticleSpawned = false;
    private static boolean levelZeroMessagePending = true;
    private static boolean bossSeen = false;
    private static boolean alertActive = false;
    private static boolean arrowVisible = false;
    private static int pendingRequest = 0;
    private static short[][] particles;
    private static Image particleImage;
    private static Image objectImage;
    private static Image glowImage;
    private static int maxParticles = 30;
    private static int loopMode;
    private static int loopStepsLeft;
    /**
     * Three rows of six values each; loopTilesB has the same shape.
     */
    private static byte[][] loopTilesA = {{83, 14, 21, 56, 23, 24},
        {6, 7, 9, 13, 54, 59},
        {2, 6, 9, 10, 31, 33}};
    private static byte[][] loopTilesB = {{102, 13, 20, 57, 16, 15},
        {4, 5, 8, 12, 33, 71},
        {1, 5, 7, 8, 34, 41}};
    private static byte[] loopTileKinds;
    /**
     * Ascending, with Integer.MAX_VALUE last, so no int is greater than the final entry.
     */
    private static int[] angleTable = {0, 83, 185, 352, 787, Integer.MAX_VALUE};
    private static boolean airborne;
    private static boolean hardLanding;
    private static short[] tileAttrs;
    /**
     * playerSpeedX and playerSpeedY hold the player's horizontal and vertical speed in sixteenths of
     * a pixel. 256 is 16 pixels per tick.
     */
    private static int playerSpeedX;
    private static int playerSpeedY;
    private static int airTicks;
    private static int contactType;
    private static byte[] probePoints = {0xa, 0x1f, 0x29, 0xE, 0x25, 0x28, 0x2, 0x20, 0x1a,
         0x6, 0x1C, 0x4, 0x7, 0x13, 0x1, 0x4, 0x13, 0xE, 0x5, 0xA,
         0x4, 0x5, 0x5, 0x18, 0xD, 0x0, 0x28, 0x9, 0x6, 0x29, 0x8,
         0x12, 0x29};
    private static int[] wordTimes = {750, 500, 250};
    /**
     * Static fields are initialized in declaration order, so wordTimes must come first. Here 3 *
     * 500 gives 1500, and wordTime gets 500.
     */
    private static int pageBaseTime = 3 * wordTimes[1];
    private static int wordTime = wordTimes[1];
    private static boolean dialogOverWorld;
    private static boolean showSpeaker;
    private static boolean drawingText = false;
    private static int[] captionLayout;
    private static int[] hintLayout;
    private static char[] captionText;
    private static char[] hintText;
    private static int dialogType;
    private static int captionX;
    private static int captionY;
    private static int[] dialogLabelIds;
    private static Image[] fontImages;
    private static String[] glyphChars;
    private static int[][] glyphRects;
    private static short[] fontSpacings;
    private static boolean[] fontOwnUpperCase;
    private static int[][] glyphWidths;
    private static short[] fontMetrics;
    private static int blinkPhase = 0;
    private static int[] hintFirstPartIds = {158, 159, 160, 161, 162};
    private static int[] hintSecondPartIds = {
         163, 174, 177, 178, 179, 180, 181, 182, 183, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 175, 176
    };
    private static String loadingHint;
    private static long hintChangeTime;
    private static int[] awardTextIds = {106, 105, 108, 104, 103, 107, 109};
    private static char[][] awardTexts;
    private static Image clockPanelImage;
    private static Image hudSideImage;
    private static Image speedBarImage;
    private static Image[] cardImages;
    private static Image itemIconStrip;
    // 头像
    private static Image textBoxImage;
    private static byte[] textBoxData;
    private static Image faceSheetImage;
    private static Image softkeyLeftImage;
    private static Image softkeyRightImage;
    private static Image arrowLeftImage;
    private static Image loadingFrameA;
    private static Image loadingFrameB;
    private static Image chargeFullImage;
    private static Image chargeEmptyImage;
    private static Image chargeFlashImage;
    private static Image hudLabelImage;
    private static int speakerIndex;
    private static int[][] faceOffsets = {{1, 3}, {18, 9}, {7, 4}, {22, 18}};
    private static int[] barWidths = {7, 14, 20, 27, 36};
    private static int clockPanelX;
    private static int speedBarX;
    private static int smoothedSpeed = 0;
    /**
     * Clock text, with minute digits at 0 and 1 and second digits at 3 and 4.
     */
    private static char[] clockChars;
    private static int clockX;
    private static int[] counters = new int[2];
    private static int[] pending = new int[2];
    private static int[] countSteps = new int[2];
    private static int[] bannerHoldTimers = new int[2];
    private static int[] awardKinds = {-1, -1};
    private static int[] bannerOffsets = new int[2];
    private static int[] bannerHiddenOffsets = new int[2];
    private static int itemIconTimer = 0;
    private static int[] labelLengths = {3, 5};
    /**
     * The buffers take their lengths from labelLengths (3 and 5 chars), which must therefore be
     * declared above.
     */
    private static char[][] labelText = {new char[labelLengths[0]], new char[labelLengths[1]]};
    private static int awardStreak = 0;
    private static int[] cardW = {1, 1, 1, 1};
    private static int[] cardH = {1, 1, 1, 1};
    private static int[] cardOffX = new int[4];
    private static int[] cardOffY = new int[4];
    private static int[] cardX;
    private static int[] cardY;
    private static int[] cardSpeedShifts;
    private static int slotBlinkTimer;
    private static long clockTime = 0;
    private static int clockSeconds = 0;
    private static int clockMinutes = 0;
    // 世界地图
    private static Image mapImage;
    private static Image mapNodeDoneImage;
    private static Image mapNodeBonusImage;
    private static Image mapNodeImage;
    private static Image highlightImage;
    private static Image carImage;
    private static Image mapPathDotImage;
    private static int mapX;
    private static int mapY;
    private static int currentLevel;
    private static byte[] mapPathMoves = { 0x2f, 0x21, 0x2f, 0x12, 0x01, 0x1f, 0x12, 0x1f,
        0x11, 0x1f, 0x21, 0x32, 0x2f, 0x22, 0x2f, 0x11, 0x21, 0x2f, 0x32,
        0x3f, 0x32, 0x3f
    };
    // 倒计时图片
    private static Image countdownImageA;
    private static Image countdownImageB;
    private static Image countdownImageC;
    private static Image countdownImageD;
    private static int countdownTimer;
    private static Image introSceneImageA;
    private static Image introSceneImageB;
    private static Image outroTitleImageA;
    private static Image outroTitleImageB;
    private static Image outroBarImageA;
    private static Image outroBarImageB;
    private static Image resultTitleImage;
    private static Image resultColumnImage;
    private static Image bestColumnImage;
    private static Image scoreLabelImage;
    private static Image pickupLabelImage;
    private static Image timeLabelImage;
    private static Image totalLabelImage;
    private static Image backgroundTile;
    private static Image alertImage;
    private static Image lifeIcon;
    private static Image challengeColumnImageA;
    private static Image challengeColumnImageB;
    private static Image exitImage;
    private static Image lastImage;
    private static int[] resultValues;
    private static int resultScrollX;
    private static int resultScrollY;
    private static int alertX;
    private static int alertY;
    private static int alertStepX = 0;
    private static int alertStepY    = 0;
    private static Image menuSideImage;
    private static Image backgroundImage2;
    private static Image cornerImage;
    private static Image scrollTileImage;
    private static Image sceneScrollTileImage;
    private static Image cursorHighlight;
    private static int settingsRowCount     = 8;
    private static String[] settingsLabels = {"/setting_music", "/setting_sounds", "/setting_volume", "/setting_vibra", "/setting_flash", "/setting_size", "/setting_invul", "/setting_back"};
    private static String[] borderSizeLabels = {"/setting_full", "/setting_1", "/setting_2", "/setting_3"};
    private static String[] onOffLabels = {"/setting_on", "/setting_off"};
    private static Image[] menuIcons;
    private static Image[] labelImages;
    private static Image[] borderSizeImages;
    private static Image[] onOffImages;
    private static int backgroundDirection;
    private static int backgroundSpeedX;
    private static int backgroundSpeedY;
    private static int backgroundOffsetX;
    private static int backgroundOffsetY;
    private static int iconShakeX;
    private static int iconShakeY;
    private static int animTimer;
    private static int mainMenuCursor;
    private static int chosenIndex = -1;
    private static int settingsCursor;
    private static int screenStep;
    private static int animVariant;
    private static int stateBeforeMenu;
    private static int activeMenu;
    // Audio and Settings
    public static boolean soundEnabled;
    /** 音效开关 */
    private static boolean sfxOn;
    /** 音乐开关 */
    public static boolean musicOn;
    private static boolean backlightOn;
    private static boolean vibraOn;
    private static boolean invulnerable;
    private static boolean restoreAudio;
    private static int difficulty;
    /**
     * Border width in tiles; it is shifted by tileShift to get pixels.
     */
    private static int borderSize;
    private static int optionMask = 160;
    private static int volume = 50;
    private static byte[] settingsRowIds;
    private static int[] softkeyCodes = {-6, -7};
    private static Font font;
    private static int fontHeight;
    private static char[][] textStrings;
    private static int[] dataOffsets;
    private static DataInputStream dataStream;
    private static int dataPosition = -1;
    private static String currentResource;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * 91 entries, one per degree from 0 to 90, holding the sine scaled to 255 and rounded down.
     * Index 30 is 127 and index 90 is 255. The table covers only a quarter wave.
     */
    private static int[] sinTable = {0, 4, 8, 13, 17, 22,
        26, 31, 35, 39, 44, 48,
        53, 57, 61, 65, 70, 74,
        78, 83, 87, 91, 95, 99,
        103, 107, 111, 115, 119, 123,
        127, 131, 135, 138, 142, 146,
        149, 153, 156, 160, 163, 167,
        170, 173, 177, 180, 183, 186,
        189, 192, 195, 198, 200, 203,
        206, 208, 211, 213, 216, 218,
        220, 223, 225, 227, 229, 231,
        232, 234, 236, 238, 239, 241,
        242, 243, 245, 246, 247, 248,
        249, 250, 251, 251, 252, 253,
        253, 254, 254, 254, 254, 254,
        255
    };
    private static int pngPosition;
    private static int chunkStart;
    private static int bitByte;
    private static int bitIndex;
    /**
     * Bytes per stored deflate block of the built PNG: 65535, or for longer image data 65535
     * rounded down to whole rows.
     */
    private static int storedBlockSize = 0xFFFF;
    private static int[] crcTable;
    private static byte[] animScript;
    private static int animOffset;
    private static int animFieldIndex;

    static {
        "-".toCharArray();
        "|$$$}rstuvwxyz{$$$$$$$>?@ABCDEFGHIJKLMNOPQRSTUVW$$$$$$XYZ[\\]^_`abcdefghijklmnopq".toCharArray();
    }

    /**
     * Font 1 loads nothing. Other fonts use two entries of /font.bin: the image at 2*fontIndex and
     * the stream data at 2*fontIndex+1. For example, font 2 uses entries 4 and 5.
     */
    private static void loadFont(int fontIndex) {
        if (fontIndex == 1) return;
        Image image = loadImage("/font.bin", fontIndex << 1);
        ByteArrayInputStream stream = new ByteArrayInputStream(loadResource("/font.bin", (fontIndex << 1) + 1));
        loadFont(fontIndex, image, stream, true);
    }

/**
 * Stores midlet and display in static fields through this, so each new instance replaces the
 * shared ones and becomes instance. It starts in state 5 with nextState 0.
 */
public GameCanvas(TheMidlet midlet, Display display) {
     this.midlet = midlet;
    this.display   = display;
    instance       = this;
    state = 5;
    nextState = 0;
    promptPending   = false;
    promptBlocked = false;
    promptShowing = false;
    // Asks for the small plain system font (face 0, style 0, size 8). Falls back to the default
    // font if null is returned, then caches its height.
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    if (font == null) {
        font = Font.getDefaultFont();
    }
    fontHeight = font.getHeight();
}

/**
 * Synchronized so that two callers cannot both find thread null and start two loops. pendingStart
 * is consumed only when a new thread is created; if a thread already exists, the flag is left as
 * it is.
 */
public final synchronized void startThread() {

    instance = this;
    if (thread == null) {
        thread = new Thread(this);
        thread.start();
        if (pendingStart) {
            pendingStart = false;
            // A pending start moves state to 1 unless state is 2 or 16, which are kept.
            if (state != 2 && state != 16) {
                state = 1;
            }
        }
    }
}


  /**
   * Startup phase: load UI resources, fonts, records and persisted settings.
   */
  private void initialize() {
    diskImage = loadImage("/disketa.png", -1);
    loading = true;
    // Shows the disk icon before the blocking loads. The short sleep gives the repaint a chance to
    // be processed.
    repaintSafely();
    try {
      Thread.sleep(10L);
    } catch (Exception _ex) {
    }

    loadTextStrings("/text.strings");

    fontImages = new Image[3];
    glyphChars = new String[3];
    glyphRects = new int[3][];
    fontSpacings = new short[3];
    fontOwnUpperCase = new boolean[3];
    glyphWidths = new int[3][];
    fontMetrics = new short[3];
    openDataFile("/font.bin");
    loadFont(0);
    loadFont(1);
    loadFont(2);
    closeDataFile();

    // Default flags: bit 0x1 is music and 0x10 is the backlight. Bit 0x2 (sound effects) and 0x8
    // (vibra) stay clear, so those start off.
    optionMask |= 0x10;
    optionMask |= 0x1;
    optionMask |= 0x4;

    saveData = new int[12];
    for (int index = 0; index < saveData.length; index++) {
      saveData[index] = 0;
    }

    levelTable = new int[11][];
    for (int level = 0; level < 11; level++) {
      levelTable[level] = new int[12];
      for (int index = 0; index < 12; index++) {
        levelTable[level][index] = 0;
      }
    }

    RecordStore recordStore = null;
    boolean restoreFailed = false;
    try {
      recordStore = RecordStore.openRecordStore("game", true);
      // Reading record 1 throws if it has never been written. That leaves restoreFailed set, so
      // the defaults below are applied.
      recordStore.getRecord(1);
      closeStore(recordStore);
    } catch (Exception _ex) {
      closeStore(recordStore);
      restoreFailed = true;
    }
    loading = false;

    if (restoreFailed) {
      playerName = String.valueOf(getTextChars(137));
      long randomSeed = System.currentTimeMillis();
      // The 64-bit time is split into its high half in saveData[0] and its low half in
      // saveData[1].
      saveData[0] = (int) (randomSeed >> 32);
      saveData[1] = (int) randomSeed;
      sfxOn = (optionMask & 2) > 0;
      musicOn = (optionMask & 1) > 0;
      volume = 50;
      backlightOn = (optionMask & 0x10) > 0;
      vibraOn = (optionMask & 8) > 0;
      invulnerable = false;
      difficulty = 0;
      borderSize = 0;
    }

    hintText = getTextChars(93);
    hintLayout = wrapText(hintText, '\0', screenWidth2 - 16, 80, 1);
    pendingStart = false;
    // State 5 is the state shown during loading; it is switched to 0 once loading finishes.
    nextState = 5;
    state = 5;
    loadProgress = 0;
    loading = false;
    repaintSafely();
    try {
      Thread.sleep(1L);
    } catch (Exception _ex) {
    }
    worldIndex = 20;
    tileShift = 1;
    // Stops at the first shift where 16 >> tileShift is no longer above 1, so tileShift ends as 4
    // (16 >> 4 == 1), i.e. log2 of 16.
    for (int tileSize = 16; tileSize >> tileShift > 1; tileShift++) {
    }

    String musicVolumeText;
    // The property must be a decimal integer; parseInt throws on anything else, and nothing here
    // catches it.
    if ((musicVolumeText = midlet.getAppProperty("MusicVolume")) != null) {
      volume = Integer.parseInt(musicVolumeText);
    }

    String softkeyLeftText;
    if ((softkeyLeftText = midlet.getAppProperty("SoftkeyL")) != null) {
      softkeyCodes[0] = Integer.parseInt(softkeyLeftText);
    }

    String softkeyRightText;
    if ((softkeyRightText = midlet.getAppProperty("SoftkeyR")) != null) {
      softkeyCodes[1] = Integer.parseInt(softkeyRightText);
    }

    for (int world = 0; world < 3; world++) {
      for (int layer = 0; layer < layerBaseY[world].length; layer++) {
        // layerBaseY and layerRangeY hold percentages of the screen height and are scaled in place,
        // e.g. 25 at a 208-pixel height becomes 52. Running this a second time would scale the values
        // again.
        layerBaseY[world][layer] = (short) (layerBaseY[world][layer] * screenHeight / 100);
        layerRangeY[world][layer] = (short) (layerRangeY[world][layer] * screenHeight / 100);
      }
    }

    sprites = new short[250][];
    short[] playerSprite;
    (playerSprite = createSprite(0, spawnX, spawnY, 0))[10] = 0;
    playerSprite[12] = 30;
    playerSprite[11] = 30;
    playerSprite[8] = 56;
    playerSprite[9] = 56;
    // invulnerable changes these two player fields; in the default branch invulnerable is false.
    playerSprite[21] = invulnerable ? (short) 5 : (short) 1;
    playerSprite[19] = invulnerable ? (short) 31 : (short) 0;
    camOffsetY = 0;
    camOffsetX = 0;
    viewTileY = 0;
    viewTileX = 0;

    particles = new short[maxParticles][];
    pendingRequest = 0;

    // A failed particle load is swallowed, and any frames not yet loaded stay null.
    try {
      openDataFile("/particle.bin");
      glowImage = loadImage("/particle.bin", 0);
      objectImage = loadImage("/particle.bin", 1);
      particleImage = loadImage("/particle.bin", 2);
      closeDataFile();
    } catch (Exception _ex) {
    }

    hintChangeTime = 0L;

    clockChars = "00:00".toCharArray();
    // Subtraction binds tighter than >>, so this centers the text, e.g. (176 - 40) >> 1 = 68. The
    // same pattern centers items below.
    clockX = screenWidth - measureText(2, clockChars, 0, clockChars.length) >> 1;

    for (int banner = 0; banner < 2; banner++) {
      // Both banners start 61 pixels above the top edge.
      bannerHiddenOffsets[banner] = -61;
      bannerOffsets[banner] = bannerHiddenOffsets[banner];
      for (int index = 0; index < labelLengths[banner]; index++) {
        labelText[banner][index] = 'A';
      }
    }

    // An exception here skips every later HUD and text box load. Those images then stay null and
    // cardW and cardH stay 1.
    try {
      clockPanelImage = loadImage("/hud.png", -1);
      hudSideImage = loadImage("/hud_lr.png", -1);
      openDataFile("/hud.bin");
      jumpEffectImageA = loadImage("/hud.bin", 0);
      jumpEffectImageB = loadImage("/hud.bin", 1);
      itemIconStrip = loadImage("/hud.bin", 2);
      chargeFlashImage = loadImage("/hud.bin", 3);
      hudLabelImage = loadImage("/hud.bin", 4);
      chargeEmptyImage = loadImage("/hud.bin", 5);
      speedBarImage = loadImage("/hud.bin", 6);
      cardImages = new Image[4];
      cardImages[0] = loadImage("/hud.bin", 7);
      cardImages[1] = loadImage("/hud.bin", 17);
      cardImages[2] = loadImage("/hud.bin", 18);
      cardImages[3] = loadImage("/hud.bin", 19);
      for (int index = 0; index < 4; index++) {
        cardW[index] = cardImages[index].getWidth();
        cardH[index] = cardImages[index].getHeight();
      }

      arrowLeftImage = loadImage("/hud.bin", 8);
      loadingFrameA = loadImage("/hud.bin", 9);
      loadingFrameB = loadImage("/hud.bin", 10);
      chargeFullImage = loadImage("/hud.bin", 11);
      softkeyLeftImage = loadImage("/hud.bin", 12);
      softkeyRightImage = loadImage("/hud.bin", 13);
      scrollTileImage = loadImage("/hud.bin", 14);
      sceneScrollTileImage = loadImage("/hud.bin", 15);
      backgroundTile = loadImage("/hud.bin", 16);
      closeDataFile();
      openDataFile("/textbox.bin");
      textBoxImage = loadImage("/textbox.bin", 0);
      textBoxData = loadResource("/textbox.bin", 1);
      closeDataFile();
    } catch (Exception _ex) {
    }

    clockPanelX = screenWidth - 82 >> 1;
    speedBarX = screenWidth - 72 >> 1;
    cardX = new int[4];
    cardY = new int[4];
    cardSpeedShifts = new int[4];
    // The first three cards start just off the left edge, above the bottom margin. The fourth
    // is centered and starts below the screen.
    for (int card = 0; card < 3; card++) {
      cardX[card] = -cardW[card];
      cardY[card] = screenHeight - cardH[card] - 4;
    }
    cardX[3] = screenWidth - cardW[3] >> 1;
    cardY[3] = screenHeight + cardH[3];

    advanceProgress(10);
    new Command(String.valueOf(getTextChars(125)), Command.BACK, 1);
    command = new Command(String.valueOf(getTextChars(123)), Command.OK, 1);
    form = null;

    advanceProgress(10);
    load();
    advanceProgress(10);
    // Clears the low nine bits of saveData[11] and keeps the rest.
    saveData[11] = saveData[11] & 0xFFFFFE00;

    stateBeforeMenu = 0;
    currentLevel = saveData[10];
    // Moves on past a level whose record slot 11 is positive, but only while saveData[10] is below
    // 10, so the index stays within the 11 level records. load must leave saveData[10] in
    // 0..10.
    if (levelTable[currentLevel][11] > 0 && saveData[10] < 10) {
      currentLevel++;
    }

    advanceProgress(10);
    // Incremented once on every initialization.
    saveData[2]++;
    random = new Random();
    // A fixed seed gives the same random sequence on every start.
    random.setSeed(700020007L);
    advanceProgress(10);

    soundData = new byte[soundSlotCount][];
    advanceProgress(10);

    awardTexts = new char[awardTextIds.length][];
    for (int index = 0; index < awardTexts.length; index++) {
      awardTexts[index] = getTextChars(103 + index);
    }
    advanceProgress(10);

    openDataFile(soundFile);
    for (int soundIndex = 0; soundIndex < soundMinDurations.length; soundIndex++) {
      soundData[soundIndex] = loadResource(soundFile, soundIndex);
    }
    closeDataFile();
    advanceProgress(10);

    backgroundOffsetY = 0;
    backgroundOffsetX = 0;
    backgroundDirection = 1;
    backgroundSpeedX = 0;
    backgroundSpeedY = -8;
    drawingText = false;

    loading = false;
    captionText = getTextChars(93);
    captionLayout = wrapText(captionText, '\0', screenWidth2 - 16, 80, 1);

    // Without soundEnabled, music and effects are forced off whatever the flags say.
    if (soundEnabled) {
      musicOn = (optionMask & 1) != 0;
      sfxOn = (optionMask & 2) != 0;
      playMusic(true);
    } else {
      musicOn = false;
      sfxOn = false;
    }

    state = 0;

    // Resets startTime so the loading time is not counted as elapsed game time.
    startTime = System.currentTimeMillis();
  }

  public final synchronized void shutdown() {
    lightsOff();
    // thread is volatile, so other threads see this null at once.
    thread = null;
    System.gc();
    System.gc();
    System.gc();
    System.gc();
  }

    /**
     * Each pass of the main loop measures frame time, updates the current state, applies any
     * pending state change, repaints and sleeps to about 50 ms per frame.
     */
    public final void run() {
        short[] player = null;
        short[][] sprs;
        if ((sprs = sprites) != null) {
            player = sprs[0];
        }
        // The loop waits for this canvas to become current, requesting it again every 20 ms. The
        // screen size is read only after that.
        while (display.getCurrent() != this) {
            display.setCurrent(this); //初始化画面
            try {
                Thread.sleep(20L);
            } catch (Exception _ex) {
            }
        }

        screenWidth = screenWidth2 = getWidth();
        screenHeight = screenHeight2 = getHeight();
        Thread loopThread = Thread.currentThread();
        try {
            // The loop runs only while thread refers to this thread. Setting it to null (menu
            // quit, or an exception) ends the loop after the current pass.
            while (loopThread == thread) {
                int frameTime;
                // frameTime is the time since the previous frame started, and startTime then marks this
                // frame's start. Any mid-frame reset of startTime keeps that wait out of the next
                // frameTime.
                elapsed = frameTime = (int) (System.currentTimeMillis() - startTime);
                startTime = System.currentTimeMillis();
                switch (state) {
                    case 0:
                        initialize();
                        if (state == 0) {
                            player = (sprs = sprites)[0];
                            titleText = String.valueOf(getTextChars(196));
                            enqueue(2, 50, 13, true, 11, 0xff000000, -1, -1);
                            enqueue(1, 50, 14, true, 11, 0xff000000, -1, -1);

                            captionText = null;
                            hintText = null;
                        }
                        break;

                    case 1: { // 游戏运行状态
                        // While countdownTimer runs, gameplay is held and no sprite or timer updates
                        // happen. Level 0 shows its message when levelZeroMessagePending is set, clearing the
                        // flag. Level 4 shows hint 3 once, with bit 4 of saveData[11] recording that
                        // it was shown. levelZeroMessagePending is set again when the timer runs out.
                        if (countdownTimer > 0) {
                            if (currentLevel == 0 && levelZeroMessagePending) {
                                showMessage(getTextChars(22), 0, 0, 0, true, true, true, 1);
                                levelZeroMessagePending = false;
                            } else if (currentLevel == 4 && (saveData[11] & 4) == 0) {
                                playScene(3);
                                saveData[11] |= 4;
                            }
                            if ((countdownTimer -= frameTime) <= 0) {
                                levelZeroMessagePending = true;
                            }
                            doublePressAction = 0;
                            break;
                        }
                        // In a challenge outside challengeType 2, clockTime counts down, and the level
                        // ends once 200 ms or less remain.
                        if (challengeRound > 0 && challengeType != 2 && clockTime <= 200L) {
                            finishLevel();
                            animVariant = 0;
                            screenStep = 0;
                        }
                        // pendingRequest is a one-shot request consumed here. 4 asks through a dialog
                        // and, on result 0, goes to screen 13. 3 goes to the menu with stateBeforeMenu
                        // set to 1, so the menu shows the first icon.
                        if (pendingRequest != 0) {
                            if (pendingRequest == 4) {
                                if (runDialog(getTextChars(95), null, 2) == 0) {
                                    loading = true;
                                    repaintSafely();
                                    if (restoreAudio) {
                                        sfxOn = true;
                                        musicOn = true;
                                    }
                                    nextState = 13;
                                }
                            } else if (pendingRequest == 3) {
                                titleText = String.valueOf(getTextChars(198)) + " - " + playerName;
                                loading = true;
                                repaintSafely();
                                nextState = 11;
                                stateBeforeMenu = state;
                                if (state == 1 && soundEnabled
                                        && musicOn) {
                                    playMusic(true);
                                }
                            }
                            pendingRequest = 0;
                        }

                        // standingTime accumulates frame time only while player[3] is 0 or 11, and
                        // wraps to 0 after 5000 ms. Any other player[3] clears it.
                        if (player[3] != 0 && player[3] != 11
                                || (standingTime += frameTime) > 5000) {
                            standingTime = 0;
                        }
                        // currentSpriteIndex is a field and holds the index being updated for the whole
                        // loop.
                        int spriteCount = sprs.length;
                        currentSpriteIndex = 0;
                        for (; currentSpriteIndex < spriteCount; currentSpriteIndex++) {
                            short[] spr;
                            if ((spr = sprs[currentSpriteIndex]) != null) {
                                updateSprite(currentSpriteIndex, frameTime);
                                int animRow = spr[4];
                                if (currentSpriteIndex == 0
                                        && spr[3] >= 5) {
                                    animRow = spr[3] + 5;
                                }
                                // Rows above 0 animate only while spr[6] is not -1; row 0 always
                                // animates. spr[6] of -1 marks an animation that has stopped and
                                // is no longer stepped. For the player, spr[3] of 5 or more
                                // selects row spr[3] + 5 instead of spr[4].
                                if ((animRow > 0 && spr[6] != -1)
                                        || animRow == 0) {
                                    short frameTimeLeft;
                                    // spr[7] is the time left on the current frame and is counted
                                    // down only while non-negative, so a negative value advances
                                    // the frame at once. The next duration is added to the
                                    // leftover rather than assigned, keeping the overshoot: 20 ms
                                    // past the end of a frame followed by a 100 ms frame leaves
                                    // 80.
                                    if ((frameTimeLeft = spr[7]) >= 0) {
                                        frameTimeLeft -= frameTime;
                                    }
                                    if (frameTimeLeft < 0) {
                                        spr[6]++;
                                        // In an animTable row the frame count is (length - 3) / 2,
                                        // and frame f's duration sits at 4 + 2f. A row of 11
                                        // entries has 4 frames, with durations at 4, 6, 8 and 10.
                                        if (spr[6] >= (animTable[animRow].length - 3 >> 1)) {
                                            // At the end of the row, sprites of type 6 or 3 in
                                            // worldIndex 0 stop with spr[6] = -1, type 30 is
                                            // removed from the array, and all others loop to frame
                                            // 0.
                                            if (spr[0] != 6 && spr[0] != 3
                                                    || worldIndex != 0) {
                                                if (spr[0] == 30) {
                                                    sprs[currentSpriteIndex] = null;
                                                } else {
                                                    spr[6] = 0;
                                                    frameTimeLeft += animTable[animRow][4];
                                                }
                                            } else {
                                                spr[6] = -1;
                                            }
                                        } else {
                                            frameTimeLeft += animTable[animRow][4 + (spr[6] << 1)];
                                        }
                                        if (currentSpriteIndex == 0) {
                                            int targetHeading = 0;
                                            // headingX takes the sign of spr[15] with the size of
                                            // spr[16], and headingY takes the sign of spr[16] with the
                                            // size of spr[15]. The target heading below is derived
                                            // from this pair.
                                            int signX = spr[15] < 0 ? -1
                                                    : 1;
                                            int signY = spr[16] < 0 ? -1
                                                    : 1;
                                            int headingX = signX
                                                    * Math
                                                            .abs(spr[16]);
                                            int headingY = signY
                                                    * Math
                                                            .abs(spr[15]);
                                            // The target heading is kept from spr[18] while
                                            // airborne with spr[13] at 0. It comes from the headingX/headingY
                                            // pair when spr[13] is non-zero and either is
                                            // non-zero, and it is 0 for the rest of that branch.
                                            // Otherwise it comes from the contact type: 4 gives 0,
                                            // 1 gives 270, 2 gives 90, and any other type leaves
                                            // 0.
                                            if (airborne
                                                    && spr[13] == 0) {
                                                targetHeading = spr[18];
                                            } else if (airborne || headingX != 0
                                                    || headingY != 0) {
                                                if (spr[13] != 0
                                                        && (headingX != 0 || headingY != 0)) {
                                                    if (headingX == 0) {
                                                        // With no headingX component the heading is 0 for headingY >= 0
                                                        // and 180 otherwise. With no headingY component it is 90
                                                        // for positive headingX and 270 for negative.
                                                        targetHeading = headingY >= 0 ? 0 : 180;
                                                    } else if (headingY == 0) {
                                                        targetHeading = 90 * (headingX <= 0 ? 3
                                                                : 1);
                                                    } else {
                                                        boolean negativeX = false;
                                                        boolean negativeY = false;
                                                        int slopeTable[] = angleTable;
                                                        int absoluteX = headingX;
                                                        int absoluteY = headingY;
                                                        if (absoluteX < 0) {
                                                            negativeX = true;
                                                            absoluteX = -absoluteX;
                                                        }
                                                        if (absoluteY < 0) {
                                                            negativeY = true;
                                                            absoluteY = -absoluteY;
                                                        }
                                                        // This is the slope of the two magnitudes in 8.8
                                                        // fixed point: 3 and 2 give (3 << 8) / 2 = 384. absoluteY
                                                        // is never 0 here because headingY == 0 took the branch
                                                        // above. The table is searched for the pair of
                                                        // entries that brackets the slope, and the pair's
                                                        // index gives the heading in 18 degree steps. If no
                                                        // pair brackets it, targetHeading stays 0.
                                                        int slope = (absoluteX << 8)
                                                                / absoluteY;
                                                        int lastIndex = slopeTable.length - 1;
                                                        // Stopping one short of the end keeps slopeTable[tableIndex + 1]
                                                        // inside the table.
                                                        for (int tableIndex = 0; tableIndex < lastIndex; tableIndex++) {
                                                            if (slopeTable[tableIndex] <= slope
                                                                    && slopeTable[tableIndex + 1] > slope) {
                                                                targetHeading = tableIndex * 18;
                                                                if (slope
                                                                        - slopeTable[tableIndex] > slopeTable[tableIndex + 1]
                                                                        - slope) {
                                                                    targetHeading += 18;
                                                                }
                                                                break;
                                                            }
                                                        }

                                                        // The lookup works on magnitudes. A negative headingX
                                                        // mirrors the angle (54 becomes 306), and a negative
                                                        // headingY then adds half a circle (306 becomes 126).
                                                        if (negativeX) {
                                                            targetHeading = (-targetHeading + 360) % 360;
                                                        }
                                                        if (negativeY) {
                                                            targetHeading = (targetHeading + 180) % 360;
                                                        }
                                                    }
                                                } else {
                                                    targetHeading = 0;
                                                }
                                            } else if (contactType == 4) {
                                                targetHeading = 0;
                                            } else if (contactType == 1) {
                                                targetHeading = 270;
                                            } else if (contactType == 2) {
                                                targetHeading = 90;
                                            }
                                            // spr[18] holds the target heading and spr[17] the
                                            // heading being shown, which turns toward it step by
                                            // step.
                                            spr[18] = (short) targetHeading;
                                            short shownHeading = spr[17];
                                            // When the shown heading spr[17] differs from the
                                            // target, both are mapped into -179..180. The heading
                                            // then moves 20 degrees toward the target while the
                                            // gap is over 20, otherwise 5, and wraps back into
                                            // 0..359. Current 350 and target 30 become -10 and 30,
                                            // a gap of 40, so the heading moves to 10.
                                            if (targetHeading != shownHeading) {
                                                // 朝向每帧向目标角度转动一步
                                                int shownAngle = shownHeading > 180 ? shownHeading - 360 : shownHeading;
                                                int target = targetHeading > 180 ? targetHeading - 360 : targetHeading;
                                                int gap = target - shownAngle;
                                                if (gap < 0) {
                                                    gap = -gap;
                                                }
                                                int turnStep = gap > 20 ? 20 : 5;
                                                if (target <= shownAngle) {
                                                    turnStep = -turnStep;
                                                }
                                                int next;
                                                if ((next = shownAngle + turnStep) < 0) {
                                                    next += 360;
                                                } else if (next >= 360) {
                                                    next -= 360;
                                                }
                                                // gapLeft is the gap left after the step. If its sign is
                                                // opposite to the step, the target was passed and
                                                // the heading snaps to it. From 28 toward 30 a step
                                                // of 5 gives 33, a gap of -3, so the heading becomes
                                                // 30.
                                                int gapLeft = target - (next > 180 ? next - 360 : next);
                                                if (turnStep > 0 && gapLeft < 0
                                                        || turnStep < 0 && gapLeft > 0) {
                                                    next = targetHeading;
                                                }
                                                spr[17] = (short) next;
                                            }
                                        }
                                    }
                                    // The frame timer is written back only for sprites that were
                                    // stepped above.
                                    spr[7] = frameTimeLeft;
                                }
                            }
                        }
                        // On worldIndex 2 triggerTimer fires once, setting sprite 23's fields 3
                        // and 4 to 7 and 25.
                        if (worldIndex == 2 && triggerTimer > 0
                                && (triggerTimer -= frameTime) <= 0) {
                            int triggerSpriteIndex = findSprite(23, 0);
                            sprs[triggerSpriteIndex][3] = 7;
                            sprs[triggerSpriteIndex][4] = 25;
                        }
                        // alertX is stepped by 4 per frame, not per millisecond. With saveData[10] at
                        // 8 it climbs to 5000 (1250 frames from 0, about 62 s at the 50 ms pace)
                        // before the message and screen 13. With saveData[10] at 6 it falls to 3300
                        // and stops.
                        if (saveData[10] == 8 && alertActive
                                && (alertX += 4) >= 5000) {
                            showMessage(getTextChars(34), 0, 0, 0, true,
                                    true, true, 1);
                            loading = true;
                            repaintSafely();
                            alertActive = false;
                            alertX = 0;
                            nextState = 13;
                        }
                        if (saveData[10] == 6 && alertActive
                                && (alertX -= 4) <= 3300) {
                            alertActive = false;
                            alertX = alertY = 0;
                        }
                        int foeIndex;
                        // onPlayerHit runs only when all of these hold: saveData[10] is 3; sprite 13
                        // is in state 2, within a screen width horizontally and 160 pixels
                        // vertically of the player; the player is within 19 pixels of (alertX,
                        // alertY) on both axes; and player field 22 is 0.
                        if (saveData[10] == 3 && (foeIndex = findSprite(13, 0)) != -1
                                && sprs[foeIndex][3] == 2
                                && Math.abs(sprs[foeIndex][1] - player[1]) < screenWidth
                                && Math.abs(sprs[foeIndex][2] - player[2]) < 160
                                && Math.abs(player[1] - alertX) <= 19
                                && Math.abs(player[2] - alertY) <= 19
                                && sprs[0][22] == 0) {
                            onPlayerHit();
                        }
                        // When bossTurnTimer runs out, sprite 17's field 5 flips once between 2 and
                        // 6.
                        if (bossTurnTimer > 0 && (bossTurnTimer -= frameTime) <= 0) {
                            int bossIndex = findSprite(17, 0);
                            if (sprs[bossIndex][5] == 2) {
                                sprs[bossIndex][5] = 6;
                            } else {
                                sprs[bossIndex][5] = 2;
                            }
                        }
                        if (jumpEffectTimer > 0) {
                            jumpEffectTimer -= frameTime;
                        }
                        // alphaLayerScrollX advances by (playerSpeedX >> 4) + 1 per frame, e.g. 3 at playerSpeedX 32. If
                        // that leaves it at 0 or below, it is bumped by one more.
                        if ((alphaLayerScrollX += (playerSpeedX >> 4) + 1) <= 0) {
                            alphaLayerScrollX++;
                        }
                        // scrollDirection 0..7 picks scroll directions clockwise from up: 0 up, 2 right,
                        // 4 down, 6 left, with the odd values as the diagonals between. Each move
                        // is panStep pixels. The flag tells scrollView that the sub-tile offset has
                        // reached 0 or 16.
                        if (scrollDirection >= 0) {
                            if (scrollDirection < 2 || scrollDirection == 7) {
                                scrollView(0, -panStep, camOffsetY - panStep <= 0);
                            }
                            if (scrollDirection > 0 && scrollDirection < 4) {
                                scrollView(panStep, 0, camOffsetX + panStep >= 16);
                            }
                            if (scrollDirection > 2 && scrollDirection < 6) {
                                scrollView(0, panStep, camOffsetY + panStep >= 16);
                            }
                            if (scrollDirection > 4) {
                                scrollView(-panStep, 0, camOffsetX - panStep <= 0);
                            }
                        }
                        // player[5] follows the sign of player[13] with a dead zone. It becomes 2
                        // at 1 or above and 6 at -1 or below, and 0 leaves it as is. facingLeft
                        // mirrors which of the two was set last.
                        if (facingLeft && player[13] >= 1) {
                            player[5] = 2;
                            facingLeft = false;
                        } else if (!facingLeft && player[13] <= -1) {
                            player[5] = 6;
                            facingLeft = true;
                        }
                        tickCount += 1L;
                        // Per-layer counters step on frames where tickCount & mask is 0, so a mask
                        // of 3 steps every fourth frame and a mask of 0 disables the counter. They
                        // wrap to 0 at 240.
                        for (int n = 0; n < layerCount; n++) {
                            if (layerStepMasks[worldIndex][n] != 0) {
                                if ((tickCount & layerStepMasks[worldIndex][n]) == 0L) {
                                    layerScrollX[n]++;
                                }
                                if (layerScrollX[n] >= 240) {
                                    layerScrollX[n] = 0;
                                }
                            }
                        }

                        // panDistanceX and panDistanceY are the player's position relative to the view origin (tile
                        // index << tileShift plus the sub-tile offset), shifted by 19. panView
                        // runs only when either is non-zero.
                        int panDistanceX = -19 + player[1]
                                - ((viewTileX << tileShift) + camOffsetX);
                        int panDistanceY = -19 + player[2]
                                - ((viewTileY << tileShift) + camOffsetY);
                        // Both are reduced modulo the map size in pixels. Java's % keeps the sign,
                        // so each result lies strictly between minus and plus that size.
                        panDistanceY %= mapRows << tileShift;
                        panDistanceX %= mapCols << tileShift;
                        // The horizontal lead depends on facing, in 16 pixel steps of viewCols.
                        // With viewCols 8, facing with facingLeft set gives 38 - 6 * 16 = -58,
                        // otherwise -2 * 16 = -32.
                        if (facingLeft) {
                            panDistanceX += 38 - ((viewCols - viewCols / 4) << 4);
                        } else {
                            panDistanceX -= (viewCols / 4) << 4;
                        }
                        // The player is centred vertically in the height left after subtracting
                        // borderSize << (tileShift + 1), i.e. twice borderSize tile heights. With
                        // tileShift 4, borderSize 2 and a 208 pixel screen this is (208 - 64) / 2
                        // = 72.
                        panDistanceY -= (screenHeight - (borderSize << tileShift + 1)) / 2;
                        // panStep is the per-frame scroll step and adapts to the distance left. From
                        // 0 it restarts at 1. It shrinks (halving below 8, else minus 4) once it
                        // exceeds both distances. It grows (doubling below 8, else plus 4) while
                        // under 16 and either distance is more than four times panStep. Growth runs
                        // 1, 2, 4, 8, 12, 16, so 16 is the largest step; shrinking runs 16, 12, 8,
                        // 4, 2, 1, 0.
                        if (panStep == 0) {
                            panStep++;
                        } else if (panStep > Math.abs(panDistanceX)
                                && panStep > Math.abs(panDistanceY)) {
                            if (panStep < 8) {
                                panStep >>= 1;
                            } else {
                                panStep -= 4;
                            }
                        } else if (panStep < 16
                                && (panStep << 2 < Math.abs(panDistanceX) || panStep << 2 < Math
                                .abs(panDistanceY))) {
                            if (panStep < 8) {
                                panStep <<= 1;
                            } else {
                                panStep += 4;
                            }
                        }
                        if (panDistanceX != 0 || panDistanceY != 0) {
                            panView(panDistanceX, panDistanceY, 1, panStep, panStep);
                        }
                        int absoluteSpeed;
                        // smoothedSpeed follows |playerSpeedX| by at most 10 per frame without overshooting:
                        // from 0 toward 35 it goes 10, 20, 30, 35.
                        if ((absoluteSpeed = Math.abs(playerSpeedX)) < smoothedSpeed) {
                            smoothedSpeed -= 10;
                            if (absoluteSpeed > smoothedSpeed) {
                                smoothedSpeed = absoluteSpeed;
                            }
                        } else if (absoluteSpeed > smoothedSpeed) {
                            smoothedSpeed += 10;
                            if (absoluteSpeed < smoothedSpeed) {
                                smoothedSpeed = absoluteSpeed;
                            }
                        }
                        if (challengeRound > 0 && challengeType != 2) {
                            clockTime -= frameTime;
                        } else {
                            clockTime += frameTime;
                        }
                        int seconds;
                        // clockTime is in milliseconds but is divided by 1024, so each shown
                        // second lasts 1.024 s: 61440 ms shows as 01:00. The seconds digits are
                        // rebuilt only when the shown second changes, and the minute digits only
                        // when the minute changes. Two digits hold minutes 0..99.
                        if ((seconds = (int) (clockTime >> 10)) != clockSeconds) {
                            int minute = seconds / 60;
                            int second = seconds - minute * 60;
                            if (clockMinutes != minute) {
                                clockChars[0] = (char) (48 + minute / 10);
                                clockChars[1] = (char) (48 + minute % 10);
                                clockMinutes = minute;
                            }
                            clockChars[3] = (char) (48 + second / 10);
                            clockChars[4] = (char) (48 + second % 10);
                            clockSeconds = seconds;
                        }
                        if (slotBlinkTimer > 0) {
                            slotBlinkTimer -= frameTime;
                        }
                        // These are two score counters. While pending[j] is positive, up to
                        // countSteps[j] of it moves into counters[j] each frame and bannerHoldTimers[j] is
                        // held at 2000: pending 25 with countSteps 10 moves 10, 10, 5. When pending
                        // empties, awardKinds[j] becomes -1.
                        for (int j = 0; j < 2; j++) {
                            int remainingValue;
                            if (pending[j] > 0) {
                                bannerHoldTimers[j] = 2000;
                                if (bannerOffsets[j] >= -1) {
                                    if (countSteps[j] < pending[j]) {
                                        counters[j] += countSteps[j];
                                        pending[j] -= countSteps[j];
                                    } else {
                                        counters[j] += pending[j];
                                        pending[j] = 0;
                                        awardKinds[j] = -1;
                                    }
                                    remainingValue = counters[j];
                                    for (int labelPosition = labelLengths[j] - 1;
                                         labelPosition >= 0;
                                         labelPosition--) {
                                        if (remainingValue > 0) {
                                            // The counter is written right-aligned into the label
                                            // as letters from 'A', one per decimal digit, with 'A'
                                            // for 0. Leading positions are filled with 'A', so a
                                            // counter of 0 writes all 'A'. Digits beyond the label
                                            // length are dropped.
                                            labelText[j][labelPosition] = (char) (65 + remainingValue % 10);
                                            remainingValue /= 10;
                                        } else {
                                            labelText[j][labelPosition] = 'A';
                                        }
                                    }

                                } else {
                                    // While bannerOffsets[j] is below -1, it slides toward 0 by frameTime / 4 per
                                    // frame (12 at 50 ms), and the transfer waits.
                                    bannerOffsets[j] += frameTime >> 2;
                                    if (bannerOffsets[j] > 0) {
                                        bannerOffsets[j] = 0;
                                    }
                                }
                                continue;
                            }
                            if (bannerHoldTimers[j] > 0) {
                                bannerHoldTimers[j] -= frameTime;
                            }
                            if (bannerHoldTimers[j] < 0) {
                                bannerHoldTimers[j] = 0;
                            }
                            // Once pending is empty and bannerHoldTimers[j] has run out, bannerOffsets[j] slides
                            // down toward bannerHiddenOffsets[j] by frameTime / 4 per frame, never below it.
                            if (bannerHoldTimers[j] == 0 && bannerOffsets[j] > bannerHiddenOffsets[j]) {
                                bannerOffsets[j] -= frameTime >> 2;
                                if (bannerOffsets[j] < bannerHiddenOffsets[j]) {
                                    bannerOffsets[j] = bannerHiddenOffsets[j];
                                }
                            }
                            // This is checked on each pass that does not take the pending branch.
                            // It clears awardStreak once the second counter's timer is below 1000.
                            if (bannerHoldTimers[1] < 1000) {
                                awardStreak = 0;
                            }
                        }

                        // itemIconTimer runs only while bannerOffsets[0] is 0. Once non-zero it advances by
                        // frame time and returns to 0 at 512; at 0 it stays 0.
                        if (bannerOffsets[0] == 0) {
                            if (itemIconTimer > 0) {
                                itemIconTimer += frameTime;
                            }
                            if (itemIconTimer >= 512) {
                                itemIconTimer = 0;
                            }
                        }

                        // Cards 0..2 slide right and wrap to -width once past the right edge. A
                        // card at or left of -width is parked and does not move. The step is frameTime >>
                        // cardSpeedShifts, with a floor of 1 pixel per frame.
                        for (int cardIndex = 0; cardIndex < 3; cardIndex++)
                            if (cardX[cardIndex] > -cardW[cardIndex]) {
                                // The shift grows near the centred position, so cards slow down
                                // there. A card exactly centred gets shift 8 and moves 1 pixel at
                                // a 50 ms frame; one 24 pixels away gets shift 2 and moves 12.
                                cardSpeedShifts[cardIndex] = 8 - (Math
                                        .abs((screenWidth - cardW[cardIndex] >> 1)
                                                - cardX[cardIndex]) >> 2);
                                // The shift is held at 2, the fastest pace, whenever it would fall
                                // below 2. It is also held at 2 while the next card (card 3 for
                                // card 2) is still showing.
                                if (cardSpeedShifts[cardIndex] < 2
                                        || (cardIndex < 2 && cardX[cardIndex + 1] > -cardW[cardIndex + 1])
                                        || (cardIndex == 2 && cardY[3] < screenHeight
                                        + cardH[3])) {
                                    cardSpeedShifts[cardIndex] = 2;
                                }
                                int cardStep;
                                if ((cardStep = frameTime >> cardSpeedShifts[cardIndex]) < 1) {
                                    cardStep = 1;
                                }
                                cardX[cardIndex] += cardStep;
                                if (cardX[cardIndex] >= screenWidth + cardW[cardIndex]) {
                                    cardX[cardIndex] = -cardW[cardIndex];
                                }
                            }
                        // Card 3 rises the same way, slowing near its resting height screenHeight
                        // - cardH - 12, with a floor shift of 3. It is parked while at or below
                        // screenHeight + cardH.
                        if (cardY[3] < screenHeight + cardH[3]) {
                            cardSpeedShifts[3] = 10 - (Math
                                    .abs((screenHeight - cardH[3] - 12) - cardY[3]) >> 2);
                            if (cardSpeedShifts[3] < 3) {
                                cardSpeedShifts[3] = 3;
                            }
                            int riseStep;
                            if ((riseStep = frameTime >> cardSpeedShifts[3]) < 1) {
                                riseStep = 1;
                            }
                            cardY[3] -= riseStep;
                            // Once y reaches screenHeight - 4 * (cardH + 12), the card jumps back
                            // below the screen and stops.
                            if (cardY[3] <= screenHeight - (cardH[3] + 12 << 2)) {
                                cardY[3] = screenHeight + cardH[3];
                            }
                        }
                        break;
                    }

                    case 2: //主菜单
                        introSceneImageA = null;
                        introSceneImageB = null;

                        // Every 50 ms, animVariant climbs by 10 until it is 5 or more, then holds at
                        // 5. This is paused while the exit animation on screen 12 is pending.
                        if ((animTimer -= frameTime) <= 0
                                && nextState != 12) {
                            if (animVariant < 5) {
                                animVariant += 10;
                            } else {
                                animVariant = 5;
                            }
                            animTimer = 50;
                        }
                        if (pendingRequest != 0) {
                            if (pendingRequest == 121) {
                                showMessage(getTextChars(121), 5, screenWidth2 - 10,
                                        screenHeight2 - 10, true, false, false, -1);
                            }
                            pendingRequest = 0;
                        }

                        // chosenIndex is a one-shot selection, cleared after use. In the top menu
                        // (activeMenu 0), each entry starts the exit animation from icon 6 and
                        // sets menuTargetState as the screen to enter afterwards. In the settings menu,
                        // settingsRowIds maps the entry to an option code.
                        if (chosenIndex != -1) {
                            if (activeMenu == 0) {
                                screenStep = 6;
                                animVariant = -30 + 28 * screenStep;
                                nextState = 12;
                                switch (chosenIndex + 11) {
                                    case 11:
                                        if (stateBeforeMenu == 1) {
                                            menuTargetState = 1;
                                        } else {
                                            if (levelTable[0][11] == 0) {
                                                menuTargetState = 3;
                                            } else {
                                                menuTargetState = 13;
                                            }
                                        }
                                        doublePressAction = 0;
                                        keyAction = 0;
                                        break;

                                    case 12:
                                        challengeRound = 0;
                                        saveData[3]++;
                                        menuTargetState = 3;
                                        break;

                                    case 13:
                                        try {
                                            TheMidlet.instance
                                                    .platformRequest("http://portal.example/more");
                                        } catch (Exception _ex) {
                                        }
                                        // Clearing thread ends the loop after this pass, alongside
                                        // the midlet quitting.
                                        thread = null;
                                        midlet.quit();
                                        break;

                                    case 14:
                                        nextState = 2;
                                        activeMenu = 1;
                                        settingsCursor = 0;
                                        break;

                                    case 15:
                                        menuTargetState = 7;
                                        break;

                                    case 16:
                                        menuTargetState = 8;
                                        break;

                                    case 17:
                                        menuTargetState = 10;
                                        break;

                                    default:
                                        break;
                                }
                            } else {
                                switch (settingsRowIds[chosenIndex]) {
                                    case 21:
                                        musicOn = !musicOn;
                                        soundEnabled = true;
                                        restoreAudio = false;
                                        if (musicOn) {
                                            playMusic(true);
                                        } else {
                                            stopMusic();
                                        }
                                        break;

                                    case 22:
                                        sfxOn = !sfxOn;
                                        soundEnabled = true;
                                        restoreAudio = false;
                                        break;

                                    case 24:
                                        vibraOn = !vibraOn;
                                        break;

                                    case 25:
                                        backlightOn = !backlightOn;
                                        if (backlightOn) {
                                            flashLights(100);
                                        } else {
                                            lightsOff();
                                        }
                                        break;

                                    case 26:
                                        // borderSize cycles 0..3. The back buffer is dropped and
                                        // then rebuilt around the player's position, unless
                                        // worldIndex is 20.
                                        if (++borderSize > 3) {
                                            borderSize = 0;
                                        }
                                        if (backBuffer != null) {
                                            backBuffer = null;
                                            System.gc();
                                            System.gc();
                                            System.gc();
                                            System.gc();
                                            if (worldIndex != 20) {
                                                buildView(sprites[0][1], sprites[0][2]);
                                            }
                                        }
                                        break;

                                    case 27:
                                        invulnerable = !invulnerable;
                                        break;

                                    case 28:
                                        activeMenu = 0;
                                        savePreferences();
                                        break;

                                    default:
                                        break;
                                }
                            }
                            chosenIndex = -1;
                        }
                        break;

                    case 3: //新游戏
                        // A save exists when levelTable[0][11] is non-zero. A non-zero result from
                        // the first dialog returns to the menu, and result 0 from the second
                        // clears fields 0..3 of every level row. Field 11 is cleared for all rows
                        // either way.
                        if (levelTable[0][11] != 0) {
                            if (runDialog(getTextChars(96), null, 2) != 0) {
                                nextState = 11;
                                break;
                            }

                            if (runDialog(getTextChars(3), null, 2) == 0) {
                                for (int levelRow = 0; levelRow < levelTable.length; levelRow++) {
                                    levelTable[levelRow][1] = 0;
                                    levelTable[levelRow][3] = 0;
                                    levelTable[levelRow][0] = 0;
                                    levelTable[levelRow][2] = 0;
                                }

                            }
                        }
                        for (int levelRow = 0; levelRow < levelTable.length; levelRow++) {
                            levelTable[levelRow][11] = 0;
                        }

                        // With the engine option on, player fields 21 and 19 are set to 5 and 31;
                        // with it off, to 1 and 0.
                        sprites[0][21] = invulnerable ? (short) 5 : (short) 1;
                        sprites[0][19] = invulnerable ? (short) 31 : (short) 0;
                        saveData[11] = 0;

                        currentLevel = 0;
                        saveData[10] = 0;
                        nextState = 1;
                        break;

                    case 4: {
                        // animTick packs a stage in the bits above the low 5 and a step in the low
                        // 5 bits. When the step reaches 30 and the stage is 0..2, images for stage
                        // + 2 are loaded: 0x5E is stage 2, step 30, so it loads 4. The intro scene images
                        // are dropped and collection requested first.
                        if (animCodes[0] == 13 && (animTick & 0x1f) >= 30) {
                            introSceneImageA = null;
                            introSceneImageB = null;
                            System.gc();
                            System.gc();
                            System.gc();
                            System.gc();
                            if (animTick >> 5 <= 2) {
                                loadIntroImages((animTick >> 5) + 2);
                            }
                        }

                        // While animTick is non-zero, animCodes[0] is not -3, and firePressed and
                        // skippable[0] are not both set, the loop only repaints and sleeps.
                        // The sleep tops the frame up to 60 ms when this frame took under 50.
                        if (animTick != 0 && (!firePressed || !skippable[0])
                                && animCodes[0] != -3) {
                            repaintSafely();
                            if (60 - frameTime > 10) {
                                try {
                                    Thread.sleep(60 - frameTime);
                                } catch (Exception ex) {
                                }
                            }
                            break;
                        }
                        boolean shouldAdvance = false;
                        // The screen advances after 30000 ms without completion, or at once when
                        // firePressed and skippable[0] are both set. The timer restarts at 30000
                        // when it fires.
                        if ((loadProgress -= frameTime) < 0) {
                            loadProgress = 30000;
                            shouldAdvance = true;
                        }
                        if (firePressed && skippable[0]) {
                            shouldAdvance = true;
                        }
                        if (firePressed && actionQueue[0] == 1) {
                            loading = true;
                            repaintSafely();
                        }
                        // firePressed is cleared on every pass that reaches here, so each setting of it
                        // is acted on once.
                        firePressed = false;
                        if (shouldAdvance) {
                            advanceScreen(false);
                            break;
                        }
                        repaintSafely();
                        try {
                            Thread.sleep(1L);
                        } catch (Exception ex) {
                        }
                        break;
                    }

                    case 7:
                        showMessage(getTextChars(84), 5, screenWidth2 - 6,
                                screenHeight2 - 10, true, false, false, -1);
                        titleText = String.valueOf(getTextChars(198)) + " - " + playerName;
                        nextState = 2;
                        break;

                    case 8:
                        showMessage(
                                "示例游戏工作室\\客服邮箱：service@support.example\\客服电话：01000000000"
                                        .toCharArray(), 5, screenWidth2 - 10,
                                screenHeight2 - 10, true, false, false, -1);
                        titleText = String.valueOf(getTextChars(198)) + " - " + playerName;
                        nextState = 2;
                        break;

                    case 11:
                        sceneScrollTileImage = null;
                        introImage = null;
                        if ((animTimer -= frameTime) <= 0) {
                            // The first icon is shown only when a save exists (levelTable[0][11]
                            // non-zero) or stateBeforeMenu is 1. Otherwise the column starts at index 1
                            // and rows shift up by one.
                            boolean firstIconShown = (levelTable[0][11] != 0 || stateBeforeMenu == 1);

                            animTimer = 50;
                            if (screenStep == -1) {
                                if ((animVariant += 10) >= 5) {
                                    screenStep = !firstIconShown ? 1 : 0;
                                    animVariant = -30
                                            + ((screenHeight2 - -30 - menuSideImage
                                            .getHeight()) >> 1);
                                    animVariant = (animVariant / 28 & 1) == 0 ? screenWidth + 30
                                            : -30;
                                    mainMenuCursor = screenStep;
                                }
                            } else {
                                // This is the left edge of the 83 pixel icon column: on a 176
                                // pixel screen, 176 - (16 >> 2) - 83 = 89.
                                int columnLeft = screenWidth2 - (screenWidth2 - 160 >> 2) - 83;
                                // This is the top row of the column, centred against
                                // menuSideImage. For a 208 pixel screen and a 40 pixel image, -30 + (238 -
                                // 40) / 2 = 69. Rows are 28 pixels apart.
                                int columnTop = -30 + ((screenHeight2 - -30 - menuSideImage
                                        .getHeight()) >> 1);
                                int iconY = columnTop + 28 * (screenStep + (!firstIconShown ? -1 : 0));
                                // Row parity decides the side an icon enters from. Every 50 ms it
                                // moves 30 pixels until it reaches its target x. Then two shape
                                // entries are placed at its edges in map coordinates (screen
                                // position plus view origin) and the next icon starts. After icon
                                // 6, screen 2 takes over.
                                boolean enterFromLeft = (iconY / 28 & 1) != 0;
                                int iconLeft = columnLeft + (83 - menuIcons[screenStep].getWidth() >> 1);
                                int iconRight = columnLeft + (83 + menuIcons[screenStep].getWidth() >> 1);
                                if ((enterFromLeft && iconLeft > animVariant)
                                        || (!enterFromLeft && iconLeft < animVariant)) {
                                    animVariant += enterFromLeft ? 30 : -30;
                                } else {
                                    spawnParticles(0, (enterFromLeft ? iconLeft
                                                    : iconRight - 10)
                                                    + ((viewTileX << tileShift) + camOffsetX),
                                            iconY
                                                    + ((viewTileY << tileShift) + camOffsetY),
                                            6, 0);
                                    spawnParticles(3, (enterFromLeft ? iconRight - 10
                                                    : iconLeft)
                                                    + ((viewTileX << tileShift) + camOffsetX),
                                            iconY
                                                    + ((viewTileY << tileShift) + camOffsetY),
                                            6, 0);
                                    if (!enterFromLeft) {
                                        animVariant = -30;
                                    } else {
                                        animVariant = screenWidth + 30;
                                    }
                                    if (screenStep < 6) {
                                        screenStep++;
                                    } else {
                                        introSceneImageA = null;
                                        introSceneImageB = null;
                                        nextState = 2;
                                        animVariant = -60;
                                    }
                                }
                            }
                        }
                        break;

                    case 12:
                        if ((animTimer -= frameTime) <= 0) {
                            animTimer = 50;
                            if (animVariant < screenHeight) {
                                // During the exit animation, animVariant advances every 50 ms by (7 +
                                // screenHeight2 / 32 - screenStep) * 5, so higher indices move
                                // slower. For a 208 pixel screen and icon 6 that is 35. Once past
                                // the bottom, the next icon up starts from its own row.
                                animVariant += (7 + (screenHeight2 >> 5) - screenStep) * 5;
                            } else {
                                animVariant = -30
                                        + ((screenHeight2 - -30 - menuSideImage
                                        .getHeight()) >> 1) + 28 * screenStep;
                                boolean firstIconShown = (levelTable[0][11] != 0 || stateBeforeMenu == 1);
                                if (screenStep > (!firstIconShown ? 1 : 0)) {
                                    screenStep--;
                                } else {
                                    titleText = String
                                            .valueOf(getTextChars(196));
                                    screenStep--;
                                    // After the last icon leaves, the chosen target is applied.
                                    // menuTargetState 10 is written to state directly, so the release
                                    // and load step below is skipped for it.
                                    if (menuTargetState == 10) {
                                        state = 10;
                                    } else {
                                        nextState = menuTargetState;
                                    }
                                }
                            }
                        }
                        break;

                    case 13:
                        // pendingRequest 1 shows a message. pendingRequest 4 leaves for the menu, with
                        // stateBeforeMenu taking the current state.
                        if (pendingRequest != 0) {
                            if (pendingRequest == 1) {
                                showMessage(getTextChars(81), 0, 0, 0, true, true, true, 0);
                            } else if (pendingRequest == 4) {
                                loading = true;
                                repaintSafely();
                                releaseGameImages();
                                titleText = String.valueOf(getTextChars(198)) + " - " + playerName;
                                nextState = 11;
                                stateBeforeMenu = state;
                                if (state == 1 && soundEnabled && musicOn) {
                                    playMusic(true);
                                }
                            }
                            pendingRequest = 0;
                        }
                        break;

                    case 14: //游戏结算
                        // Level 0 records completion right away, without the tally. The play count
                        // goes in field 5 and accumulated seconds in field 4. Field 11 becomes 2
                        // if counters[0] reached 50, else 1, and a 2 is never lowered. The game is
                        // saved and screen 13 entered.
                        if (currentLevel == 0) {
                            if (levelZeroMessagePending) {
                                levelZeroMessagePending = false;
                                showMessage(getTextChars(53), 10, screenWidth2 - 20,
                                        screenHeight2 - 20, true, true, true, 0);
                                showMessage(getTextChars(46), 10, screenWidth2 - 20,
                                        screenHeight2 - 20, true, true, true, 1);
                            }
                            frozen = true;
                            dialogCommand = -1;
                            int playedLevel = saveData[10];
                            levelTable[playedLevel][5]++;
                            levelTable[playedLevel][4] += clockSeconds;
                            if (levelTable[playedLevel][11] < 2) {
                                levelTable[playedLevel][11] = counters[0] >= 50 ? 2
                                        : 1;
                            }
                            loading = true;
                            repaintSafely();
                            saveGame(1);
                            nextState = 13;
                            currentLevel++;
                            break;
                        }
                        // screenStep 5 waits for alertX to reach -30 before the tally starts.
                        if (screenStep == 5) {
                            if (alertX <= -30) {
                                screenStep--;
                                animVariant = 30;
                                if (counters[0] < 50) {
                                    showMessage(getTextChars(99), 0, 0, 0, true,
                                            true, true, 1);
                                }
                            }
                            break;
                        }
                        // screenStep 7 ends the results without recording them, and currentLevel
                        // advances up to 10.
                        if (screenStep == 7) {
                            drawingText = true;
                            showMessage(" ".toCharArray(), 4, screenWidth2 - 8,
                                    screenHeight2 - 8, true, true, false, -1);
                            drawingText = false;
                            loading = true;
                            repaintSafely();
                            nextState = 13;
                            if (currentLevel < 10) {
                                currentLevel++;
                            }
                            break;
                        }
                        if (animVariant >= 0) {
                            animVariant--;
                        }
                        if (screenStep < 3 && animVariant <= 0) {
                            animVariant = 4;
                            // Every 4 frames, half the remaining value, rounded up, moves into the
                            // total. Entry 0 is weighted 1, entry 1 weighted 100 and entry 2
                            // weighted -10. A value of 9 moves as 5, 2, 1, 1, and the step that
                            // moves 0 advances to the next entry. The total is clamped so it never
                            // goes below 0.
                            int tallyStep = resultValues[screenStep] + 1 >> 1;
                            resultValues[screenStep] -= tallyStep;
                            if (screenStep == 1) {
                                tallyStep *= 100;
                            } else if (screenStep == 2) {
                                tallyStep *= -10;
                            }
                            resultValues[3] += tallyStep;
                            if (resultValues[3] < 0) {
                                resultValues[3] = 0;
                            }
                            if (tallyStep == 0) {
                                screenStep++;
                            }
                            // Setting animVariant to 30 gives a pause before the screenStep 3 branch
                            // records the results.
                            if (screenStep == 3) {
                                animVariant = 30;
                            }
                        }
                        // screenStep 4 restarts the tally at entry 0 when animVariant reaches 0.
                        if (screenStep == 4 && animVariant == 0) {
                            screenStep = 0;
                            animVariant = 4;
                        }
                        if (screenStep == 3) {
                            if (animVariant > 1) {
                                animVariant--;
                            }
                            if (animVariant == 1) {
                                int playedLevel = saveData[10];
                                resultValues[0] = counters[1];
                                resultValues[1] = counters[0];
                                resultValues[2] = clockSeconds;
                                levelTable[playedLevel][5]++;
                                levelTable[playedLevel][4] += resultValues[2];
                                if (levelTable[playedLevel][11] < 2) {
                                    levelTable[playedLevel][11] = counters[0] >= 50 ? 2
                                            : 1;
                                }
                                // A level's best result (fields 0..3) is replaced only when the
                                // new total is higher and challengeRound is 0. The play count, time and
                                // field 11 are updated regardless.
                                if (resultValues[3] > levelTable[playedLevel][3]
                                        && challengeRound == 0) {
                                    levelTable[playedLevel][0] = resultValues[0];
                                    levelTable[playedLevel][1] = resultValues[1];
                                    levelTable[playedLevel][2] = resultValues[2];
                                    levelTable[playedLevel][3] = resultValues[3];
                                }
                                if (restoreAudio) {
                                    sfxOn = true;
                                    musicOn = true;
                                }
                                playMusic(true);
                                saveGame(1);
                                drawingText = true;
                                showMessage(" ".toCharArray(), 4, screenWidth2 - 8,
                                        screenHeight2 - 8, true, true, false, -1);
                                drawingText = false;
                                alertStepX = 0;
                                alertStepY = 0;
                            }
                        }
                        break;

                    case 15:
                        System.out.println("GAME_STATE_MULTI");
                        if (stateBeforeMenu == 1) {
                            if (runDialog(getTextChars(82), null, 2) != 0) {
                                nextState = 11;
                                break;
                            }
                            stateBeforeMenu = 0;
                        }
                        break;

                    case 17: //片尾
                        // Captions advance every 3500 ms, and after index 7 the credits end with
                        // screen 13. Even captions use animImages[0], odd ones animImages[29].
                        if ((captionTimer -= frameTime) < 0) {
                            captionTimer = 3500;
                            if (++captionIndex >= 8) {
                                captionIndex = 7;
                                captionTimer = 0;
                                loading = true;
                                repaintSafely();
                                nextState = 13;
                                break;
                            }
                            if ((captionIndex & 1) == 0) {
                                speakerIndex = 1;
                                faceSheetImage = animImages[0];
                            } else {
                                speakerIndex = 0;
                                faceSheetImage = animImages[29];
                            }
                            captionText = getTextChars(139 + captionIndex);
                            captionLayout = wrapText(captionText, '\0', 208, 50, 1);
                        }
                        // The flyer moves 6 pixels per frame with a random ±2 vertical wobble.
                        // Once 60 pixels past the right edge it restarts at -60, cycling layouts
                        // 6, 7, 19, 21, 26.
                        flyerX += 6;
                        flyerY += random.nextInt() > 0 ? 2 : -2;
                        if (flyerX > screenWidth2 + 60) {
                            flyerX = -60;
                            flyerY = random.nextInt();
                            if (flyerFrame == 6) {
                                flyerFrame = 7;
                            } else if (flyerFrame == 7) {
                                flyerFrame = 19;
                            } else if (flyerFrame == 19) {
                                flyerFrame = 21;
                            } else if (flyerFrame == 21) {
                                flyerFrame = 26;
                            } else {
                                flyerFrame = 6;
                            }
                            flyerY = (screenHeight2 >> 1) + 30;
                        }
                        break;

                    case 100: //介绍
                        // Each of L0, L1 and L2 stays about 40 frames (about 2 s at the 50 ms
                        // pace) before state 0 starts.
                        if (++scrollX < 40) {
                            if (introImage == null) {
                                introImage = Image.createImage("/L0.png");
                            }
                        } else {
                            introImage = Image.createImage("/L1.png");

                            scrollX = 0;
                            nextState = 101;
                        }
                        break;

                    case 101:
                        if (++scrollX > 40) {
                            introImage = Image.createImage("/L2.png");

                            scrollX = 0;
                            nextState = 102;
                        }
                        break;

                    case 102:
                        if (++scrollX > 40) {
                            scrollX = 0;
                            nextState = 0;
                        }
                        break;

                    default:
                        break;
                }

                if (particles != null) {
                    for (int j = 0; j < maxParticles; j++) {
                        short[] currentParticle;
                        if ((currentParticle = particles[j]) != null) {
                            // For particles, [5] is the remaining life in ms. [1]/[2] is the
                            // position, moved each frame by [3]/[4], with y falling for positive
                            // [4]. Mode 1 in [6] lowers [4] by one per frame. Mode 2 steps both
                            // velocities by one toward 0, and a zero velocity steps to -1. An
                            // expired type 5 particle leaves a type 5 sprite at its position, and
                            // the slot is cleared.
                            currentParticle[5] -= frameTime;
                            if (currentParticle[5] <= 0) {
                                if (currentParticle[0] == 5) {
                                    short[] spawnedSprite;
                                    (spawnedSprite = createSprite(5, currentParticle[1],
                                            currentParticle[2], currentParticle[7]))[4] = 4;
                                    // The spawned sprite starts at frame 0 of row 4. Fields 11 and
                                    // 12 are set to 100, and fields 8 and 9 are copied from the
                                    // row's first two entries.
                                    spawnedSprite[12] = spawnedSprite[11] = 100;
                                    spawnedSprite[8] = animTable[spawnedSprite[4]][0];
                                    spawnedSprite[9] = animTable[spawnedSprite[4]][1];
                                    spawnedSprite[6] = 0;
                                }
                                particles[j] = null;
                            } else {
                                currentParticle[1] += currentParticle[3];
                                currentParticle[2] -= currentParticle[4];
                                switch (currentParticle[6]) {
                                    case 1:
                                        currentParticle[4]--;
                                        break;

                                    case 2:
                                        if (currentParticle[6] == 2) {
                                            if (currentParticle[3] < 0) {
                                                currentParticle[3]++;
                                            } else {
                                                currentParticle[3]--;
                                            }
                                            if (currentParticle[4] < 0) {
                                                currentParticle[4]++;
                                            } else {
                                                currentParticle[4]--;
                                            }
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }

                // 若有新的状态则转换

                if (nextState >= 0) {
                    // A pending state change first releases resources of the outgoing state.
                    // Leaving 13 or 3 drops the game images, and entering 1 from there loads the
                    // level and asks about sound.
                    if (state != 13 && state != 3) {
                        if (state == 12) {
                            if (nextState != 7 && nextState != 8 && nextState != 15 && nextState != 10 && nextState == 1 && soundEnabled
                                    && musicOn) {
                                playMusic(false);

                                loading = false;
                            }
                        } else if (state != 12 && state != 16 && state != 11 && state != 2 && state != 7 && state != 8) {
                            releaseMenuImages();
                        } else if (state != 14 && state != 15) {
                            if (state == 17) {
                                outroTitleImageA = null;
                                outroTitleImageB = null;
                                outroBarImageA = null;
                                outroBarImageB = null;
                                System.gc();
                                System.gc();
                                System.gc();
                                System.gc();
                            }
                        } else {
                            resultTitleImage = null;
                            resultColumnImage = null;
                            bestColumnImage = null;
                            scoreLabelImage = null;
                            pickupLabelImage = null;
                            timeLabelImage = null;
                            totalLabelImage = null;
                            alertImage = null;
                            lifeIcon = null;
                            challengeColumnImageA = null;
                            challengeColumnImageB = null;
                            System.gc();
                            System.gc();
                            System.gc();
                            System.gc();
                        }
                    } else {
                        releaseGameImages();

                        if (nextState == 1) {
                            loadStartImages();
                            loadAct(currentLevel);

                            restoreAudio = false;
                            // With music and effects both on, the dialog keeps only one: result 0
                            // turns effects off, and anything else turns music off. restoreAudio
                            // records that both were on, so later screens switch both back on.
                            if (soundEnabled && musicOn && sfxOn) {
                                restoreAudio = true;

                                int[] labelIds = {128, 132};

                                if (runDialog(getTextChars(100), labelIds, 2) == 0) {
                                    sfxOn = false;
                                } else {
                                    musicOn = false;
                                    stopMusic();
                                }
                            }
                            if (soundEnabled && musicOn) {
                                playMusic(false);
                            }

                            loading = false;
                        }
                    }
                    // nextState of -1 means no change is pending. Any case may set it, and it
                    // is applied at most once per frame here.
                    state = nextState;
                    nextState = -1;

                    switch (state) {
                        case 11:
                            titleText = String.valueOf(getTextChars(198)) + " - " + playerName;

                            loadMenuImages();

                            loading = false;
                            drawingText = false;
                            break;

                        case 13:
                            titleText = "";
                            animImages = null;
                            frameRects = null;
                            animTable = null;
                            loopImage = null;
                            tileAttrs = null;
                            chunkBlocks = null;
                            layerImages = null;
                            parallaxImage = null;
                            blockIndex = null;
                            alphaLayerB = null;
                            alphaLayerA = null;
                            loopTileKinds = null;

                            // worldIndex 20 is set here, where all level data is dropped. The
                            // border option checks it before rebuilding the view.
                            worldIndex = 20;
                            System.gc();
                            System.gc();
                            System.gc();
                            System.gc();
                            System.gc();
                            System.gc();
                            System.gc();
                            System.gc();
                            promptBlocked = true;
                            try {
                                openDataFile("/map.bin");

                                mapImage = loadImage("/map.bin", 0);
                                highlightImage = loadImage("/map.bin", 1);
                                mapNodeImage = loadImage("/map.bin", 2);
                                mapNodeDoneImage = loadImage("/map.bin", 3);
                                mapNodeBonusImage = loadImage("/map.bin", 4);
                                mapPathDotImage = loadImage("/map.bin", 5);

                                closeDataFile();
                                openDataFile("/menuEx.bin");
                                carImage = loadImage("/menuEx.bin", 0);
                                closeDataFile();
                            } catch (Exception _ex) {
                            }
                            // The image loading above is likewise kept out of frame time.
                            startTime = System.currentTimeMillis();
                            promptBlocked = false;
                            // This centres the background horizontally: a 176 pixel screen with a
                            // 160 pixel image gives 8. mapY places it below carImage,
                            // centred in the height left after 67 pixels.
                            mapX = screenWidth2 - mapImage.getWidth() >> 1;
                            mapY = carImage.getHeight()
                                    + (screenHeight2 - mapImage.getHeight() - 67 >> 1);
                            if (restoreAudio) {
                                sfxOn = true;
                                musicOn = true;
                            }
                            playMusic(true);
                            loading = false;
                            frozen = false;
                            break;

                        case 14:
                            countdownImageA = null;
                            countdownImageB = null;
                            countdownImageC = null;
                            countdownImageD = null;
                            System.gc();
                            System.gc();
                            System.gc();
                            System.gc();
                            loadWinImages();
                            clockSeconds = resultValues[2];
                            break;

                        case 15:
                            animVariant = 0;
                            screenStep = 0;
                            loadWinImages();
                            break;

                        // Entering the credits resets to caption 0, with the flyer starting off
                        // the right edge.
                        case 17:
                            captionTimer = 3500;
                            captionIndex = 0;
                            captionX = 20;
                            captionY = 47;

                            flyerX = screenWidth2 + 60;
                            flyerY = screenHeight2 >> 1;
                            flyerFrame = 2;
                            speakerIndex = 1;
                            faceSheetImage = animImages[0];
                            captionText = getTextChars(139);
                            captionLayout = wrapText(captionText, '\0', 208, 50, 1);

                            try {
                                openDataFile("/outro.bin");

                                outroTitleImageA = loadImage("/outro.bin", 0);
                                outroTitleImageB = loadImage("/outro.bin", 1);
                                outroBarImageA = loadImage("/outro.bin", 2);
                                outroBarImageB = loadImage("/outro.bin", 3);
                                closeDataFile();
                            } catch (Exception _ex) {
                            }
                            break;

                        default:
                            break;
                    }
                }

                if (promptPending) {
                    showContinuePrompt();

                    // Restarting the frame clock keeps the time spent in the prompt out of the
                    // next frame's frameTime, so timers do not jump.
                    startTime = System.currentTimeMillis();
                }

                repaintSafely();
                long sleepTime;
                // The loop is paced to 50 ms from startTime, the start of this frame. A frame that
                // took 12 ms sleeps 38, and the sleep is never less than 1 ms.
                if ((sleepTime = 50L - (System.currentTimeMillis() - startTime)) <= 0L) {
                    sleepTime = 1L;
                }
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception _ex) {
                }

                Thread.yield();
                // Below 10000 bytes free, garbage collection is requested. System.gc is only a
                // request and is repeated here as elsewhere.
                if (Runtime.getRuntime().freeMemory() < 10000L) {
                    System.gc();
                    System.gc();
                    System.gc();

                    System.gc();
                }
            }
            // A normal exit happens when thread was replaced. The fallback below runs only after
            // an exception.
            return;
        } catch (Exception _ex) {
            // An exception stops the loop.
            thread = null;
        }

        // If a level was running, screen 2 is left as the pending state.
        if (state == 1) {
            nextState = 2;
        }

    }

    /**
     * Runs a sprite's behaviour, chosen by sprite[10], once its countdown in sprite[12] drops
     * below zero. A negative action disables the sprite. A negative stored countdown fires on
     * every call.
     */
    private void updateSprite(int index, int elapsed) {
        short[] sprite = sprites[index];
        short[] player = sprites[0];
        short action;
        if ((action = sprite[10]) >= 0) {
            int delay;
            if ((delay = sprite[12]) >= 0) {
                delay -= elapsed;
            }
            if (delay < 0) {
                // Adding the interval instead of resetting it keeps any overshoot: a delay of 30
                // with 50 ms elapsed and an interval of 100 becomes -20, then 80. Only one firing
                // happens per call even when elapsed spans several intervals.
                delay += sprite[11]; // interval time
                switch (action) {
                    case 0: // player
                    {
                        // A scripted pass of 36 steps, counted down in loopStepsLeft. The first step
                        // moves x by +9 and y by 0. At 0 the tile attributes switch and loopMode
                        // becomes 1.
                        if (loopMode == 4) {
                            if (loopStepsLeft > 0) {
                                sprite[17] = (short) (10 * loopStepsLeft);
                                sprite[1] += loopStepsLeft > 18 ? loopStepsLeft - 27 : 9 - loopStepsLeft;
                                if (loopStepsLeft > 27) {
                                    sprite[2] -= 36 - loopStepsLeft;
                                } else if (loopStepsLeft > 9) {
                                    sprite[2] += 18 - loopStepsLeft;
                                } else {
                                    sprite[2] += loopStepsLeft;
                                }
                                if (loopStepsLeft > 18) {
                                    sprite[17] -= 15;
                                }
                                loopStepsLeft--;
                            } else {
                                setTileAttrs(false, 0);
                                setTileAttrs(true, 1);
                                loopMode = 1;
                                addValue(1, 250, 1);
                            }
                        } else if (loopMode == 3) {
                            // This is the same 36-step pass in the other direction, ending in
                            // loopMode 2.
                            if (loopStepsLeft > 0) {
                                sprite[17] = (short) (370 - 10 * loopStepsLeft);
                                sprite[1] += loopStepsLeft > 18 ? 27 - loopStepsLeft : loopStepsLeft - 9;
                                if (loopStepsLeft > 27) {
                                    sprite[2] -= 36 - loopStepsLeft;
                                } else if (loopStepsLeft > 9) {
                                    sprite[2] += 18 - loopStepsLeft;
                                } else {
                                    sprite[2] += loopStepsLeft;
                                }
                                loopStepsLeft--;
                            } else {
                                setTileAttrs(true, 0);
                                setTileAttrs(false, 1);
                                loopMode = 2;
                                addValue(1, 250, 1);
                            }
                        } else {
                            int acceleration;
                            // A frame of 64 ms or more accelerates a little more per tick.
                            if (elapsed < 64) {
                                acceleration = 4;
                            } else {
                                acceleration = 5;
                            }
                            // Mode 2 in player[22] counts down player[23]. When it ends, a
                            // non-negative player[20] simply returns to mode 0. Otherwise the
                            // screen changes to 14 or 13, depending on challengeRound.
                            if (player[22] == 2) {
                                player[23] -= elapsed;
                                if (player[23] <= 0) {
                                    if (player[20] >= 0) {
                                        player[22] = 0;
                                    } else if (challengeRound > 0) {
                                        playSound(6);
                                        nextState = 14;
                                        resultValues = new int[4];
                                        resultValues[0] = 0;
                                        resultValues[1] = 0;
                                        // 60 * 60 = 3600 is stored both here and in clockSeconds.
                                        resultValues[2] = 60 * 60;
                                        resultValues[3] = 0;
                                        counters[1] = 0;
                                        counters[0] = 0;
                                        clockSeconds = 60 * 60;
                                        playerSpeedY = 0;
                                        playerSpeedX = 0;
                                        animVariant = 0;
                                        screenStep = 0;
                                        resultScrollY = 0;
                                        resultScrollX = 0;
                                    } else {
                                        if (restoreAudio) {
                                            sfxOn = true;
                                            musicOn = true;
                                        }
                                        showMessage(getTextChars(94), 0, 0, 0, true, true, true, 1);
                                        loading = true;
                                        repaintSafely();
                                        nextState = 13;
                                        playMusic(true);
                                    }
                                }
                            }
                            // A negative player[20] ends the action through the switch's break, so
                            // movement and the contact scan below are both skipped.
                            if (player[20] < 0) break;
                            int baseX = player[1] - 19;
                            int baseY = player[2] - 19;
                            short charges = player[20];

                            // pending special action
                            if (doublePressAction == 1) {
                                // A special move needs the 0x10 ability bit and at least one
                                // charge. It fires only when the player is not already moving at
                                // full speed in that direction. Bit 4 instead allows an opposing
                                // dash to be cancelled to a stop.
                                if (playerSpeedX <= 0 && (player[19] & 0x10) != 0 && charges > 0) {
                                    playerSpeedX = -256;
                                    spawnParticles(3, baseX + 38 - 6, baseY + 40, 6, 0);
                                    sprite[13] = (short) (playerSpeedX >> 4);
                                    addValue(1, 30, 0);
                                    // invulnerable keeps charges from being used up.
                                    if (!invulnerable) player[20]--;
                                } else if (playerSpeedX > 0 && (player[19] & 4) != 0) {
                                    playerSpeedX = 0;
                                    spawnParticles(4, baseX + 38 - 6, baseY + 40, 2, 0);
                                    sprite[13] = (short) (playerSpeedX >> 4);
                                }
                            } else if (doublePressAction == 2) {
                                if (playerSpeedX >= 0 && (player[19] & 0x10) != 0 && charges > 0) {
                                    playerSpeedX = 256;
                                    spawnParticles(3, baseX + 6, baseY + 40, 2, 0);
                                    sprite[13] = (short) (playerSpeedX >> 4);
                                    addValue(1, 30, 0);
                                    if (!invulnerable) player[20]--;
                                } else if (playerSpeedX < 0 && (player[19] & 4) != 0) {
                                    playerSpeedX = 0;
                                    spawnParticles(4, baseX + 6, baseY + 40, 6, 0);
                                    sprite[13] = (short) (playerSpeedX >> 4);
                                }
                            } else if (doublePressAction == 3 && charges > 0 && (player[19] & 1) != 0) {
                                // The vertical special needs ability bit 1 and a charge. It adds a
                                // further 16 pixels per tick upward.
                                airborne = true;
                                if (ignoreSpecialTiles) ignoreSpecialTiles = false;
                                playerSpeedY -= 256;
                                sprite[14] = (short) (playerSpeedY >> 4);
                                spawnParticles(2, baseX + 7, baseY + 50, 2, 0);  //left
                                spawnParticles(2, baseX + 25, baseY + 40, 2, 0); //right
                                if (!invulnerable) player[20]--;
                                setSpriteAction(12);
                                addValue(1, 30, 3);
                            }

                            // Clear the request here so each one is acted on at most once.
                            doublePressAction = 0;

                            // Both speeds under one pixel counts as still. After standingTime
                            // passes 3000 the idle action replaces plain standing.
                            if ((playerSpeedX < 0 ? -(Math.abs(playerSpeedX) >> 4) : Math.abs(playerSpeedX) >> 4) == 0
                                    && (playerSpeedY < 0 ? -(Math.abs(playerSpeedY) >> 4) : Math.abs(playerSpeedY) >> 4) == 0) {
                                if (standingTime > 3000) {
                                    setSpriteAction(11);
                                } else {
                                    sprite[3] = 0;    // standing
                                }
                            } else if (!airborne && !onSpecialTile) {
                                sprite[3] = 1;    // running
                            }

                            if (keyAction == 1) {
                                // Acceleration doubles in the air. Action 6 plays while still
                                // moving the other way, action 5 otherwise.
                                playerSpeedX -= airborne ? (acceleration << 1) : acceleration;
                                if (playerSpeedX < -256) playerSpeedX = -256;
                                if (playerSpeedX > 0) {
                                    setSpriteAction(6);
                                } else {
                                    setSpriteAction(5);
                                }
                                sprite[13] = (short) (playerSpeedX >> 4);
                            } else if (keyAction == 2) {
                                playerSpeedX += airborne ? (acceleration << 1) : acceleration;
                                if (playerSpeedX > 256) playerSpeedX = 256;
                                if (playerSpeedX < 0) {
                                    setSpriteAction(6);
                                } else {
                                    setSpriteAction(5);
                                }
                                sprite[13] = (short) (playerSpeedX >> 4);
                            } else if (keyAction == 3 && !airborne) {
                                if (onSpecialTile) {
                                    onSpecialTile = false;
                                    ignoreSpecialTiles = true;
                                }
                                airborne = true;
                                airTicks = 5;
                                jumpEffectTimer = 300;
                                playerSpeedY = -256;
                                sprite[14] = -16;
                                if (sprite[3] != 12) setSpriteAction(7); // mid air
                            }

                            // gravity
                            playerSpeedY += airborne ? 24 : 48;
                            // Gravity is 24 per tick in the air and 48 on the ground, and falling
                            // is capped at 256, 16 pixels per tick.
                            if (playerSpeedY > 256) playerSpeedY = 256;
                            // Clamp the move so the sprite stops exactly at y 21. With sprite[2]
                            // 25 and a step of -16, playerSpeedY becomes (21 - 25) << 4 = -64, a
                            // step of -4.
                            if (sprite[2] + (playerSpeedY < 0 ? -(Math.abs(playerSpeedY) >> 4) : Math.abs(playerSpeedY) >> 4) < 21) {
                                playerSpeedY = (21 - sprite[2]) << 4;
                            }

                            int velocityY = playerSpeedY;
                            int velocityX = playerSpeedX;
                            byte lastCollision = 0;
                            boolean staysAirborne = airborne;
                            boolean touching = false;
                            int deltaX = velocityX;
                            int deltaY = velocityY;
                            int sumVelocity = Math.abs(velocityX) + Math.abs(velocityY);
                            short[] currentSprite = sprites[currentSpriteIndex];
                            short fromX = currentSprite[1];
                            short fromY = currentSprite[2];
                            // currentSprite[15] and [16] are read after the resolveMove probes below.
                            // Clearing them first means only values written during this tick's
                            // probes count.
                            currentSprite[15] = 0;
                            currentSprite[16] = 0;
                            int airSpeedX = 0;
                            // Velocities are in sixteenths of a pixel. The sign is removed before
                            // the shift so the result rounds toward zero: -24 gives -1 pixel,
                            // where a plain -24 >> 4 would give -2.
                            int stepX = deltaX < 0 ? -(Math.abs(deltaX) >> 4) : Math.abs(deltaX) >> 4;
                            int stepY = deltaY < 0 ? -(Math.abs(deltaY) >> 4) : Math.abs(deltaY) >> 4;
                            byte collision;
                            // A result of 0 means the spot is free. The low four bits are read
                            // below as a contact type, and bits 0x30 as a forced sideways speed.
                            if ((collision = resolveMove(fromX + stepX, fromY + stepY)) != 0) {
                                touching = true;
                                if (airborne) {
                                    int lastX = 0;
                                    int lastY = 0;
                                    if (currentSprite[15] != 0 || currentSprite[16] != 0 || (collision & 0xf) == 1 && contactType == 4) {
                                        staysAirborne = false;
                                        // A hard contact while falling more than 6 pixels in one
                                        // tick sets hardLanding. That lets pickups and stomps below
                                        // register.
                                        if (stepY > 6) {
                                            hardLanding = true;
                                        }
                                    }
                                    airSpeedX = deltaX;
                                    // binary search for the last free position along the move
                                    int halfX = stepX < 0 ? -(Math.abs(stepX) >> 1) : Math.abs(stepX) >> 1;
                                    // Each pass halves the step, then backs off after a hit or
                                    // moves forward after a free probe. lastX and lastY keep the
                                    // last free offset, so if no probe is free the player does not
                                    // move this tick. For stepY 16 the probes are 8, then 4 or 12,
                                    // and so on.
                                    int halfY = stepY < 0 ? -(Math.abs(stepY) >> 1) : Math.abs(stepY) >> 1;
                                    while (halfX != 0 || halfY != 0) {
                                        stepX += collision != 0 ? -halfX : halfX;
                                        stepY += collision != 0 ? -halfY : halfY;
                                        halfX = halfX < 0 ? -(Math.abs(halfX) >> 1) : Math.abs(halfX) >> 1;
                                        halfY = halfY < 0 ? -(Math.abs(halfY) >> 1) : Math.abs(halfY) >> 1;
                                        if ((collision = resolveMove(fromX + stepX, fromY + stepY)) == 0) {
                                            lastX = stepX;
                                            lastY = stepY;
                                        } else {
                                            lastCollision = collision;
                                        }
                                    }
                                    deltaX = lastX << 4;
                                    deltaY = lastY << 4;
                                } else {
                                    boolean slid = false;
                                    int correctionDeltaX = 0;
                                    int correctionDeltaY = 0;
                                    int riseY = velocityY;
                                    // This runs only when the vertical speed is at least 48, the
                                    // grounded gravity step. The combined speed |vx| + |vy| minus
                                    // 48 becomes a horizontal offset: vx 64 and vy 48 give a sum
                                    // of 112 and an offset of 64.
                                    if (velocityY >= 48) {
                                        int offsetX;
                                        if (velocityX < 0) {
                                            offsetX = 48 - sumVelocity;
                                        } else if (velocityX > 0) {
                                            offsetX = sumVelocity - 48;
                                        } else {
                                            offsetX = 0;
                                        }
                                        byte probe;
                                        if ((probe = resolveMove(fromX + (offsetX < 0 ? -(Math.abs(offsetX) >> 4) : Math.abs(offsetX) >> 4), fromY))
                                                == 0) {
                                            // This is a binary search over the drop riseY,
                                            // starting at half of velocityY. The horizontal part is
                                            // whatever the combined speed has left after the drop,
                                            // and each free probe is kept in correctionDeltaX/Y.
                                            int step = velocityY >> 1;
                                            riseY = 0;
                                            while (step > 2) {
                                                riseY += probe == 0 ? step : -step;
                                                int probeX;
                                                if (velocityX < 0) {
                                                    probeX = -Math.abs(riseY - sumVelocity + 48);
                                                } else if (velocityX > 0) {
                                                    probeX = Math.abs(sumVelocity - riseY - 48);
                                                } else {
                                                    probeX = 0;
                                                }
                                                step >>= 1;
                                                if ((probe = resolveMove(fromX
                                                        + (probeX < 0 ? -(Math.abs(probeX) >> 4) : Math.abs(probeX) >> 4),
                                                        fromY + (riseY < 0 ? -(Math.abs(riseY) >> 4) : Math.abs(riseY) >> 4)))
                                                        == 0) {
                                                    correctionDeltaX = probeX;
                                                    correctionDeltaY = riseY;
                                                } else {
                                                    lastCollision = probe;
                                                }
                                            }
                                            slid = true;
                                        } else {
                                            riseY = velocityY;
                                        }
                                    }
                                    if (!slid) {
                                        byte probe;
                                        // The probe goes one pixel forward and up by the combined
                                        // speed in pixels, less one. If that spot is free, the
                                        // search runs along a line where height lost equals
                                        // distance gained (probeY = |probeX| - total), so the
                                        // player can step up onto the obstacle.
                                        if ((probe = resolveMove(fromX + (velocityX >= 0 ? 1 : -1),
                                                fromY - (Math.abs(velocityX) + Math.abs(riseY - 48) >> 4) + 1)) == 0) {
                                            int total;
                                            int step = (total = Math.abs(velocityX) + Math.abs(riseY - 48)) >> 1;
                                            if (velocityX < 0) {
                                                step = -step;
                                            }
                                            int probeX = 0;
                                            while (Math.abs(step) > 2) {
                                                int probeY = Math.abs(probeX += probe == 0 ? step : -step) - total;
                                                step >>= 1;
                                                if ((probe = resolveMove(fromX
                                                        + (probeX < 0 ? -(Math.abs(probeX) >> 4) : Math.abs(probeX) >> 4),
                                                        fromY + (probeY < 0 ? -(Math.abs(probeY) >> 4) : Math.abs(probeY) >> 4)))
                                                        == 0) {
                                                    correctionDeltaX = probeX;
                                                    correctionDeltaY = probeY;
                                                } else {
                                                    lastCollision = probe;
                                                }
                                            }
                                        } else {
                                            // When blocked sideways, only a rise steeper than the
                                            // horizontal speed may go on straight up. A free spot
                                            // there adds another 60 sixteenths upward and keeps
                                            // the player airborne. Otherwise both corrections end
                                            // as 0 and the move stops.
                                            if (riseY < 0 && Math.abs(riseY - 48) > Math.abs(velocityX)) {
                                                correctionDeltaY = riseY - 48;
                                                if (resolveMove(fromX,
                                                        fromY + (correctionDeltaY < 0 ? -(Math.abs(correctionDeltaY) >> 4) : Math.abs(correctionDeltaY) >> 4))
                                                        == 0) {
                                                    correctionDeltaY -= 60;
                                                    addValue(1, 100, 2);
                                                    staysAirborne = true;
                                                } else {
                                                    correctionDeltaY = 0;
                                                }
                                            } else {
                                                correctionDeltaY = 0;
                                            }
                                            correctionDeltaX = 0;
                                        }
                                    }
                                    deltaX = correctionDeltaX;
                                    deltaY = correctionDeltaY;
                                }
                            }

                            // Store the resolved speed in whole pixels, again rounded toward zero.
                            currentSprite[13] = (short) (deltaX < 0 ? -(Math.abs(deltaX) >> 4) : Math.abs(deltaX) >> 4);
                            currentSprite[14] = (short) (deltaY < 0 ? -(Math.abs(deltaY) >> 4) : Math.abs(deltaY) >> 4);

                            // keep contact with the ground, at most two pixels down
                            int settle = 2;
                            // Only when touching and not flagged as leaving the ground: step down
                            // while free, at most 2 pixels.
                            if (touching && !staysAirborne) {
                                while (resolveMove(fromX + currentSprite[13], fromY + 1 + currentSprite[14]) == 0) {
                                    currentSprite[14]++;
                                    if (--settle == 0) {
                                        break;
                                    }
                                }
                            }

                            // slope push
                            if ((lastCollision & 0xf) > 1) {
                                int push;
                                // push is 8, 4, 2 or 1 sixteenths as currentSprite[16] falls from at
                                // least twice |currentSprite[15]| to under half of it. Its sign follows
                                // currentSprite[15].
                                if (currentSprite[16] >= Math.abs(currentSprite[15])) {
                                    push = 4;
                                    if (currentSprite[16] >= Math.abs(currentSprite[15]) << 1) {
                                        push = 8;
                                    }
                                } else {
                                    push = 2;
                                    if (currentSprite[16] << 1 < Math.abs(currentSprite[15])) {
                                        push = 1;
                                    }
                                }
                                if (currentSprite[15] < 0) {
                                    push = -push;
                                }
                                deltaX += push;
                            }

                            // landing
                            if (airborne && !staysAirborne) {
                                airborne = false;
                                touching = true;
                                // The original horizontal speed is kept only if the spot one move
                                // ahead and the combined speed upward is free.
                                if (resolveMove(fromX + (airSpeedX < 0 ? -(Math.abs(airSpeedX) >> 4) : Math.abs(airSpeedX) >> 4), fromY - (sumVelocity >> 4))
                                        == 0) {
                                    deltaX = airSpeedX;
                                }
                                // A jump or bounce sets airTicks to 5, and otherwise it counts
                                // ticks without contact. A value under 5 therefore means a short
                                // drop that was not a jump: the horizontal speed is kept and a
                                // gravity step is taken off the vertical speed.
                                if (airTicks < 5) {
                                    deltaY = velocityY < 24 ? velocityY - 24 : velocityY - 48;
                                    deltaX = velocityX;
                                } else if ((lastCollision & 0xf) > 1) {
                                    int shift = 2;
                                    // shift grows from 2 until currentSprite[16] reaches |currentSprite[15]|
                                    // >> shift. For [15] = 64 and [16] = 3 the loop ends at shift
                                    // 5, so a velocityY of 256 adds 8 to the horizontal speed.
                                    if (currentSprite[15] != 0 && currentSprite[16] != 0) {
                                        for (; currentSprite[16] < Math.abs(currentSprite[15] < 0 ? -(Math.abs(currentSprite[15]) >> shift)
                                                : Math.abs(currentSprite[15]) >> shift); shift++) {}
                                    }
                                    // Moving right, or standing with currentSprite[15] >= 0, adds the
                                    // share of velocityY. Every other case subtracts it.
                                    if (velocityX >= 0 && (velocityX != 0 || currentSprite[15] >= 0)) {
                                        deltaX += velocityY < 0 ? -(Math.abs(velocityY) >> shift) : Math.abs(velocityY) >> shift;
                                    } else {
                                        deltaX -= velocityY < 0 ? -(Math.abs(velocityY) >> shift) : Math.abs(velocityY) >> shift;
                                    }
                                    deltaY = velocityY < 0 ? -(Math.abs(velocityY) >> 2) : Math.abs(velocityY) >> 2;
                                } else {
                                    deltaY = 0;
                                }
                                airTicks = 0;
                            }

                            // passingSpecialTile clears once the vertical speed is no longer rising faster
                            // than -24.
                            if (passingSpecialTile && deltaY + 24 >= 0) {
                                passingSpecialTile = false;
                                ignoreSpecialTiles = true;
                            }

                            if ((lastCollision & 0x30) != 0) {
                                addValue(1, 1, 5);
                                int speedLevel = Math.abs(deltaX) >> 6;
                                // 128 >> speedLevel binds before &. speedLevel is |deltaX| / 64,
                                // so standing speed tests bit 128 of startTime and 256 (speedLevel
                                // 4) tests bit 8, and the test flips faster the quicker the player
                                // moves. Above speedLevel 7 the mask is 0 and no shape is added.
                                // specialTileParticleSpawned limits the shape to the first tick of each set phase.
                                if ((startTime & 128 >> speedLevel) != 0L) {
                                    if (!specialTileParticleSpawned) {
                                        spawnParticles(1, sprites[0][1] + (deltaX > 0 ? -19 : 19), sprites[0][2] + 19, 6, 0);
                                    }
                                    specialTileParticleSpawned = true;
                                } else {
                                    specialTileParticleSpawned = false;
                                }
                                setSpriteAction(9);
                                if (!onSpecialTile) {
                                    onSpecialTile = true;
                                }
                                // Bit 16 alone holds the horizontal speed at 20 or more, and bit
                                // 32 alone at -20 or less. With both bits set neither limit
                                // applies.
                                if ((lastCollision & 0x30) == 16) {
                                    if (deltaX <= 20) deltaX = 20;
                                } else if ((lastCollision & 0x30) == 32 && deltaX >= -20) {
                                    deltaX = -20;
                                }
                            } else {
                                onSpecialTile = false;
                            }

                            if (staysAirborne && !airborne) airborne = true;
                            if (ignoreSpecialTiles && !airborne) ignoreSpecialTiles = false;
                            playerSpeedX = deltaX;
                            playerSpeedY = deltaY;

                            // Losing contact makes the player airborne and counts one more tick
                            // toward airTicks.
                            if (touching) {
                                sprite[1] += sprite[13];
                                sprite[2] += sprite[14];
                            } else {
                                airborne = true;
                                airTicks++;
                                sprite[1] += sprite[13];
                                sprite[2] += sprite[14];
                            }

                            if (sprite[1] < 38) {
                                sprite[1] = 38;
                                sprite[13] = 0;
                                playerSpeedX = 0;
                            }

                            // The player stays at least 38 pixels inside both side edges of the
                            // map, which is mapCols << tileShift pixels wide.
                            if (sprite[1] > (mapCols << tileShift) - 38) {
                                sprite[1] = (short) ((mapCols << tileShift) - 38);
                                sprite[13] = 0;
                                playerSpeedX = 0;
                            }

                            if (sprite[2] < 21) {
                                sprite[2] = 21;
                                sprite[14] = 0;
                                playerSpeedY = 0;
                            }

                            // Fall and air animations start only after more than 5 ticks without
                            // contact, so short drops keep the ground animation.
                            if (airborne && airTicks > 5) {
                                if (playerSpeedY > 0) {
                                    setSpriteAction(8);
                                } else if (sprite[3] != 12) {
                                    setSpriteAction(7); // mid air
                                }
                            }
                        }
                        // move the first visible sprite along with the scroll direction
                        int edgeSlot = firstVisibleSlot;
                        // Only a non-zero horizontal speed moves the window start. Moving left
                        // walks down toward slot 1, taking in slots whose x is right of the view's
                        // left edge less 80. Moving right walks up toward slot 249, past slots
                        // left of that line. The walk stops at the first non-null slot that fails
                        // the test, and it never reaches slot 0.
                        while ((playerSpeedX < 0 || edgeSlot != 249) && (playerSpeedX >= 0 || edgeSlot > 1)) {
                            if (playerSpeedX < 0) {
                                edgeSlot--;
                            } else {
                                edgeSlot++;
                            }
                            if (sprites[edgeSlot] == null) {
                                continue;
                            }
                            if (playerSpeedX < 0 && sprites[edgeSlot][1] > (viewTileX << tileShift) - 80) {
                                firstVisibleSlot = edgeSlot;
                                continue;
                            }
                            if (playerSpeedX <= 0 || sprites[edgeSlot][1] >= (viewTileX << tileShift) - 80) {
                                break;
                            }
                            firstVisibleSlot = edgeSlot;
                        }
                        // move the last visible sprite along with the scroll direction
                        edgeSlot = lastVisibleSlot;
                        // This mirrors the loop above for the window end, with the line at the
                        // view's right edge plus 80.
                        while ((playerSpeedX < 0 || edgeSlot != 249) && (playerSpeedX >= 0 || edgeSlot > 1)) {
                            if (playerSpeedX < 0) {
                                edgeSlot--;
                            } else {
                                edgeSlot++;
                            }
                            if (sprites[edgeSlot] == null) {
                                continue;
                            }
                            if (playerSpeedX > 0 && sprites[edgeSlot][1] < (viewTileX << tileShift) + screenWidth + 80) {
                                lastVisibleSlot = edgeSlot;
                                continue;
                            }
                            if (playerSpeedX >= 0 || sprites[edgeSlot][1] <= (viewTileX << tileShift) + screenWidth + 80) {
                                break;
                            }
                            lastVisibleSlot = edgeSlot;
                        }
                        short[] playerSprite = sprites[0];
                        short[][] anim = animTable;
                        // The array is sized from probePoints and filled by updateHitFlags for each
                        // sprite. Cases 10 to 12 read entries 0-2 and 7-9.
                        int[] hitFlags = new int[probePoints.length / 3];
                        // See all the visible sprites, and interact with the ones touched.
                        for (int slot = firstVisibleSlot; slot <= lastVisibleSlot; slot++) {
                            short[] other;
                            // Empty slots and slots for which findHitIndex returns a negative
                            // value are skipped.
                            if ((other = sprites[slot]) == null || findHitIndex(slot) < 0) {
                                continue;
                            }
                            switch (other[0]) {
                                case 1:
                                case 2:
                                case 28: {
                                    // Pickups need a fall faster than 6 pixels per tick, or
                                    // hardLanding from a hard landing this tick.
                                    if (playerSprite[14] <= 6 && !hardLanding) {
                                        continue;
                                    }
                                    spawnParticles(other[0] == 2 ? 5 : 0, other[1], other[2], 2, slot);
                                    short pickupType = other[0];
                                    sprites[slot] = null;
                                    airborne = true;
                                    playerSpeedY = -128;
                                    playerSprite[14] = -8;
                                    setSpriteAction(7);
                                    if (pickupType == 1) {
                                        char[] text = null;
                                        boolean addsLife = true;
                                        // A labelled break skips the life increase. Cases 3, 6, 8,
                                        // 9 and 10 fall out of the switch instead, show text 189
                                        // and may raise the maximum in playerSprite[21].
                                        grantLife: {
                                            switch (currentLevel) {
                                                case 1:
                                                    text = getTextChars(187);
                                                    playerSprite[19] |= 1;
                                                    break grantLife;
                                                case 2:
                                                    text = getTextChars(191);
                                                    playerSprite[19] |= 2;
                                                    hasKey = true;
                                                    break grantLife;
                                                case 3:
                                                case 6:
                                                case 8:
                                                    // On levels 3, 6 and 8 the life is granted only the
                                                    // first time the level's bit in playerSprite[19] is set.
                                                    // The message is still shown every time.
                                                    if (currentLevel == 3) {
                                                        if ((playerSprite[19] & 0x20) != 0) {
                                                            addsLife = false;
                                                        }
                                                        playerSprite[19] |= 0x20;
                                                    } else if (currentLevel == 6) {
                                                        if ((playerSprite[19] & 0x40) != 0) {
                                                            addsLife = false;
                                                        }
                                                        playerSprite[19] |= 0x40;
                                                    } else {
                                                        if ((playerSprite[19] & 0x80) != 0) {
                                                            addsLife = false;
                                                        }
                                                        playerSprite[19] |= 0x80;
                                                    }
                                                    break;
                                                case 4:
                                                    text = getTextChars(185);
                                                    playerSprite[19] |= 4;
                                                    break grantLife;
                                                case 5:
                                                    text = getTextChars(193);
                                                    playerSprite[19] |= 8;
                                                    break grantLife;
                                                case 7:
                                                    text = getTextChars(195);
                                                    playerSprite[19] |= 0x10;
                                                    break grantLife;
                                                case 9:
                                                case 10:
                                                    break;
                                                default:
                                                    break grantLife;
                                            }
                                            text = getTextChars(189);
                                            // The maximum in playerSprite[21] never goes above 5 here.
                                            if (addsLife && playerSprite[21] < 5) {
                                                playerSprite[21]++;
                                            }
                                        }
                                        // Every pickup of type 1 also refills one charge, but
                                        // never past the maximum.
                                        if (playerSprite[20] < playerSprite[21]) playerSprite[20]++;
                                        showMessage(text, 0, 0, 0, true, true, true, 0);
                                        continue;
                                    }
                                    if (pickupType == 28) {
                                        if (currentLevel == 2) {
                                            if ((saveData[11] & 1) == 0) {
                                                playScene(1);
                                            }
                                            continue;
                                        }
                                        if (currentLevel == 5) {
                                            if ((saveData[11] & 0x10) == 0) {
                                                playScene(5);
                                            }
                                            continue;
                                        }
                                        if (currentLevel == 4) {
                                            if ((saveData[11] & 8) == 0) {
                                                bossSeen = true;
                                                short[] guide;
                                                // Place the guide on the side the player faces, 40
                                                // pixels behind or 30 ahead.
                                                if (playerSprite[5] == 6) {
                                                    guide = createSprite(2, playerSprite[1] - 40, playerSprite[2], slot);
                                                    guide[5] = 2;
                                                } else {
                                                    guide = createSprite(2, playerSprite[1] + 30, playerSprite[2], slot);
                                                    guide[5] = 6;
                                                }
                                                guide[4] = 28;
                                                guide[6] = 0;
                                                guide[8] = anim[28][0];
                                                guide[9] = anim[28][1];
                                                guide[12] = 150;
                                                guide[11] = 150;

                                                // Draw the new guide before the scene starts.
                                                repaintSafely();

                                                playScene(4);

                                                guide[5] = 6;
                                                slideSprite(slot, playerSprite[1] - screenWidth2, 12);
                                                showMessage(getTextChars(41), 0, 0, 0, true, true, true, 1);
                                                sprites[slot] = null;
                                            }
                                            continue;
                                        }
                                        if (currentLevel == 8) {
                                            if ((saveData[11] & 0x40) == 0) {
                                                playScene(7);
                                            }
                                            continue;
                                        }
                                        if (currentLevel == 9 && (saveData[11] & 0x80) == 0) {
                                            playScene(8);
                                        }
                                    }
                                    continue;
                                }
                                case 3:
                                    other[6] = 0;
                                    other[7] = anim[3][4];
                                    // This sprite throws the player right at full speed and stops
                                    // any vertical move.
                                    playerSpeedX = 256;
                                    playerSprite[13] = (short) (playerSpeedX >> 4);
                                    playerSprite[14] = 0;
                                    continue;
                                case 4:
                                    spawnParticles(5, other[1], other[2], 2, slot);
                                    sprites[slot] = null;
                                    addValue(0, 1, -1);
                                    continue;
                                case 5:
                                    spawnParticles(0, other[1], other[2], 2, 0);
                                    sprites[slot] = null;
                                    addValue(0, 1, -1);
                                    continue;
                                case 6:
                                    // Bouncing needs a fall faster than 6 pixels per tick. It
                                    // launches at -384, 24 pixels per tick upward, and counts as a
                                    // jump.
                                    if (playerSprite[14] > 6) {
                                        other[6] = 0;
                                        other[7] = anim[6][4];
                                        airborne = true;
                                        airTicks = 5;
                                        playerSpeedY = -384;
                                        playerSprite[14] = -24;
                                        setSpriteAction(7); // mid air
                                        if (worldIndex == 1) {
                                            spawnParticles(2, other[1], other[2], 2, slot);
                                        }
                                    }
                                    continue;
                                case 7:
                                case 8:
                                case 9:
                                case 13: {
                                    // hits any of the foes
                                    short hits = 1;
                                    // A stomp needs a fall faster than 4 pixels per tick, or
                                    // hardLanding. Type 13 takes its remaining hit count from
                                    // other[13].
                                    if (findHitIndex(slot) >= 0 && (playerSprite[14] > 4 || hardLanding)) {
                                        boolean armored = false;
                                        if (other[0] == 13) {
                                            hits = other[13];
                                            armored = true;
                                        }
                                        if (hits == 1) {
                                            addValue(1, 250, 4);
                                            airborne = true;
                                            playerSpeedY = -128;
                                            playerSprite[14] = -8;
                                            setSpriteAction(7); // mid air
                                            short foeX = other[1];
                                            short foeY = other[2];
                                            // When an armored foe takes its last hit it enters
                                            // state 4 instead of being removed, and state 4 is
                                            // spared from hurting the player.
                                            if (armored) {
                                                other[13]--;
                                                other[3] = 4;
                                                other[7] = 100;
                                                anim[other[4]][4] = 100;
                                                playerSpeedX = 0;
                                                playSound(7);
                                                continue;
                                            }
                                            sprites[slot] = null;
                                            short[] burst = createSprite(30, foeX, foeY, slot);
                                            burst[4] = 8;
                                            burst[12] = 100;
                                            burst[11] = 100;
                                            burst[6] = 0;
                                            burst[8] = anim[burst[4]][0];
                                            burst[9] = anim[burst[4]][1];
                                            continue;
                                        }
                                        // A foe with hits left knocks the player back up and to
                                        // the left, at -80 horizontally.
                                        if (hits > 1) {
                                            other[13]--;
                                            other[3] = 0;
                                            other[12] = 1000;
                                            airborne = true;
                                            playerSpeedY = -192;
                                            playerSprite[14] = -12;
                                            playerSpeedX = -80;
                                        }
                                        continue;
                                    }
                                    // Any other contact hurts, unless playerSprite[22] is non-zero or
                                    // the foe is already in state 4.
                                    if (playerSprite[22] == 0 && other[3] != 4) {
                                        onPlayerHit();
                                    }
                                    continue;
                                }
                                case 10:
                                    updateHitFlags(slot, hitFlags);
                                    // Crossing rightward while loopMode is 0 switches to mode 2.
                                    // Crossing back leftward while in mode 2 returns to mode 0.
                                    if (loopMode == 0) {
                                        if (hitFlags[7] != 1 && hitFlags[8] != 1 && hitFlags[9] != 1 || playerSpeedX <= 0) {
                                            continue;
                                        }
                                        loopImageX = other[1] + 128;
                                        loopImageY = other[2] + 32;
                                        loopMode = 2;
                                        setTileAttrs(true, 0);
                                        continue;
                                    }
                                    if (hitFlags[0] != 1 && hitFlags[1] != 1 && hitFlags[2] != 1 || loopMode != 2 || playerSpeedX >= 0) {
                                        continue;
                                    }
                                    loopMode = 0;
                                    setTileAttrs(false, 0);
                                    continue;
                                case 11:
                                    updateHitFlags(slot, hitFlags);
                                    if (hitFlags[7] != 1 && hitFlags[8] != 1 && hitFlags[9] != 1) {
                                        // The pass starts only from the ground and above 128, 8
                                        // pixels per tick, in the matching direction and mode.
                                        // loopStepsLeft 36 sets its length.
                                        if (!airborne && playerSpeedX < -128 && loopMode == 1) {
                                            loopMode = 3;
                                            playerSprite[1] = (short) (other[1] + 8);
                                            playerSprite[3] = 1; // running
                                            loopStepsLeft = 36;
                                        }
                                        continue;
                                    }
                                    if (!airborne && playerSpeedX > 128 && loopMode == 2) {
                                        loopMode = 4;
                                        playerSprite[1] = other[1];
                                        playerSprite[3] = 1; // running
                                        loopStepsLeft = 36;
                                    }
                                    continue;
                                case 12:
                                    updateHitFlags(slot, hitFlags);
                                    // This mirrors case 10 for leftward motion, using mode 1.
                                    if (loopMode == 0) {
                                        if (hitFlags[7] != 1 && hitFlags[8] != 1 && hitFlags[9] != 1 || playerSpeedX >= 0) {
                                            continue;
                                        }
                                        loopImageX = other[1] - 88;
                                        loopImageY = other[2] + 32;
                                        loopMode = 1;
                                        setTileAttrs(true, 1);
                                        continue;
                                    }
                                    if (hitFlags[7] != 1 && hitFlags[8] != 1 && hitFlags[9] != 1 || loopMode != 1 || playerSpeedX <= 0) {
                                        continue;
                                    }
                                    loopMode = 0;
                                    setTileAttrs(false, 1);
                                    continue;
                                case 14:
                                    // On level 4 the exit stays shut until bossSeen, and shows its
                                    // message once. On level 8 it waits for the alert to clear.
                                    if (currentLevel == 4 && !bossSeen) {
                                        if ((saveData[11] & 0x100) == 0) {
                                            showMessage(getTextChars(38), 0, 0, 0, true, true, true, 1);
                                            saveData[11] |= 0x100;
                                        }
                                        continue;
                                    }
                                    if (currentLevel == 8 && alertActive) {
                                        continue;
                                    }
                                    finishLevel();
                                    // finishLevel is followed by the same icon and alert reset in
                                    // every place that ends a level.
                                    if (challengeRound > 0) {
                                        screenStep = 0;
                                    } else {
                                        screenStep = 5;
                                    }
                                    animVariant = 0;
                                    alertX = screenWidth2;
                                    alertY = 20;
                                    resultScrollY = 0;
                                    resultScrollX = 0;
                                    continue;
                                case 16:
                                case 17:
                                    // While playerSprite[22] is non-zero the player is pushed away
                                    // from the sprite at 3 pixels per tick.
                                    if (playerSprite[22] != 0) {
                                        if (playerSprite[1] > other[1]) {
                                            playerSpeedX = 48;
                                        } else {
                                            playerSpeedX = -48;
                                        }
                                        playerSprite[13] = (short) (playerSpeedX >> 4);
                                    }
                                    break;
                                case 18:
                                    // triggerTimer counts triggers in state 7. When it reaches 2, case
                                    // 19 wakes the warning sprite. case 20 then spends the count
                                    // against sprite type 17.
                                    if (other[3] == 7) {
                                        triggerTimer++;
                                        other[3] = 6;
                                        other[4] = 26;
                                    }
                                    continue;
                                case 19:
                                    if (currentLevel == 6 && (saveData[11] & 0x20) == 0) {
                                        playerSpeedX = 0;
                                        playScene(6);
                                        saveData[11] |= 0x20;
                                    }
                                    if (triggerTimer == 2) {
                                        triggerTimer++;
                                        playerSpeedX = 0;
                                        short[] warning = sprites[findSprite(16, slot + 1)];
                                        warning[3] = 4;
                                        warning[4] = 29;
                                        warning[8] = anim[29][0];
                                        warning[9] = anim[29][1];
                                        warning[11] = 300;
                                        warning[12] = 300;
                                        warning[7] = 300;
                                        warning[6] = 0;
                                        playSound(7);
                                    }
                                    continue;
                                case 20:
                                    if (triggerTimer > 0) {
                                        triggerTimer = 0;
                                        playerSpeedX = 0;
                                        int bossSlot = findSprite(17, 0);
                                        sprites[bossSlot][13]--;
                                        shake(500);
                                        playSound(7);
                                        // When sprite type 17 has no hits left it enters state 4,
                                        // and bossBurstsLeft 10 sets how many bursts case 3 spawns.
                                        if (sprites[bossSlot][13] == 0) {
                                            sprites[bossSlot][3] = 4;
                                            bossBurstsLeft = 10;
                                            continue;
                                        }
                                        int triggerSlot = findSprite(23, 0);
                                        sprites[triggerSlot][3] = 7;
                                        sprites[triggerSlot][4] = 25;
                                    }
                                    continue;
                                case 21:
                                case 22:
                                    break;
                                case 23:
                                    if (other[3] == 7) {
                                        // 60000 is far above what case 19 checks for, and any
                                        // value above 0 arms case 20.
                                        triggerTimer = 60000;
                                        other[3] = 6;
                                        other[4] = 26;
                                    }
                                    continue;
                                case 24: {
                                    // Breaking needs more than 176, 11 pixels per tick, plus a
                                    // charge and ability bit 8.
                                    if (Math.abs(playerSpeedX) > 176 && sprites[0][20] > 0 && (sprites[0][19] & 8) != 0) {
                                        int burstX = sprites[slot][1] + (playerSpeedX > 0 ? 16 : -48);
                                        int burstY = sprites[slot][2] + 80;
                                        sprites[slot] = null;
                                        playerSpeedX = 0;
                                        short[] burst = createSprite(30, burstX, burstY, slot);
                                        burst[4] = 8;
                                        burst[12] = 100;
                                        burst[11] = 100;
                                        burst[6] = 0;
                                        burst[8] = anim[burst[4]][0];
                                        burst[9] = anim[burst[4]][1];
                                        // The chunk index uses chunks of 8 << tileShift pixels, in
                                        // rows of mapChunkCols. Only a block still in breakableChunk for
                                        // this level is changed to brokenChunk.
                                        int chunk = (burstY >> tileShift) / 8 * mapChunkCols + (burstX >> tileShift) / 8;
                                        if (blockIndex[chunk] == breakableChunk[worldIndex]) {
                                            blockIndex[chunk] = brokenChunk[worldIndex];
                                        }
                                        // Dirty rectangles are queued only from worldIndex 1 up.
                                        if (worldIndex >= 1) {
                                            int dirtyX = (burstX >> tileShift) - viewTileX;
                                            int dirtyY = (burstY >> tileShift) - viewTileY - 2;
                                            // Four byte fields are packed as left x, top y, right
                                            // x and bottom y, in tiles relative to the view, so
                                            // each must lie in 0..255. dirtyX 3 and dirtyY 5 pack
                                            // to 0x03050408.
                                            dirtyRects[dirtyCount] = (dirtyX << 24) + (dirtyY << 16) + (dirtyX + 1 << 8) + dirtyY + 3;
                                            dirtyCount++;
                                        }
                                        render();
                                        if (!invulnerable) {
                                            sprites[0][20]--;
                                        }
                                        addValue(1, 500, 6);
                                    }
                                    continue;
                                }
                                case 29:
                                    if (currentLevel == 3 && (saveData[11] & 2) == 0) {
                                        playerSpeedX = 0;
                                        playScene(2);
                                        saveData[11] |= 2;
                                    }
                                    continue;
                                // one-time hint messages
                                case 35:
                                    if ((saveData[11] & 0x200) == 0) {
                                        saveData[11] |= 0x200;
                                        showMessage(getTextChars(71), 0, 0, 0, true, true, true, 0);
                                    }
                                    continue;
                                case 36:
                                    if ((saveData[11] & 0x400) == 0) {
                                        saveData[11] |= 0x400;
                                        showMessage(getTextChars(70), 0, 0, 0, true, true, true, 0);
                                        playerSpeedX = 0;
                                    }
                                    continue;
                                case 37:
                                    if ((saveData[11] & 0x800) == 0) {
                                        saveData[11] |= 0x800;
                                        showMessage(getTextChars(69), 0, 0, 0, true, true, true, 0);
                                    }
                                    continue;
                                case 38:
                                    if ((saveData[11] & 0x1000) == 0) {
                                        saveData[11] |= 0x1000;
                                        showMessage(getTextChars(79), 0, 0, 0, true, true, true, 0);
                                        playerSpeedX = 0;
                                    }
                                    continue;
                                case 40:
                                    if ((saveData[11] & 0x4000) == 0) {
                                        saveData[11] |= 0x4000;
                                        showMessage(getTextChars(78), 0, 0, 0, true, true, true, 0);
                                    }
                                    continue;
                                case 41:
                                    if ((saveData[11] & 0x8000) == 0) {
                                        saveData[11] |= 0x8000;
                                        showMessage(getTextChars(68), 0, 0, 0, true, true, true, 0);
                                    }
                                    continue;
                                case 42:
                                    if ((saveData[11] & 0x10000) == 0) {
                                        saveData[11] |= 0x10000;
                                        showMessage(getTextChars(77), 0, 0, 0, true, true, true, 1);
                                    }
                                    continue;
                                case 43:
                                    if ((saveData[11] & 0x20000) == 0) {
                                        saveData[11] |= 0x20000;
                                        showMessage(getTextChars(74), 0, 0, 0, true, true, true, 0);
                                    }
                                    continue;
                                case 44:
                                    // These two hints appear only while the matching ability bit
                                    // is still missing.
                                    if ((saveData[11] & 0x40000) == 0 && (playerSprite[19] & 1) == 0) {
                                        saveData[11] |= 0x40000;
                                        showMessage(getTextChars(72), 0, 0, 0, true, true, true, 1);
                                    }
                                    continue;
                                case 45:
                                    if ((saveData[11] & 0x80000) == 0 && (playerSprite[19] & 8) == 0) {
                                        saveData[11] |= 0x80000;
                                        showMessage(getTextChars(73), 0, 0, 0, true, true, true, 1);
                                    }
                                    continue;
                                case 46:
                                    if ((saveData[11] & 0x100000) == 0) {
                                        saveData[11] |= 0x100000;
                                        showMessage(getTextChars(75), 0, 0, 0, true, true, true, 0);
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                            // Only cases that break rather than continue reach this point (16, 17,
                            // 21 and 22). Touching them hurts the player unless playerSprite[22] is
                            // non-zero or the sprite is in state 4.
                            if (playerSprite[22] == 0 && other[3] != 4) {
                                onPlayerHit();
                            }
                        }
                        // hardLanding lasts for a single scan.
                        if (hardLanding) {
                            hardLanding = false;
                        }
                        // The level 8 alert clears when the player is within a third of
                        // alertImage's width and its full height.
                        if (currentLevel == 8 && alertActive && Math.abs(alertX - playerSprite[1]) < alertImage.getWidth() / 3
                                && Math.abs(alertY - playerSprite[2]) < alertImage.getHeight()) {
                            alertActive = false;
                            showMessage(getTextChars(39), 0, 0, 0, true, true, true, 1);
                        }
                        if (currentLevel == 6 && alertActive && Math.abs(alertX - playerSprite[1]) < 20
                                && Math.abs(alertY - playerSprite[2]) < 20) {
                            alertActive = false;
                            if (sprites[0][22] == 0) onPlayerHit();
                        }
                        break;
                    }
                    case 1: {
                        // Sinking state: down 4 pixels and sprite[9] reduced by 4 every 100 ms.
                        // Once sprite[9] reaches 20 or less the level ends.
                        if (sprite[3] == 4) {
                            sprite[2] += 4;
                            sprite[9] -= 4;
                            delay = 100;
                            if (sprite[9] <= 20) {
                                sprites[currentSpriteIndex] = null;
                                finishLevel();
                                if (challengeRound > 0) {
                                    screenStep = 0;
                                } else {
                                    screenStep = 5;
                                }
                                animVariant = 0;
                                alertX = screenWidth2;
                                alertY = 20;
                                resultScrollY = 0;
                                resultScrollX = 0;
                            }
                        } else if (sprite[3] == 5) {
                            // The cycle runs 0 to 5 to 2 to 0, with delays of 3000, 1500 and 3000
                            // ms.
                            sprite[3] = 2;
                            spawnParticles(0, sprite[1], sprite[2] - 30, 6, 0);
                            delay = 1500;
                        } else if (sprite[3] == 2) {
                            sprite[3] = 0;
                            delay = 3000;
                        } else if (sprite[3] == 0) {
                            sprite[3] = 5;
                            delay = 3000;
                            int baseX = player[1] - 19, baseY = player[2] - 19;
                            // The alert point wraps to the map size in pixels, so it stays within
                            // the map.
                            int wrappedY = baseY % (mapRows << tileShift);
                            alertX = baseX % (mapCols << tileShift);
                            alertY = wrappedY;
                        }
                        break;
                    }
                    case 2: {
                        if (sprite[3] == 4) {
                            sprite[2] += 4;
                            sprite[9] -= 4;
                            if (sprite[9] <= 20) {
                                sprites[currentSpriteIndex] = null;
                                finishLevel();
                                if (challengeRound > 0) {
                                    screenStep = 0;
                                } else {
                                    screenStep = 5;
                                }
                                animVariant = 0;
                                alertX = screenWidth2;
                                alertY = 20;
                                resultScrollY = 0;
                                resultScrollX = 0;
                            }
                        } else if (sprite[6] == 1 && sprite[3] == 0) {
                            sprite[3] = 2;
                            // The alert is placed only when the player is within 200 pixels
                            // horizontally.
                            if (Math.abs(sprite[1] - player[1]) < 200) {
                                alertX = sprite[1] - 40;
                                alertY = sprite[2] + 10;
                                alertActive = true;
                            }
                            delay = 500;
                        } else if (sprite[6] == 0) {
                            if (sprite[3] != 3) {
                                sprite[3] = 0; // standing
                            }
                            delay = 100;
                        }
                        break;
                    }
                    case 3: {
                        if (sprite[3] == 4) {
                            //burst
                            bossBurstsLeft--;
                            // The burst lands at a random offset of 0..31 pixels in x and 0..63 in
                            // y around the sprite, one per firing, until bossBurstsLeft reaches 0.
                            short[] burst = createSprite(30, sprite[1] - 30 + (random.nextInt() & 0x1f), sprite[2] - 40 + (random.nextInt() & 0x3f), currentSpriteIndex);
                            burst[4] = 8;
                            burst[12] = 100;
                            burst[11] = 100;
                            burst[6] = 0;
                            burst[8] = animTable[burst[4]][0];
                            burst[9] = animTable[burst[4]][1];
                            if (bossBurstsLeft == 0) {
                                sprites[currentSpriteIndex] = null;
                                finishLevel();
                                if (challengeRound > 0) {
                                    screenStep = 0;
                                } else {
                                    screenStep = 5;
                                }
                                animVariant = 0;
                                alertX = screenWidth2;
                                alertY = 20;
                                resultScrollY = 0;
                                resultScrollX = 0;
                            }
                        } else if (sprite[1] > player[1]) {
                            // The sprite moves 4 pixels toward the player, within
                            // sprite[14]..sprite[15], only while facing that way. Facing away
                            // starts bossTurnTimer once.
                            if (sprite[5] == 6) {
                                if (sprite[1] > sprite[14]) {
                                    sprite[1] -= 4;
                                }
                                bossTurnTimer = 0;
                            } else if (bossTurnTimer == 0) {
                                bossTurnTimer = 10000;
                            }
                        } else {
                            if (sprite[5] == 2) {
                                if (sprite[1] < sprite[15]) {
                                    sprite[1] += 4;
                                }
                                bossTurnTimer = 0;
                            } else if (bossTurnTimer == 0) {
                                bossTurnTimer = 10000;
                            }
                        }
                        break;
                    }
                    case 4: {
                        // Vertical patrol at 8 pixels per tick between sprite[3] and sprite[3] +
                        // 80.
                        if (sprite[5] == 6) {
                            sprite[2] -= 8;
                            if (sprite[3] >= sprite[2]) {
                                sprite[5] = 2;
                            }
                        } else {
                            sprite[2] += 8;
                            if (sprite[3] + 80 <= sprite[2]) {
                                sprite[5] = 6;
                            }
                        }
                        break;
                    }
                    case 5: {
                        // Horizontal patrol at 6 pixels per tick between sprite[3] and sprite[3] +
                        // 60.
                        if (sprite[5] == 6) {
                            sprite[1] -= 6;
                            if (sprite[3] >= sprite[1]) {
                                sprite[5] = 2;
                            }
                        } else {
                            sprite[1] += 6;
                            if (sprite[3] + 60 <= sprite[1]) {
                                sprite[5] = 6;
                            }
                        }
                        break;
                    }
                    case 7: {
                        // Moves 4 pixels per tick in its facing direction, with no limit.
                        if (sprite[5] == 6) {
                            sprite[1] -= 4;
                        } else {
                            sprite[1] += 4;
                        }
                        break;
                    }
                    default:
                        break;
                } // end of switch
            }
            // This runs only for sprites with an action. Branches that set delay directly override
            // the carried remainder, and the value must fit in a short.
            sprite[12] = (short) delay;    // reset interval time
        }
    }

  /* Maps a key code to a game action; the soft keys listed in softkeyCodes map to 0. */
  private static int mapKey(int key) {
    int index = 0;
    while(true) {
      if(index >= softkeyCodes.length) {
        switch(key) {
          case KEY_NUM2: return Canvas.UP;
          case KEY_NUM4: return Canvas.LEFT;
          case KEY_NUM5: return Canvas.FIRE;
          case KEY_NUM6: return Canvas.RIGHT;
          case KEY_NUM8: return Canvas.DOWN;
          default:
            try {
              return instance.getGameAction(key);
            } catch(Exception _ex) {
              return 0;
            }
        }
      }
      if(key == softkeyCodes[index])
        return 0;
      index++;
    }
  }

  /**
   * The soft-key table softkeyCodes is checked first, so those keys never reach getGameAction; it
   * can throw on a code that is not a valid key, and that case yields 0.
   */
  public final void keyPressed(int keyID) {
    GameCanvas.flashLights(100);
    if(frozen) {
      return;
    }
    int gameAction;
    if(state != 9 && state != 16) {
      // States 10 and 57 do not return after handling the soft keys. The same press still goes
      // through the normal mapping below.
      if(state == 10) {
        if(keyID == -6) {
          GameCanvas.saveGame(1);
          state = 57;
          exitImage = null;
        } else if(keyID == -7) {
          mainMenuCursor = 1;
          state = 11;
          exitImage = null;
        }
      } else if(state == 57) {
        if(keyID == -6) {
          try {
            TheMidlet.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
          } catch(Exception _ex) {
          }
          thread = null;
          midlet.quit();
        } else if(keyID == -7) {
          thread = null;
          midlet.quit();
        }
      }
      gameAction = mapKey(keyID);
      // In states 1 and 13, odd-indexed soft keys only set pendingRequest 4 and are consumed. Even-indexed
      // ones set pendingRequest 3 and are consumed in state 1 but carry on in state 13.
      if(state == 1 || state == 13) {
        for(int softkeyIndex = 1; softkeyIndex < softkeyCodes.length; softkeyIndex+=2) {
          if(keyID != softkeyCodes[softkeyIndex]) continue;
          pendingRequest = 4;
          return;
        }

        for(int softkeyIndex = 0; softkeyIndex<softkeyCodes.length; softkeyIndex+=2) {
          if(keyID != softkeyCodes[softkeyIndex]) continue;
          pendingRequest = 3;
          if(state != 13) {
            return;
          }
        }
        if(gameAction == Canvas.FIRE) {
          pendingRequest = 0;
        }
      }
      // The first soft key always acts as FIRE, after any pendingRequest has been set.
      if(keyID == softkeyCodes[0]) {
        gameAction = Canvas.FIRE;
      }
      keyAction = 0;
      switch(gameAction) {
      case Canvas.UP:
      // UP and FIRE share action 3.
      case Canvas.FIRE: {
        keyAction = 3;
        break;
      }
      case Canvas.LEFT: {
        keyAction = 1;
        break;
      }
      case Canvas.RIGHT: {
        keyAction = 2;
        break;
      }
      case Canvas.DOWN: {
        keyAction = 4;
        break;
      }
    }

    /* Two presses of the same direction within 300 ms count as a double press. */
    if(keyAction != 0 && keyAction == lastKeyAction && startTime - keyTime < 300L) {
      doublePressAction = keyAction;
      lastKeyAction = 0;
      keyTime = 0L;
    } else {
      lastKeyAction = keyAction | 32768;
      keyTime = startTime;
    }
    if(gameAction == Canvas.FIRE) {
      firePressed = true;
    }
    switch(state) {
      case 1: {
        if(gameAction == Canvas.FIRE && countdownTimer > 100) {
          countdownTimer = 100;
        }
        break;
      }
      case 2: {
        if(gameAction == Canvas.DOWN) {
          if(activeMenu == 0) {
            mainMenuCursor++;
          } else {
            settingsCursor++;
          }
        }
        if(gameAction == Canvas.UP) {
          if(activeMenu == 0) {
            mainMenuCursor--;
          } else {
            settingsCursor--;
          }
        }
        if(activeMenu == 0) {
          // The lowest menu entry is 1 when levelTable[0][11] is 0 and stateBeforeMenu is not 1;
          // otherwise it is 0. The index wraps between that bound and 6.
          int firstEntryShown = levelTable[0][11] == 0 && stateBeforeMenu != 1 ? 0 : 1;
          if(mainMenuCursor >= 7) {
            mainMenuCursor = firstEntryShown != 0 ? 0 : 1;
          }
          if(mainMenuCursor < (firstEntryShown != 0 ? 0 : 1)) {
            mainMenuCursor = 6;
          }
        } else {
          /* Option type 23 is the volume setting. */
          if(settingsCursor >= 0 && settingsCursor < settingsRowCount && settingsRowIds[settingsCursor] == 23) {
            if(gameAction == Canvas.LEFT) {
              if(volume >= 10) {
                volume -= 10;
              }
            } else if(gameAction == Canvas.RIGHT && volume <= 90) {
              volume += 10;
            }
            if(musicPlayer != null) {
              try {
                VolumeControl volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
                volumeControl.setLevel(volume);
              } catch (Exception _ex) {
              }
            }
          }
          if(settingsCursor >= settingsRowCount) {
            settingsCursor = 0;
          }
          if(settingsCursor<0) {
            settingsCursor = settingsRowCount - 1;
          }
        }
        if(gameAction == Canvas.FIRE) {
          if(activeMenu == 0) {
            chosenIndex = mainMenuCursor;
            return;
          }
          chosenIndex = settingsCursor;
          return;
        }
        break;
      }
      case 5: {
        return;
      }
      case 7:
      case 8: {
        titleText = String.valueOf(getTextChars(198)) + " - " + playerName;
        nextState = 2;
        return;
      }
      case 11: {
        if(gameAction == Canvas.FIRE) {
          nextState = 2;
          animVariant = -60;
          return;
        }
        break;
      }
      case 13: {
        if((gameAction == Canvas.LEFT || gameAction == Canvas.UP) && currentLevel > 1) {
          currentLevel--;
          titleText = "";
        }
        // In state 13, moving right needs the current level passed or invulnerable set. When
        // challengeRound is above 0, the next level must be passed as well.
        if((gameAction == Canvas.RIGHT || gameAction == Canvas.DOWN) && currentLevel < levelTable.length - 1 && (levelTable[currentLevel][11] > 0 || invulnerable)) {
          if(challengeRound == 0 || challengeRound > 0 && levelTable[currentLevel + 1][11] > 0) {
            currentLevel++;
          }
          titleText = "";
        }
        if(gameAction == Canvas.FIRE) {
          if(currentLevel == 10) {
            int level;
            // Level 10 opens only when levels 1 to 9 all have a value above 1 in column 11. The
            // loop stops at the first one that fails.
            for(level = 1; level <= 10 && levelTable[level][11] > 1; level++) {
            }
            if(level < 10) {
              pendingRequest = 1;
              return;
            } else {
              saveData[10] = currentLevel;
              nextState = 1;
              return;
            }
          } else {
            saveData[10] = currentLevel;
            nextState = 1;
            return;
          }
        }
        break;
      }
      case 14: {
        if(challengeRound == 0) {
          if(screenWidth2 <= 176) {
            if(gameAction == Canvas.LEFT) {
              resultScrollX += 16;
            }
            if(gameAction == Canvas.RIGHT) {
              resultScrollX -= 16;
            }
            if(resultScrollX > 0) {
              resultScrollX = 0;
            }
            // This keeps a 192-pixel-wide view inside the screen. At a width of 128, resultScrollX stays
            // within -64..0.
            if(resultScrollX < screenWidth2 - 192) {
              resultScrollX = screenWidth2 - 192;
            }
          }
          if(screenHeight2 < 160) {
            if(gameAction == Canvas.UP) {
              resultScrollY += 16;
            }
            if(gameAction == Canvas.DOWN) {
              resultScrollY -= 16;
            }
            if(resultScrollY > 0) {
              resultScrollY = 0;
            }
            if(resultScrollY < screenHeight2 - 160) {
              resultScrollY = screenHeight2 - 160;
            }
          }
        } else if(challengeRound == 2 && screenWidth2 <= 160) {
          if(gameAction == Canvas.LEFT) {
            resultScrollX += 16;
          }
          if(gameAction == Canvas.RIGHT) {
            resultScrollX -= 16;
          }
          if(resultScrollX > 0) {
            resultScrollX = 0;
          }
          if(resultScrollX < screenWidth2 - 176) {
            resultScrollX = screenWidth2 - 176;
          }
        }
        if(gameAction == Canvas.FIRE) {
          if(challengeRound == 0) {
            if(screenStep == 3 && animVariant < 1) {
              if(currentLevel == 9) {
                nextState = 17;
                return;
              } else {
                screenStep = 7;
                return;
              }
            } else if(currentLevel == 0) {
              screenStep = 8;
              return;
            } else {
              screenStep = 3;
              animVariant = 3;
              resultValues[0] = counters[1];
              resultValues[1] = counters[0];
              resultValues[2] = clockSeconds;
              // Worked example: counters[1]=500, counters[0]=3 and clockSeconds=2 give 500 + 300 -
              // 20 = 780.
              resultValues[3] = resultValues[0] + 100 * resultValues[1] - 10 * resultValues[2];
              return;
            }
          } else if(challengeRound == 1) {
            if(screenStep == 3 && animVariant <= 1) {
              screenStep = 6;
              return;
            } else {
              challengeRound++;
              loadAct(currentLevel);
              GameCanvas.releaseMenuImages();
              nextState = 1;
              return;
            }
          } else {
            challengeRound = 0;
            drawingText = true;
            titleText = String.valueOf(getTextChars(198)) + " - " + playerName;
            stateBeforeMenu = 13;
            nextState = 11;
            return;
          }
        }
        break;
      }
      case 15: {
        // The first key press in state 15 only advances screenStep. Option 4 returns to state 11,
        // and 0..3 become the challengeType for state 13.
        if(screenStep == 0) {
          screenStep++;
          return;
        }
        if(gameAction == Canvas.UP && animVariant > 0) {
          animVariant--;
        }
        if(gameAction == Canvas.DOWN && animVariant < 4) {
          animVariant++;
        }
        if(gameAction == Canvas.FIRE) {
          if(animVariant == 4) {
            titleText = String.valueOf(getTextChars(198)) + " - " + playerName;
            nextState = 11;
            return;
          } else {
            nextState = 13;
            challengeRound = 1;
            challengeType = animVariant;
            return;
          }
        }
        break;
      }
      case 17: {
        captionTimer = 0;
        return;
      }
    }
    return;
  } 
  // In states 9 and 16 only soft keys and three directions are recorded. Even table indexes give
  // 100 and odd ones give 101. A direction is taken only while dialogCommand is -1, so it never
  // overwrites a pending command.
  for(int softkeyIndex = 0; softkeyIndex < softkeyCodes.length; softkeyIndex++) {
    if(keyID == softkeyCodes[softkeyIndex]) {
      dialogCommand = 100 + (softkeyIndex % 2);
    }
  }
  if(dialogCommand == -1) {
    if((gameAction = mapKey(keyID)) == Canvas.FIRE) {
      dialogCommand = 0;
      return;
    }
    if(gameAction == Canvas.UP) {
      dialogCommand = 1;
      return;
    }
    if(gameAction == Canvas.DOWN) {
      dialogCommand = 2;
    }
  }
  }

  public final void keyReleased(int keyID) {
    GameCanvas.flashLights(100);
    keyAction = 0;
    lastKeyAction &= 32767;
  }

  private static void repaintSafely() {
    // The repaint is skipped while painted is set. paintBlocked is cleared only for the synchronous
    // repaint; a paint that gets through sets it again.
    if(painted) return;
    paintBlocked = false;
    instance.repaint();
    instance.serviceRepaints();
    paintBlocked = true;
    painted = false;
  }

    /**
     * paint - 绘制游戏画面，根据当前游戏状态选择不同的绘图逻辑
     */
    public final void paint(Graphics graphics) {
        // While paintBlocked is true nothing is drawn. A call that draws sets it back to true, so each
        // later paint is skipped until paintBlocked is cleared again; painted records that a paint got
        // through.
        if (paintBlocked) {
            return;
        }
        painted = true;
        paintBlocked = true;
        switch (state) {
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                break;
            case 2:
                drawMenu(graphics, 0);
                break;
            case 3:
            case 7:
            case 8:
                break;
            case 4: {
                // 过场动画
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
                if (animTick == 0) {
                    setClipClamped(graphics, sceneImageX, sceneImageY, sceneImageWidth, sceneImageHeight);
                }
                if (animTick != 0) {
                    graphics.setColor(animColors[0]);
                    switch (animCodes[0]) {
                        case -3:
                            // Restarting at frame 0 with length 2 means the increment below leaves
                            // animTick at 1, so the scene is redrawn once per cycle.
                            sceneLength = 2;
                            animTick = 0;
                            paintScreen(graphics, sceneImageX, sceneImageY);
                            break;
                        case 11: {
                            if (sweepStepX == 0) {
                                graphics.fillRect(graphics.getClipX(), graphics.getClipY(),
                                        graphics.getClipWidth(), graphics.getClipHeight());
                                paintScreen(graphics, sceneImageX, sceneImageY);
                            }
                            int sweepX;
                            // The sweep grows by 2 * sweepStepX pixels per frame and is clamped to
                            // the screen. Example: clip x 0, step 3, frame 10 gives 60.
                            if ((sweepX = graphics.getClipX() + animTick * (sweepStepX << 1)) > screenWidth2) {
                                sweepX = screenWidth2;
                            }
                            int sweepY;
                            if ((sweepY = graphics.getClipY() + animTick * (sweepStepY << 1)) > screenHeight2) {
                                sweepY = screenHeight2;
                            }
                            int sweepColor = 15767680 + (animTick << 10) + (animTick << 2);
                            // From frame 25 on, a fixed colour replaces the value that rises with
                            // animTick.
                            if (animTick >= 25) {
                                sweepColor = 15788248;
                            }
                            graphics.setColor(sweepColor);
                            // The two rectangles form an L-shaped edge of thickness 2 *
                            // sceneLength that grows from the bottom-right corner. The first is
                            // the vertical arm and the second the horizontal one.
                            graphics.fillRect(screenWidth2 - sweepX - sceneLength, screenHeight2 - sweepY,
                                    sceneLength << 1, sweepY + sceneLength);
                            graphics.fillRect(screenWidth2 - sweepX - sceneLength, screenHeight2 - sweepY,
                                    sweepX + sceneLength, sceneLength << 1);
                            animTick++;
                            // In the first pass (sweepStepX == 1), reaching sceneLength - 1
                            // restarts at frame 1 with sweepStepX 0. The next paint then fills the
                            // clip and redraws the scene under the sweep.
                            if (sweepStepX == 1 && animTick >= sceneLength - 1) {
                                animTick = 1;
                                sweepStepX = 0;
                            }
                            break;
                        }
                        case 12:
                            // scrollX rises 16 per frame before frame 60 and falls 16 per frame
                            // after.
                            scrollX += animTick < 60 ? 16 : -16;
                            paintLogo(graphics);
                            break;
                        case 13:
                            // 抖动画面
                            graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                            // The clip is inset by sceneImageX + 3 on each side, so the 0..3 pixel
                            // jitter stays inside the frame.
                            graphics.setClip(sceneImageX + 3, sceneImageY + 3, screenWidth2 - (sceneImageX + 3 << 1),
                                    screenHeight2 - (sceneImageY + 3 << 1));
                            // Only frames 30 and 31 of every 32 skip the image, giving a short
                            // blink. Bit 2 switches between the two images every 2 frames.
                            if ((animTick & 0x1f) < 30) {
                                if ((animTick & 2) != 0) {
                                    graphics.drawImage(introSceneImageA, sceneImageX + (random.nextInt() & 3),
                                            sceneImageY + (random.nextInt() & 3), Graphics.TOP|Graphics.LEFT);
                                } else {
                                    graphics.drawImage(introSceneImageB, sceneImageX + (random.nextInt() & 3),
                                            sceneImageY + (random.nextInt() & 3), Graphics.TOP|Graphics.LEFT);
                                }
                            }
                            graphics.setClip(0, 0, screenWidth2, screenHeight2);
                            break;
                        case 14:
                            // Timeline: frames 0-11 drop by a tenth of the screen per frame,
                            // frames 12-18 rise with jitter, and frame 20 re-centres. Frames 61-65
                            // rise by 5 px. From 66 on, the image drops an eighth of the screen
                            // per frame, and from 74 on the loading icon is shown.
                            if (animTick < 12) {
                                sceneImageY += screenHeight2 / 10;
                            } else if (animTick < 19) {
                                sceneImageY -= screenHeight2 / 40;
                                // Shift binds looser than minus, so this is (screenWidth2 -
                                // imageWidth) >> 1, the centred x. Example: 240 - 200 gives 20.
                                // The added random & 3 is a 0..3 pixel jitter, never negative.
                                sceneImageX = (screenWidth2 - introSceneImageA.getWidth() >> 1) + (random.nextInt() & 3);
                            } else if (animTick == 20) {
                                sceneImageY = 0;
                                sceneImageX = screenWidth2 - introSceneImageA.getWidth() >> 1;
                                sceneImageWidth = 0;
                                if (screenHeight <= 320) {
                                    sceneImageHeight = -100;
                                } else {
                                    sceneImageHeight = -200;
                                }
                            }
                            if (animTick > 65) {
                                sceneImageHeight += screenHeight2 >> 3;
                                sceneImageY += screenHeight2 >> 3;
                                if (animTick >= 74) {
                                    loading = true;
                                }
                            } else if (animTick > 60) {
                                sceneImageHeight -= 5;
                                sceneImageY -= 5;
                            }
                            graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                            graphics.drawImage(introSceneImageA, sceneImageX, sceneImageY, Graphics.TOP|Graphics.LEFT);
                            // A second timeline runs after the image is drawn: frames 21-30 grow
                            // sceneImageHeight, 31-39 jitter, and 40 re-centres.
                            if (animTick > 20) {
                                if (animTick <= 30) {
                                    sceneImageHeight += screenHeight2 / 10;
                                } else if (animTick <= 39) {
                                    sceneImageWidth = random.nextInt() & 3;
                                    sceneImageX = (screenWidth2 - introSceneImageA.getWidth() >> 1) + (random.nextInt() & 3);
                                } else if (animTick == 40) {
                                    sceneImageY = 0;
                                    sceneImageX = screenWidth2 - introSceneImageA.getWidth() >> 1;
                                    sceneImageWidth = 0;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // The post-increment compares the old value, so animTick runs 1..sceneLength
                    // and then wraps to 0, which ends the effect. Case 11 also increments
                    // animTick, so it advances by 2 per paint there.
                    if (animTick++ >= sceneLength) {
                        animTick = 0;
                    }
                }
                break;
            }
            case 5: {
                // 加载画面和进度条
                graphics.setColor(152675);
                graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                if (loadProgress < 100) {
                    graphics.setColor(16777088);
                    // The bar is centred three quarters of the way down the screen.
                    int barY = screenHeight2 - (screenHeight2 >> 2);
                    graphics.fillRect(10, barY - 10, screenWidth2 - 20, 20);
                    graphics.setColor(152675);
                    graphics.fillRect(12, barY - 8, screenWidth2 - 24, 16);
                    graphics.setColor(16777088);
                    // Multiply before dividing to keep integer precision. Example: width 176 at
                    // 50% gives 152 * 50 / 100 + 12 = 88, and 2 px stripes are drawn every 4 px
                    // from x 14. At 100 the bar is not drawn.
                    int barEnd = (screenWidth2 - 24) * loadProgress / 100;
                    barEnd += 12;
                    for (int x = 14; x < barEnd; x += 4) {
                        graphics.fillRect(x, barY - 6, 2, 12);
                    }
                }
                // This depends on hintText and hintLayout already being built; hintLayout[5] is
                // used as the text width.
                drawWrappedText(graphics, 5 + (screenWidth2 - 10 - hintLayout[5] >> 1), 8, -1, 1, hintText, hintLayout, true, false);
                break;
            }
            case 9:
                if (dialogType <= 2 && captionLayout != null && captionText != null) {
                    graphics.setColor(880533);
                    graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                    if (dialogCommand == -1) {
                        setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
                        // 对话文本
                        drawWrappedText(graphics, 5 + (screenWidth2 - 10 - captionLayout[5] >> 1),
                                screenHeight2 - 4 - captionLayout[6] >> 2, -1, 1, captionText, captionLayout, false, false);
                        graphics.setColor(16777215);
                        int labelY = screenHeight2 - getLineHeight(captionLayout[12]);
                        if (dialogType == 2) {
                            // 左侧名称
                            char[] leftLabelChars;
                            if (dialogLabelIds == null) {
                                leftLabelChars = getTextChars(2);
                            } else {
                                leftLabelChars = getTextChars(dialogLabelIds[0]);
                            }
                            drawWrappedText(graphics, 4, labelY, -1, 0, leftLabelChars, wrapText(leftLabelChars, (char) 0, 50, 30, 1), false, false);
                            // 右侧名称
                            char[] rightLabelChars;
                            if (dialogLabelIds == null) {
                                rightLabelChars = getTextChars(0);
                            } else {
                                rightLabelChars = getTextChars(dialogLabelIds[1]);
                            }
                            int[] layout = wrapText(rightLabelChars, (char) 0, 50, 30, 1);
                            drawWrappedText(graphics, screenWidth2 - layout[5] - 4, labelY, -1, 0, rightLabelChars, layout, false, false);
                            // This break leaves the switch, so the single-name path below runs
                            // only when dialogType is not 2.
                            break;
                        }
                        char[] labelChars = getTextChars(1);
                        int[] layout = wrapText(labelChars, (char) 0, 50, 30, 1);
                        drawWrappedText(graphics, 4, labelY, -1, 0, labelChars, layout, false, false);
                    }
                }
                break;
            case 10:
                if (exitImage == null) {
                    try {
                        // Loaded on first use. If loading fails, exitImage stays null, nothing is
                        // drawn, and the load is retried on the next paint.
                        exitImage = Image.createImage("/logo/exit.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (exitImage != null) {
                    // In MIDP an anchor of 0 is treated as TOP|LEFT.
                    graphics.drawImage(exitImage, 0, 0, 0);
                }
                break;
            case 11:
                drawMenu(graphics, 1);
                break;
            case 12: {
                // 如果没有进度(levelTable[0][11]为0)且 stateBeforeMenu 不为 1，则需 screenStep >= 1 才绘制
                int firstEntryShown = (levelTable[0][11] == 0 && stateBeforeMenu != 1) ? 0 : 1;
                if (screenStep >= (firstEntryShown != 0 ? 0 : 1)) {
                    drawMenu(graphics, 2);
                }
                break;
            }
            case 13: {
                // 世界地图
                drawScrollingBackground(graphics);
                graphics.drawImage(carImage, screenWidth2 - carImage.getWidth(), 0, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(mapImage, mapX, mapY, Graphics.TOP|Graphics.LEFT);

                int level = 1;
                int pathX = mapX + 18;
                int pathY = mapY + 17;
                int highlightX = pathX; // 高亮的位置
                int highlightY = pathY;

                // Each byte is one move on the map. Bit 0x10 means horizontal, and bit 0x20 flips
                // the direction (left, or down). The low nibble is the number of 15 px path dots;
                // 15 marks a level node, which takes one step and draws that level's icon.
                for (int moveNumber = 1; moveNumber <= mapPathMoves.length; moveNumber++) {
                    byte move = mapPathMoves[moveNumber - 1];
                    int stepY = 0; // 垂直步长
                    int stepX = 0; // 水平步长
                    if ((move & 0x10) != 0) {
                        stepX = (move & 0x20) != 0 ? -15 : 15;
                    } else {
                        stepY = (move & 0x20) != 0 ? 15 : -15;
                    }
                    if ((move & 0xF) != 15) {
                        // 路径点
                        for (int dotIndex = 0; dotIndex < (move & 0xF); dotIndex++) {
                            pathX += stepX;
                            pathY += stepY;
                            graphics.drawImage(mapPathDotImage, pathX + 2, pathY + 2, Graphics.TOP|Graphics.LEFT);
                        }
                    } else {
                        pathX += stepX;
                        pathY += stepY;
                        // 当前关卡闪烁显示
                        if (level != currentLevel || level == currentLevel && (startTime & 0x100L) != 0L) {
                            // levelTable[level][11]: 1 selects mapNodeDoneImage, above 1 mapNodeBonusImage, and
                            // 0 or less the empty tile. Level rows start at 1, so levelTable needs
                            // one row per node plus row 0.
                            if (levelTable[level][11] > 0) {
                                graphics.drawImage(levelTable[level][11] == 1 ? mapNodeDoneImage : mapNodeBonusImage, pathX, pathY, Graphics.TOP|Graphics.LEFT);
                            } else {
                                graphics.drawImage(mapNodeImage, pathX, pathY, Graphics.TOP|Graphics.LEFT);
                            }
                        }
                        if (level == currentLevel) {
                            highlightX = pathX - 10;
                            highlightY = pathY - 22;
                        }
                        level++;
                    }
                }
                // If currentLevel matches no node, the highlight stays at the path's start point.
                graphics.drawImage(highlightImage, highlightX, highlightY, Graphics.TOP|Graphics.LEFT);

                // 关卡标题
                if (titleText.length() == 0) {
                    // Levels 1-9 form three groups of three numbered 1-3. Example: level 5 gives
                    // text 113, two spaces, text 111, then " 2". Levels above 9 show text 115
                    // alone.
                    if (currentLevel <= 3) {
                        titleText = String.valueOf(getTextChars(112)) + "  " + String.valueOf(getTextChars(111)) + " " + currentLevel;
                    } else if (currentLevel <= 6) {
                        titleText = String.valueOf(getTextChars(113)) + "  " + String.valueOf(getTextChars(111)) + " " + (currentLevel - 3);
                    } else if (currentLevel <= 9) {
                        titleText = String.valueOf(getTextChars(114)) + "  " + String.valueOf(getTextChars(111)) + " " + (currentLevel - 6);
                    } else {
                        titleText = String.valueOf(getTextChars(115));
                    }
                }
                drawText(graphics, 1, titleText.toCharArray(), 0, titleText.length(), 5, screenHeight2 - getLineHeight(1));
                break;
            }
            case 15: {
                if (screenStep == 0) {
                    if (nextState == -1) {
                        drawScrollingBackground(graphics);
                        char[] textChars = getTextChars(8);
                        int[] layout = wrapText(textChars, (char) 0, screenWidth - 8, screenHeight, 1);
                        graphics.setColor(4210816);
                        graphics.fillRect(3, 3, screenWidth - 6, layout[6] + 6);
                        drawWrappedText(graphics, screenWidth2 - layout[5] >> 1, 4, -1, 0, textChars, layout, false, false);
                    }
                    break;
                }
                drawScrollingBackground(graphics);

                // 选中项的左边界
                int menuX;
                // animVariant is the highlighted row, 0..4. Row n sits at y = 30 * (n + 1), matching
                // the items drawn at 30, 60, ..., 150.
                if (animVariant == 0) {
                    menuX = screenWidth2 - scoreLabelImage.getWidth() >> 1;
                } else if (animVariant == 1) {
                    menuX = screenWidth2 - pickupLabelImage.getWidth() >> 1;
                } else if (animVariant == 2) {
                    menuX = screenWidth2 - timeLabelImage.getWidth() >> 1;
                } else if (animVariant == 3) {
                    menuX = screenWidth2 - totalLabelImage.getWidth() >> 1;
                } else {
                    menuX = screenWidth2 - labelImages[7].getWidth() >> 1;
                }
                // The right edge mirrors menuX about the screen centre.
                int menuRightX = screenWidth2 - menuX;

                // 显示上下水平边框
                drawJaggedLine(graphics, menuX - 5, 30 * (animVariant + 1) - 3, menuRightX + 3, 30 * (animVariant + 1) - 3);
                drawJaggedLine(graphics, menuX - 5, 30 * (animVariant + 1) + 18, menuRightX + 3, 30 * (animVariant + 1) + 18);

                // 选择指示器：左边正常，右边水平翻转
                graphics.drawImage(cursorHighlight, menuX - 5, 30 * (animVariant + 1) - 5, Graphics.TOP|Graphics.LEFT);
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                // The right cursor is the same image mirrored through Nokia DirectGraphics.
                directGraphics.drawImage(cursorHighlight, menuRightX, 30 * (animVariant + 1) - 5, Graphics.TOP|Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);

                // 菜单选项：居中
                graphics.drawImage(scoreLabelImage, screenWidth2 - scoreLabelImage.getWidth() >> 1, 30, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(pickupLabelImage, screenWidth2 - pickupLabelImage.getWidth() >> 1, 60, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(timeLabelImage, screenWidth2 - timeLabelImage.getWidth() >> 1, 90, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(totalLabelImage, screenWidth2 - totalLabelImage.getWidth() >> 1, 120, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(labelImages[7], screenWidth2 - labelImages[7].getWidth() >> 1, 150, Graphics.TOP|Graphics.LEFT);
                break;
            }
            case 16:
                setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
                if (!drawingText) {
                    if (dialogOverWorld) {
                        drawWorld(graphics);
                    } else {
                        drawScrollingBackground(graphics);
                    }
                }
                if (showSpeaker) {
                    drawTileLayer(graphics, 0, 0, textBoxImage, 8, textBoxData, 0, textBoxData.length, 30);
                    setClipClamped(graphics, 0, 0, screenWidth2, screenHeight2);
                    if (captionText != null) {
                        // 头像
                        graphics.setColor(16777215);
                        graphics.fillRect(14, 18, 27, 19);
                        setClipClamped(graphics, 14, 18, 27, 19);
                        // The face sheet is shifted by faceOffsets[speakerIndex], so the 27x19 clip
                        // shows a single face.
                        graphics.drawImage(faceSheetImage, 14 - faceOffsets[speakerIndex][0], 18 - faceOffsets[speakerIndex][1], Graphics.TOP|Graphics.LEFT);
                    }
                    setClipClamped(graphics, 0, 0, screenWidth2, screenHeight2);
                } else if (!drawingText) {
                    // The upper bound is inclusive, so a partial 16 px tile at the right and
                    // bottom edges is still covered.
                    for (int tx = 0; tx <= screenWidth2 >> 4; tx++) {
                        for (int ty = 0; ty <= screenHeight2 >> 4; ty++) {
                            graphics.drawImage(backgroundTile, tx << 4, ty << 4, Graphics.TOP|Graphics.LEFT);
                        }
                    }
                }
                if (captionText != null && captionText.length > 0 && captionLayout != null) {
                    drawWrappedText(graphics, captionX, captionY + 2, -1, 1, captionText, captionLayout, false, false);
                }
                graphics.setColor(16777215);
                if (menuTargetState != 7 && menuTargetState != 8) {
                    break;
                }
                // The BOTTOM|RIGHT anchor pins the label to the lower-right corner. It is
                // shown only in menuTargetState 7 or 8.
                graphics.drawString("\u8fd4\u56de", screenWidth2 - 2, screenHeight2 - 2, Graphics.BOTTOM|Graphics.RIGHT);
                break;
            case 17: {
                // 标题画面
                int width = outroBarImageA.getWidth();
                for (int x = 0; x < screenWidth2; x += width) {
                    // startTime bit 0x80 alternates the title bar, and bit 0x100 alternates the title,
                    // at half the rate.
                    graphics.drawImage((startTime & 0x80L) != 0L ? outroBarImageA : outroBarImageB, x, 0, Graphics.TOP|Graphics.LEFT);
                }
                int titleX = screenWidth2 - outroTitleImageA.getWidth() >> 1;
                if (captionIndex == 7) {
                    // At captionIndex 7 the title slides left as captionTimer falls. Example: width 176 and
                    // captionTimer 1750 shift it 88 px; at 0 it is a full screen width left.
                    titleX -= screenWidth2 * (3500 - captionTimer) / 3500;
                }
                graphics.drawImage(animImages[flyerFrame], flyerX, flyerY, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage((startTime & 0x100L) != 0L ? outroTitleImageA : outroTitleImageB, titleX,
                        (screenHeight2 - outroTitleImageA.getHeight() >> 1) + 30, Graphics.TOP|Graphics.LEFT);
                drawTileLayer(graphics, 0, 0, textBoxImage, 8, textBoxData, 0, textBoxData.length, 30);
                setClipClamped(graphics, 0, 0, screenWidth2, screenHeight2);
                if (captionText != null) {
                    graphics.setColor(16777215);
                    graphics.fillRect(14, 18, 27, 19);
                    setClipClamped(graphics, 14, 18, 27, 19);
                    graphics.drawImage(faceSheetImage, 14 - faceOffsets[speakerIndex][0], 18 - faceOffsets[speakerIndex][1], Graphics.TOP|Graphics.LEFT);
                    setClipClamped(graphics, 0, 0, screenWidth2, screenHeight2);
                }
                if (captionText != null) {
                    drawWrappedText(graphics, captionX, captionY + 2, -1, 1, captionText, captionLayout, false, false);
                }
                break;
            }
            case 19:
                paintLoadingScreen(graphics);
                break;
            case 57:
                if (lastImage == null) {
                    try {
                        lastImage = Image.createImage("/logo/last.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (lastImage != null) {
                    graphics.drawImage(lastImage, 0, 0, 0);
                }
                break;
            case 100:
            case 101:
            case 102:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                graphics.drawImage(introImage, screenWidth2 - introImage.getWidth() >> 1,
                        screenHeight2 - introImage.getHeight() >> 1, 0);
                break;
            default: {
                drawWorld(graphics);
                short[] player = sprites[0];
                // Player screen position = world position - 19 - camera origin + the border in
                // pixels. The camera origin is (viewTile << tileShift) + camOffset.
                int playerX = player[1] - 19 - ((viewTileX << tileShift) + camOffsetX) + (borderSize << tileShift);
                int unwrappedPlayerY = player[2] - 19 - ((viewTileY << tileShift) + camOffsetY) + (borderSize << tileShift);

                // 处理地图折叠
                int playerY = unwrappedPlayerY % (mapRows << tileShift);
                // Java % keeps the sign of the dividend, so a negative offset stays negative here.
                // mapCols and mapRows must be nonzero, or this throws ArithmeticException.
                playerX = playerX % (mapCols << tileShift);

                // 倒计时覆盖层
                if (countdownTimer > 0) {
                    // The countdown shows one image per 1000 units of countdownTimer.
                    if (countdownTimer > 3000) {
                        graphics.drawImage(countdownImageA, (screenWidth2 >> 1) - 10, (screenHeight2 >> 1) - 8, Graphics.TOP|Graphics.LEFT);
                    } else if (countdownTimer > 2000) {
                        graphics.drawImage(countdownImageB, (screenWidth2 >> 1) - 10, (screenHeight2 >> 1) - 8, Graphics.TOP|Graphics.LEFT);
                    } else if (countdownTimer > 1000) {
                        graphics.drawImage(countdownImageC, (screenWidth2 >> 1) - 10, (screenHeight2 >> 1) - 8, Graphics.TOP|Graphics.LEFT);
                    } else {
                        graphics.drawImage(countdownImageD, (screenWidth2 >> 1) - 16, (screenHeight2 >> 1) - 8, Graphics.TOP|Graphics.LEFT);
                    }
                }

                // 类型 8 的指示器 (水平翻转)
                if (saveData[10] == 8 && alertActive) {
                    int alertScreenX = alertX - 19 - ((viewTileX << tileShift) + camOffsetX);
                    int alertScreenY = alertY - 19 - ((viewTileY << tileShift) + camOffsetY);

                    // alertImage is a strip of 33 px frames. The clip shows one frame, and shifting
                    // by 33 or 66 picks the frame on startTime bit 0x80.
                    setClipClamped(graphics, alertScreenX, alertScreenY, 33, alertImage.getHeight());
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                    directGraphics.drawImage(alertImage, alertScreenX - ((startTime & 0x80L) != 0L ? 33 : 66), alertScreenY, Graphics.TOP|Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    setClipClamped(graphics, 0, 0, screenWidth2, screenHeight2);

                    if (arrowVisible) {
                        animVariant = alertY + 18;
                        graphics.drawImage(lifeIcon, alertScreenX + 22, alertScreenY + 18, Graphics.TOP|Graphics.LEFT);
                    }
                }

                // 类型 6 的指示器 (旋转 90 度)
                if (saveData[10] == 6 && alertActive) {
                    int alertScreenX = alertX - 19 - ((viewTileX << tileShift) + camOffsetX);
                    int alertScreenY = alertY - 19 - ((viewTileY << tileShift) + camOffsetY);
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                    // 90 is the DirectGraphics ROTATE_90 manipulation value.
                    directGraphics.drawImage(animImages[21], alertScreenX, alertScreenY, Graphics.TOP|Graphics.LEFT, 90);
                }

                // 门
                if (doorOpen) {
                    // doorLine holds two world points (x, y, x, y) that are converted to screen
                    // coordinates here.
                    int doorStartX = doorLine[0] - ((viewTileX << tileShift) + camOffsetX);
                    int doorEndX = doorLine[2] - ((viewTileX << tileShift) + camOffsetX);
                    drawJaggedLine(graphics, doorStartX,
                            doorLine[1] - ((viewTileY << tileShift) + camOffsetY), doorEndX,
                            doorLine[3] - ((viewTileY << tileShift) + camOffsetY));
                }

                // The default branch also serves state 14, which draws on top of the world.
                if (state == 14) {
                    if (!drawingText && challengeRound <= 0) {
                        if (screenStep == 5) {
                            boolean moving = true;

                            if (alertStepX == 0) {
                                // 水平分 4 步，求出每步的垂直位移
                                alertStepX = 4;
                                // The step is computed only while alertStepX is 0; it stays at 4
                                // afterwards, so the step is kept until alertStepX is cleared.
                                // (alertX - playerX + 19) must be at least 4 in magnitude, or
                                // horizontalStep is 0 and the next division throws
                                // ArithmeticException. Example: alertX 100, playerX 39 gives (100 - 39
                                // + 19) / 4 = 20; with playerY 61 and alertY 40, alertStepY is (61 + 19
                                // - 40) / 20 = 2.
                                int horizontalStep = (alertX - playerX + 19) / alertStepX;
                                alertStepY = (playerY + 19 - alertY) / horizontalStep;
                            }

                            if (counters[0] >= 50) {
                                setClipClamped(graphics, alertX, alertY, 33, alertImage.getHeight());
                                graphics.drawImage(alertImage, alertX + ((startTime & 0x80L) != 0L ? 0 : -33), alertY, Graphics.TOP|Graphics.LEFT);
                                setClipClamped(graphics, 0, 0, screenWidth2, screenHeight2);

                                if (alertX > screenWidth2 >> 2) {
                                    animVariant = alertY + 18;
                                    graphics.drawImage(lifeIcon, alertX + 22, alertY + 18, Graphics.TOP|Graphics.LEFT);
                                } else {
                                    graphics.drawImage(lifeIcon, (screenWidth2 >> 2) + 15, animVariant, Graphics.TOP|Graphics.LEFT);
                                    if (animVariant < playerY + 19) {
                                        animVariant += 4;
                                    }
                                }

                                // The sprite moves 4 px left per paint. Its vertical step applies
                                // only on paints where startTime bit 0x80 is set.
                                alertX -= 4;

                                if ((startTime & 0x80L) != 0L) {
                                    alertY += alertX > screenWidth2 >> 2 ? alertStepY : -alertStepY;
                                }
                                // break leaves the whole switch, skipping the stats screens for
                                // this frame.
                                break;
                            }

                            if (alertX > playerX + 10) {
                                animVariant = 15;
                                // Stops exactly at playerX + 10 so the equality test below can match.
                                if ((alertX -= 4) < playerX + 10) {
                                    alertX = playerX + 10;
                                }
                                if ((startTime & 0x80L) != 0L) {
                                    alertY += alertStepY;
                                }
                            } else if (alertX == playerX + 10 && alertY < playerY - 19) {
                                if ((startTime & 0x80L) != 0L) {
                                    alertY += alertStepY;
                                }
                            } else if (animVariant > 0) {
                                setClipClamped(graphics, alertX, alertY, 33, alertImage.getHeight());
                                graphics.drawImage(alertImage, alertX - ((animVariant & 4) == 0 ? 33 : 66), alertY, Graphics.TOP|Graphics.LEFT);
                                setClipClamped(graphics, 0, 0, screenWidth2, screenHeight2);

                                moving = false;

                                // Spawns a burst of type 0 particles every 8 ticks, when the low three bits
                                // equal 3.
                                if ((animVariant & 7) == 3) {
                                    spawnParticles(0, player[1], player[2] - 19, 6, 0);
                                }

                                animVariant--;
                            } else {
                                moving = true;

                                // 反向移动
                                alertX--;

                                if ((startTime & 0x80L) != 0L) {
                                    alertY -= alertStepY;
                                }
                            }

                            // 绘制精灵图像
                            if (moving) {
                                setClipClamped(graphics, alertX, alertY, 33, alertImage.getHeight());
                                graphics.drawImage(alertImage, alertX + ((startTime & 0x80L) != 0L ? 0 : -33), alertY, Graphics.TOP|Graphics.LEFT);
                                setClipClamped(graphics, 0, 0, screenWidth2, screenHeight2);
                            }
                            break;
                        }

                        // 属性对比画面
                        for (int tx = 0; tx < screenWidth + 15 >> 4; tx++) {
                            for (int ty = 0; ty < screenHeight + 15 >> 4; ty++) {
                                graphics.drawImage(backgroundTile, tx << 4, ty << 4, Graphics.TOP|Graphics.LEFT);
                            }
                        }

                        graphics.drawImage(resultTitleImage, screenWidth2 - resultTitleImage.getWidth() >> 1, resultScrollY + 40, Graphics.TOP|Graphics.LEFT);

                        graphics.drawImage(resultColumnImage, resultScrollX + 75, resultScrollY + 80, Graphics.TOP|Graphics.LEFT);
                        graphics.drawImage(bestColumnImage, resultScrollX + 75 + 5 + 55, resultScrollY + 80, Graphics.TOP|Graphics.LEFT);
                        // 绘制栏的标签
                        graphics.drawImage(scoreLabelImage, resultScrollX + 10, resultScrollY + 120 + 2, Graphics.TOP|Graphics.LEFT);
                        graphics.drawImage(pickupLabelImage, resultScrollX + 10, resultScrollY + 120 + 2 + 20, Graphics.TOP|Graphics.LEFT);
                        graphics.drawImage(timeLabelImage, resultScrollX + 10, resultScrollY + 120 + 2 + 40, Graphics.TOP|Graphics.LEFT);
                        graphics.drawImage(totalLabelImage, resultScrollX + 10, resultScrollY + 120 + 2 + 60, Graphics.TOP|Graphics.LEFT);

                        // 绘制栏的选择框
                        if (screenStep < 3) {
                            graphics.setColor(8405120);
                            if (screenStep == 0) {
                                graphics.fillRect(resultScrollX + 75 - 2, resultScrollY + 120 - 2, 55, 18);
                            } else if (screenStep == 1) {
                                graphics.fillRect(resultScrollX + 75 - 2, resultScrollY + 120 - 2 + 20, 55, 18);
                            } else if (screenStep == 2) {
                                graphics.fillRect(resultScrollX + 75 - 2, resultScrollY + 120 - 2 + 40, 55, 18);
                            }
                        }
                        if (screenStep == 3) {
                            graphics.setColor(8405120);
                            graphics.fillRect(resultScrollX + 75 - 2, resultScrollY + 120 - 2 + 60, 55, 18);
                        }
                        // 绘制栏的数值
                        for (int i = 0; i < 4; i++) {
                            String valueText = String.valueOf(resultValues[i]);
                            int[] layout = wrapText(valueText.toCharArray(), (char) 0, 55, 30, 1);
                            drawWrappedText(graphics, resultScrollX + 75, resultScrollY + 120 + i * 20, -1, 1, valueText.toCharArray(), layout, false, false);
                        }
                        // The monster's stats come from the levelTable row selected by saveData[10].
                        // Entries 7-10 form a third column shown only when entry 10 is positive.
                        int index = saveData[10];
                        // 绘制怪物的数值
                        for (int i = 0; i < 4; i++) {
                            String valueText = String.valueOf(levelTable[index][i]);
                            int[] layout = wrapText(valueText.toCharArray(), (char) 0, 55, 30, 1);
                            drawWrappedText(graphics, resultScrollX + 75 + 55, resultScrollY + 120 + i * 20, -1, 1, valueText.toCharArray(), layout, false, false);
                        }
                        if (levelTable[index][10] > 0) {
                            for (int i = 7; i < 11; i++) {
                                String valueText = String.valueOf(levelTable[index][i]);
                                int[] layout = wrapText(valueText.toCharArray(), (char) 0, 55, 30, 1);
                                drawWrappedText(graphics, resultScrollX + 75 + 110, resultScrollY + 120 + (i - 7) * 20, -1, 1, valueText.toCharArray(), layout,
                                        false, false);
                            }
                        }

                        // 屏幕较窄时绘制水平滚动条
                        if (screenWidth2 <= 176) {
                            graphics.setColor(128);
                            graphics.fillRect(6, screenHeight2 - 6, screenWidth2 - 12, 6);
                            graphics.setColor(15790080);
                            graphics.fillRect(7, screenHeight2 - 4, screenWidth2 - 14, 2);
                            // The thumb maps resultScrollX from 0 down to -(192 - w) onto the track.
                            // Example: w 176, resultScrollX -16 gives (-154)(-16) / 16 + 7 = 161, so the
                            // 8 px thumb ends at 169, the track's end. The condition w <= 176
                            // keeps the divisor at least 16.
                            graphics.fillRect((22 - screenWidth2) * resultScrollX / (192 - screenWidth2) + 7, screenHeight2 - 5, 8, 4);
                        }

                        // 屏幕较矮时绘制垂直滚动条
                        if (screenHeight2 < 160) {
                            graphics.setColor(128);
                            graphics.fillRect(screenWidth2 - 6, 6, 6, screenHeight2 - 12);
                            graphics.setColor(15790080);
                            graphics.fillRect(screenWidth2 - 4, 7, 2, screenHeight2 - 14);
                            // Same mapping vertically: resultScrollY runs from 0 down to -(160 - h), and
                            // the condition h < 160 keeps the divisor positive.
                            int barPos = (22 - screenHeight2) * resultScrollY / (160 - screenHeight2);
                            graphics.fillRect(screenWidth2 - 5, barPos + 7, 4, 8);
                        }
                        break;
                    }
                    if (screenStep == 6) {
                        drawScrollingBackground(graphics);
                        char[] textChars = getTextChars(5);
                        int[] layout = wrapText(textChars, (char) 0, screenWidth2 - 10, 60, 1);
                        graphics.setColor(4210816);
                        graphics.fillRect(5, 45, screenWidth - 10, layout[6] + 10);
                        drawWrappedText(graphics, screenWidth2 - layout[5] >> 1, 50, -1, 1, textChars, layout, false, false);
                        break;
                    }

                    // 单项属性画面
                    for (int tx = 0; tx < screenWidth + 15 >> 4; tx++) {
                        for (int ty = 0; ty < screenHeight + 15 >> 4; ty++) {
                            graphics.drawImage(backgroundTile, tx << 4, ty << 4, Graphics.TOP|Graphics.LEFT);
                        }
                    }

                    graphics.drawImage(resultTitleImage, screenWidth2 - resultTitleImage.getWidth() >> 1, resultScrollY + 40, Graphics.TOP|Graphics.LEFT);

                    if (challengeType == 0) {
                        graphics.drawImage(scoreLabelImage, resultScrollX + 10, resultScrollY + 120 + 2, Graphics.TOP|Graphics.LEFT);
                    } else if (challengeType == 1) {
                        graphics.drawImage(pickupLabelImage, resultScrollX + 10, resultScrollY + 120 + 2, Graphics.TOP|Graphics.LEFT);
                    } else if (challengeType == 2) {
                        graphics.drawImage(timeLabelImage, resultScrollX + 10, resultScrollY + 120 + 2, Graphics.TOP|Graphics.LEFT);
                    } else {
                        graphics.drawImage(totalLabelImage, resultScrollX + 10, resultScrollY + 120 + 2, Graphics.TOP|Graphics.LEFT);
                    }
                    // On challengeRound 1, firstRoundResult captures the current value. Later frames show firstRoundResult
                    // beside the new resultValues[challengeType].
                    if (challengeRound == 1) {
                        graphics.drawImage(challengeColumnImageA, resultScrollX + 75, resultScrollY + 80, Graphics.TOP|Graphics.LEFT);
                        char[] valueStr = String.valueOf(resultValues[challengeType]).toCharArray();
                        int[] wrapped = wrapText(valueStr, (char) 0, 55, 30, 1);
                        drawWrappedText(graphics, resultScrollX + 75 + 8, resultScrollY + 120, -1, 1, valueStr, wrapped, false, false);
                        firstRoundResult = resultValues[challengeType];
                    } else {
                        graphics.drawImage(challengeColumnImageA, resultScrollX + 75, resultScrollY + 80, Graphics.TOP|Graphics.LEFT);
                        graphics.drawImage(challengeColumnImageB, resultScrollX + 75 + 55, resultScrollY + 80, Graphics.TOP|Graphics.LEFT);

                        char[] valueStr = String.valueOf(firstRoundResult).toCharArray();
                        int[] wrapped = wrapText(valueStr, (char) 0, 55, 30, 1);
                        drawWrappedText(graphics, resultScrollX + 75 + 8, resultScrollY + 120, -1, 1, valueStr, wrapped, false, false);

                        char[] valueStrNext = String.valueOf(resultValues[challengeType]).toCharArray();
                        int[] wrappedNext = wrapText(valueStrNext, (char) 0, 55, 30, 1);
                        drawWrappedText(graphics, resultScrollX + 75 + 55 + 8, resultScrollY + 120, -1, 1, valueStrNext, wrappedNext, false, false);

                        // 标出较优的一侧 (challengeType 为 2 时数值越小越优)
                        if (screenStep == 3 && animVariant <= 0) {
                            char[] directionStr = getTextChars(9);
                            int[] directionWrapped = wrapText(directionStr, (char) 0, 85, 30, 1);

                            // Equal values mark neither side.
                            if (firstRoundResult > resultValues[challengeType] && challengeType != 2 || firstRoundResult < resultValues[challengeType] && challengeType == 2) {
                                drawWrappedText(graphics, resultScrollX + 75, resultScrollY + 120 + 20, -1, 1, directionStr, directionWrapped, false, false);
                            } else if (firstRoundResult < resultValues[challengeType] && challengeType != 2 || firstRoundResult > resultValues[challengeType] && challengeType == 2) {
                                drawWrappedText(graphics, resultScrollX + 75 + 55, resultScrollY + 120 + 20, -1, 1, directionStr, directionWrapped, false, false);
                            }
                        }

                        // 屏幕较窄时绘制水平滚动条
                        if (screenWidth2 <= 160) {
                            graphics.setColor(128);
                            graphics.fillRect(6, screenHeight2 - 6, screenWidth2 - 12, 6);
                            graphics.setColor(15790080);
                            graphics.fillRect(7, screenHeight2 - 4, screenWidth2 - 14, 2);
                            // Here the range is 176 - w, so resultScrollX runs from 0 down to -(176 -
                            // w); the condition w <= 160 keeps the divisor positive.
                            graphics.fillRect((22 - screenWidth2) * resultScrollX / (176 - screenWidth2) + 7, screenHeight2 - 5, 8, 4);
                        }
                    }
                }
                break;
            }
        }

        // 绘制特效层
        if (state != 16) {
            // maxParticles must not exceed particles.length. Null rows or a null array are
            // skipped.
            for (int i = 0; i < maxParticles; i++) {
                short[] particle = null;
                if (particles != null) {
                    particle = particles[i];
                }
                if (particle != null) {
                    // 计算屏幕坐标
                    int sx = particle[1] - ((viewTileX << tileShift) + camOffsetX);
                    int sy = particle[2] - ((viewTileY << tileShift) + camOffsetY);

                    // 加上边框偏移
                    if (state == 1) {
                        sx += borderSize << tileShift;
                        sy += borderSize << tileShift;
                    }

                    switch (particle[0]) {
                        case 0:
                        case 1:
                            graphics.drawImage(particleImage, sx, sy, Graphics.TOP|Graphics.LEFT);
                            break;
                        case 5:
                            graphics.drawImage(glowImage, sx, sy, Graphics.TOP|Graphics.LEFT);
                            break;
                        default:
                            graphics.drawImage(objectImage, sx, sy, Graphics.TOP|Graphics.LEFT);
                            break;
                    }
                }
            }
        }

        // This repeats the state 9 drawing after the particles, so the dialog covers them.
        if (state == 9 && dialogType <= 2) {
            if (captionLayout == null || captionText == null) {
                return;
            }

            graphics.setColor(880533);
            graphics.fillRect(0, 0, screenWidth2, screenHeight2);

            if (dialogCommand != -1) {
                return;
            }

            setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);

            // 对话文本
            drawWrappedText(graphics, 5 + (screenWidth2 - 10 - captionLayout[5] >> 1),
                    screenHeight2 - 4 - captionLayout[6] >> 2, -1, 1,
                    captionText, captionLayout, false, false);

            graphics.setColor(16777215);

            int labelY = screenHeight2 - getLineHeight(captionLayout[12]);

            if (dialogType == 2) {
                // 左侧名称
                char[] labelChars = (dialogLabelIds == null) ? getTextChars(2) : getTextChars(dialogLabelIds[0]);
                drawWrappedText(graphics, 4, labelY, -1, 0, labelChars, wrapText(labelChars, (char) 0, 50, 30, 1), false, false);

                // 右侧名称
                labelChars = (dialogLabelIds == null) ? getTextChars(0) : getTextChars(dialogLabelIds[1]);
                int[] layout = wrapText(labelChars, (char) 0, 50, 30, 1);
                drawWrappedText(graphics, screenWidth2 - layout[5] - 4, labelY, -1, 0, labelChars, layout, false, false);
            } else {
                char[] labelChars = getTextChars(1);
                int[] layout = wrapText(labelChars, (char) 0, 50, 30, 1);
                drawWrappedText(graphics, 4, labelY, -1, 0, labelChars, layout, false, false);
            }
        }

        // 左右指针
        if (state == 1) {
            // State 1 gets pointers on both sides; state 13 gets only the right one.
            drawPointer(graphics, 10, false);
            drawPointer(graphics, screenWidth2 - 10, true);
        } else if (state == 13) {
            drawPointer(graphics, screenWidth2 - 10, false);
        }

        // 加载图标
        if (loading) {
            graphics.drawImage(diskImage, screenWidth2 - diskImage.getWidth() >> 1,
                    screenHeight2 - diskImage.getHeight() >> 1, Graphics.TOP|Graphics.LEFT);
        }

        // "按确定键继续"提示
        if (promptShowing) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth2, screenHeight2);

            if (hintText == null) {
                hintLayout = wrapText(hintText = "\u6309\u786e\u5b9a\u952e\u7ee7\u7eed".toCharArray(), (char) 0, screenWidth2, 40, 1);
            }

            drawWrappedText(graphics, screenWidth2 - hintLayout[5] >> 1, screenHeight2 >> 1, -1, 1, hintText, hintLayout, false, false);
        }
    }

    // Draw a downward pointer at the bottom edge, or a crossed box when selected.
    private static void drawPointer(Graphics g, int x, boolean selected) {
        final int indicatorSize = 10;
        int y = screenHeight2 - indicatorSize;
        g.setColor(0x009ED0FF);
        if (selected) {
            // The selected box is raised by one pixel so its outline stays above the bottom edge.
            y--;
            g.fillRect(x - indicatorSize / 2, y, indicatorSize, indicatorSize);
            g.setColor(0x0031228B);
            g.drawRect(x - indicatorSize / 2, y, indicatorSize, indicatorSize);
            g.drawLine(x - indicatorSize / 2, y, x + indicatorSize / 2, y + indicatorSize);
            g.drawLine(x + indicatorSize / 2, y, x - indicatorSize / 2, y + indicatorSize);
            return;
        }
        // The triangle's tip touches the bottom edge at x.
        g.fillTriangle(x - indicatorSize / 2, y, x + indicatorSize / 2, y,
                x, screenHeight2);
        g.setColor(0x0031228B);
        g.drawLine(x, screenHeight2, x - indicatorSize / 2, y);
        g.drawLine(x, screenHeight2, x + indicatorSize / 2, y);
        g.drawLine(x - indicatorSize / 2, y, x + indicatorSize / 2, y);
    }

    // Draw the gameplay world, its sprites and the HUD.
    private static void drawWorld(Graphics g) {
        // Distance from the view's left edge to the wrap seam of the back buffer: backBufferWidth minus the
        // cached column in pixels minus camOffsetX. For example, 176 - 3 * 16 - 5 = 123.
        int splitX = backBufferWidth - (cacheX << 4) - camOffsetX;
        int splitY = backBufferHeight - (cacheY << 4) - camOffsetY;
        int border = borderSize << tileShift;
        // The split is capped at the inner view size, so the remainder computed below is never
        // negative. When the cap applies, the remainder is 0 and the pieces after the seam are
        // skipped.
        if (splitX > screenWidth - (border << 1)) {
            splitX = screenWidth - (border << 1);
        }
        if (splitY > screenHeight - (border << 1)) {
            splitY = screenHeight - (border << 1);
        }
        int restX = screenWidth - (border << 1) - splitX;
        int restY = screenHeight - (border << 1) - splitY;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The cached back buffer wraps around, so it is drawn in up to four pieces.
        if (splitX > 0 && splitY > 0) {
            setClipClamped(g, border, border, splitX, splitY);
            g.drawImage(backBuffer,
                    border - (cacheX << 4) - camOffsetX,
                    border - (cacheY << 4) - camOffsetY, Graphics.TOP|Graphics.LEFT);
        }
        if (splitX > 0 && restY > 0) {
            setClipClamped(g, border, border + splitY, splitX, restY);
            g.drawImage(backBuffer,
                    border - (cacheX << 4) - camOffsetX,
                    border + splitY, Graphics.TOP|Graphics.LEFT);
        }
        if (restX > 0 && splitY > 0) {
            setClipClamped(g, border + splitX, border, restX, splitY);
            g.drawImage(backBuffer, border + splitX,
                    border - (cacheY << 4) - camOffsetY, Graphics.TOP|Graphics.LEFT);
        }
        if (restX > 0 && restY > 0) {
            setClipClamped(g, border + splitX, border + splitY, restX, restY);
            g.drawImage(backBuffer, border + splitX, border + splitY, Graphics.TOP|Graphics.LEFT);
        }
        setClipClamped(g, border, border,
                screenWidth2 - (border << 1),
                screenHeight2 - (border << 1));

        short[] playerSprite = sprites[0];

        // Any worldIndex other than 0 or 1 gets the third colour.
        if (worldIndex == 0) {
            parallaxGraphics.setColor(0x0083ECFF);
        } else if (worldIndex == 1) {
            parallaxGraphics.setColor(0x00562640);
        } else {
            parallaxGraphics.setColor(0x00C5C4B4);
        }

        parallaxGraphics.fillRect(0, 0, screenWidth - (border << 1),
                screenHeight - (border << 1));
        // Layers are drawn from last to first, so layer 0 ends up on top.
        for (int i = layerCount - 1; i >= 0; i--) {
            // The layer's vertical offset scales with the view's share of the map height. For
            // example, 10 + 40 * 5 / 20 = 20. The multiplication comes before the division to keep
            // precision. mapRows must be non-zero here, or the division throws.
            int layerY = layerBaseY[worldIndex][i] + layerRangeY[worldIndex][i]
                    * (viewTileY << tileShift) / (mapRows << tileShift);
            parallaxGraphics.drawImage(layerImages[i], -layerScrollX[i], layerY, Graphics.TOP|Graphics.LEFT);

            // Layer images repeat every 240 pixels. Once the scroll moves the first copy far
            // enough left to leave a gap, a second copy fills it.
            if (layerScrollX[i] > 240 - screenWidth + (border << 1)) {
                parallaxGraphics.drawImage(layerImages[i], 240 - layerScrollX[i], layerY, Graphics.TOP|Graphics.LEFT);
            }
            // Wider screens need further copies at 480, 720 and so on. extra drops by 240 each
            // pass, so the loop ends.
            if (screenWidth > 240) {
                int extra = screenWidth - (border << 1) - 240;
                int wrapX = 480;
                while (layerScrollX[i] > 240 - extra) {
                    parallaxGraphics.drawImage(layerImages[i], wrapX - layerScrollX[i],
                            layerY, Graphics.TOP|Graphics.LEFT);
                    extra -= 240;
                    wrapX += 240;
                }
            }
        }

        // Redraw parallaxImage inside each listed tile rectangle.
        int rectIndex = 0;
        setClipRect(g, border, border,
                screenWidth2 - (border << 1),
                screenHeight2 - (border << 1));
        for (; rectIndex < dirtyCount; rectIndex++) {
            int rect = dirtyRects[rectIndex];
            // Each entry packs four tile coordinates, one per byte: left, top, right, bottom. For
            // example, 0x01020304 gives 1, 2, 3, 4. The left value uses an arithmetic shift, so a
            // top byte of 128 or more gives a negative left.
            int left = rect >> 24;
            int top = rect >> 16 & 0xff;
            int right = rect >> 8 & 0xff;
            int bottom = rect & 0xff;
            if ((left << tileShift) - camOffsetX < screenWidth
                    && (top << tileShift) - camOffsetY < screenHeight) {
                intersectClip(g, (left << tileShift) - camOffsetX + border,
                        (top << tileShift) - camOffsetY + border,
                        right - left + 1 << tileShift,
                        bottom - top + 1 << tileShift);
                g.drawImage(parallaxImage, border, border, Graphics.TOP|Graphics.LEFT);
            }
        }
        // Any exception thrown while drawing these tiles is caught and ignored, and drawing goes
        // on with the sprites.
        try {
            int tilesPerRow = tileSheet.getWidth() / 16;
            setClipRect(g, border, border,
                    screenWidth2 - (border << 1),
                    screenHeight2 - (border << 1));
            // Both bounds are inclusive: viewRows + 1 rows and viewCols + 1 columns.
            for (int i = 0; i <= viewRows; i++) {
                for (int k = 0; k <= viewCols; k++) {
                    byte tile;
                    // The cache is a ring of viewCols + 1 columns by viewRows + 1 rows. An
                    // index past the last slot wraps by subtracting that count: with viewCols =
                    // 15, cacheX = 10 and k = 8, 18 becomes 2. Only tiles from 1 up to
                    // lastTransparentBlock[worldIndex] are drawn.
                    if ((tile = tileCache[cacheX + k > viewCols ? cacheX + k - viewCols - 1
                            : cacheX + k][cacheY + i > viewRows
                            ? cacheY + i - viewRows - 1 : cacheY + i]) <= lastTransparentBlock[worldIndex]
                            && tile != 0) {
                        intersectClip(g, (k << 4) - camOffsetX + border,
                                (i << 4) - camOffsetY + border, 16, 16);
                        // Precedence makes this (k - column) << 4. The source column is tile %
                        // tilesPerRow and the row is tile / tilesPerRow. With 8 per row, tile 11
                        // is column 3, row 1.
                        g.drawImage(tileSheet,
                                (k - tile % tilesPerRow << 4) - camOffsetX + border,
                                (i - tile / tilesPerRow << 4) - camOffsetY + border, Graphics.TOP|Graphics.LEFT);
                    }
                }
            }
            setClipRect(g, 0, 0, screenWidth2, screenHeight2);
        } catch (Exception e) {
        }
        setClipRect(g, 0, 0, screenWidth, screenHeight);

        setClipRect(g, border, border,
                screenWidth2 - (border << 1),
                screenHeight2 - (border << 1));
        currentSpriteIndex = 0;
        while (currentSpriteIndex <= lastVisibleSlot) {
            short[] sprite;
            if ((sprite = sprites[currentSpriteIndex]) != null) {
                int offsetX = 0;
                int offsetY = 0;
                int rotation = 0;
                int animIndex = sprite[4];
                // The player uses animation sprite[3] + 5 once sprite[3] reaches 5.
                if (currentSpriteIndex == 0 && sprite[3] >= 5) {
                    animIndex = sprite[3] + 5;
                }
                // The player blinks while sprite[22] == 2.
                if (currentSpriteIndex != 0 || sprite[22] != 2 || (startTime & 0x80L) != 0L) {
                    if (animIndex >= 0) {
                        Image animImage = animImages[animIndex];
                        short[][] animFrames = frameRects[animIndex];
                        short[] animState = animTable[animIndex];
                        short frameIndex = 0;
                        int frameOffsetX = 0;
                        short frameOffsetY = 0;
                        boolean mirror = sprite[5] == 6;
                        short frameWidth;
                        short frameHeight;
                        int srcX;
                        int srcY;
                        if (currentSpriteIndex == 0 && animIndex == 0) {
                            frameWidth = sprite[8];
                            frameHeight = sprite[9];
                            srcY = 0;
                            srcX = 0;
                        } else {
                            // Frame indices sit in pairs from animState[3]. With sprite[6] = 2
                            // the index is read from animState[7]. A negative value uses the first
                            // pair.
                            if (sprite[6] >= 0) {
                                frameIndex = animState[3 + (sprite[6] << 1)];
                            } else {
                                frameIndex = animState[3];
                            }
                            frameWidth = animFrames[frameIndex][2];
                            frameHeight = animFrames[frameIndex][3];
                            srcX = animFrames[frameIndex][0];
                            srcY = animFrames[frameIndex][1];
                            frameOffsetX = animFrames[frameIndex][4];
                            frameOffsetY = animFrames[frameIndex][5];
                        }
                        // Sprite coordinates are centres, so half the animation size is subtracted
                        // before converting world pixels to screen pixels.
                        int drawX = sprite[1] - (animState[0] >> 1)
                                - ((viewTileX << tileShift) + camOffsetX) + border;
                        int drawY = sprite[2] - (animState[1] >> 1)
                                - ((viewTileY << tileShift) + camOffsetY) + border;
                        if (sprite.length > 17 && animIndex == 0) {
                            int rotationDegrees = sprite[17];
                            // The angle tilts by 15 degrees when sprite[15] and playerSpeedX have
                            // the same sign.
                            if (sprite[15] < 0 && playerSpeedX < 0) {
                                rotationDegrees += 15;
                            }
                            if (sprite[15] > 0 && playerSpeedX > 0) {
                                rotationDegrees -= 15;
                            }
                            // A mirrored sprite uses the reflected angle, and 360 wraps to 0.
                            if (mirror && (rotationDegrees = 360 - rotationDegrees) >= 360) {
                                rotationDegrees = 0;
                            }
                            // Adding 14 before dividing by 15 snaps the angle up to the next
                            // 15-degree step. For example, 100 becomes 114, which falls in the
                            // 90..179 quadrant with remainder 24 and frame 24 / 15 = 1. An angle
                            // of 0 stays on frame 0.
                            rotationDegrees += 14;
                            if (rotationDegrees >= 360) {
                                rotationDegrees -= 360;
                            }
                            // Each quadrant draws the same strip of frames turned by 90, 180 or
                            // 270 degrees. The frame within the quadrant (0..5) times frameWidth
                            // moves the source offset along the strip, and the axis and sign of
                            // that offset depend on the turn.
                            if (rotationDegrees >= 270) {
                                rotationDegrees -= 270;
                                rotation = 90;
                                offsetY = -animImage.getWidth() + frameWidth;
                                srcY = -frameWidth * (rotationDegrees / 15);
                            } else if (rotationDegrees >= 180) {
                                rotationDegrees -= 180;
                                rotation = 180;
                                int shift = frameWidth * (rotationDegrees / 15);
                                if (!mirror) {
                                    offsetX = -animImage.getWidth() + frameWidth;
                                    srcX = -shift;
                                } else {
                                    srcX = shift;
                                }
                            } else if (rotationDegrees >= 90) {
                                rotationDegrees -= 90;
                                rotation = 270;
                                srcY = frameWidth * (rotationDegrees / 15);
                            } else {
                                rotation = 0;
                                int shift = frameWidth * (rotationDegrees / 15);
                                if (mirror) {
                                    offsetX = -animImage.getWidth() + frameWidth;
                                    srcX = -shift;
                                } else {
                                    srcX = shift;
                                }
                            }
                        }
                        if (mirror) {
                            frameOffsetX = -frameOffsetX;
                            if (frameWidth < animState[0] && animIndex == 12) {
                                offsetX -= animState[0] - frameWidth;
                            }
                            if (animIndex == 16) {
                                if (frameIndex == 0) {
                                    offsetX = -frameWidth;
                                } else {
                                    offsetX = frameWidth;
                                }
                            }
                        }
                        // Types 13 and 16 take their height from sprite[9], which cuts the frame
                        // vertically.
                        if (sprite[0] == 13 || sprite[0] == 16) {
                            frameHeight = sprite[9];
                        }
                        intersectClip(g, drawX + frameOffsetX, drawY + frameOffsetY, frameWidth,
                                frameHeight);
                        // 90, 180 and 270 are the DirectGraphics
                        // rotation values.
                        DirectUtils.getDirectGraphics(g).drawImage(animImage,
                                drawX + offsetX - srcX + frameOffsetX,
                                drawY + offsetY - srcY + frameOffsetY, Graphics.TOP|Graphics.LEFT,
                                (mirror ? DirectGraphics.FLIP_HORIZONTAL : 0) | rotation);
                        if (currentSpriteIndex == 0) {
                            intersectClip(g, border, border,
                                    screenWidth2 - (border << 1),
                                    screenHeight2 - (border << 1));
                        }
                        // Type 13 draws its lines only within a screen width horizontally and 160
                        // pixels vertically of sprite 0.
                        if (sprite[0] == 13 && Math.abs(sprite[1] - playerSprite[1])
                                < screenWidth
                                && Math.abs(sprite[2] - playerSprite[2]) < 160) {
                            int screenX = sprite[1]
                                    - ((viewTileX << tileShift) + camOffsetX);
                            int screenY = sprite[2]
                                    - ((viewTileY << tileShift) + camOffsetY);
                            if (sprite[3] == 5 || sprite[3] == 2) {
                                drawJaggedLine(g, screenX - 47, screenY + 2, screenX,
                                        screenY - 30);
                                drawJaggedLine(g, screenX + 46, screenY, screenX,
                                        screenY - 30);
                                if (sprite[3] == 2) {
                                    drawJaggedLine(g, screenX, screenY - 30,
                                            alertX
                                            - ((viewTileX << tileShift) + camOffsetX),
                                            alertY
                                            - ((viewTileY << tileShift) + camOffsetY));
                                }
                            }
                        }
                    }
                    // After sprite 0 the loop goes on at index firstVisibleSlot, so sprites 1 to
                    // firstVisibleSlot - 1 are not drawn. This jump sits inside the blink test and only
                    // happens on frames where the player is drawn.
                    if (currentSpriteIndex == 0) {
                        currentSpriteIndex = firstVisibleSlot - 1;
                    }
                }
            }
            currentSpriteIndex++;
        }
        setClipRect(g, border, border,
                screenWidth2 - (border << 1),
                screenHeight2 - (border << 1));
        // Bit 7 of jumpEffectTimer alternates the two images every 128 counts. Facing 6 swaps which mark
        // sits lower.
        if (jumpEffectTimer > 0) {
            int markX = playerSprite[1] - 19
                    - ((viewTileX << tileShift) + camOffsetX);
            int markY = playerSprite[2] - 21
                    - ((viewTileY << tileShift) + camOffsetY);
            if (playerSprite[5] == 6) {
                markX -= 7;
                g.drawImage((jumpEffectTimer & 0x80) != 0 ? jumpEffectImageB
                        : jumpEffectImageA, markX + 7 + border,
                        markY + 40 + border, Graphics.TOP|Graphics.LEFT);
                g.drawImage((jumpEffectTimer & 0x80) != 0 ? jumpEffectImageB
                        : jumpEffectImageA, markX + 25 + border,
                        markY + 50 + border, Graphics.TOP|Graphics.LEFT);
            } else {
                g.drawImage((jumpEffectTimer & 0x80) != 0 ? jumpEffectImageB
                        : jumpEffectImageA, markX + 7 + border,
                        markY + 50 + border, Graphics.TOP|Graphics.LEFT);
                g.drawImage((jumpEffectTimer & 0x80) != 0 ? jumpEffectImageB
                        : jumpEffectImageA, markX + 25 + border,
                        markY + 40 + border, Graphics.TOP|Graphics.LEFT);
            }
        }

        int layerTop;
        if ((layerTop = (viewTileY << tileShift) + camOffsetY
                + screenHeight - (mapChunkRows << 3 << tileShift)
                + alphaLayerOffsets[currentLevel] - (borderSize << tileShift)) > 0
                && (currentLevel <= 6 || currentLevel == 10)) {
            int layerWidth = currentLevel > 3 && currentLevel != 10
                    ? alphaLayerB.getWidth() : alphaLayerA.getWidth();

            // The phase is reduced modulo the layer width and kept non-negative. For example, 130
            // with width 64 becomes 2, and -10 becomes 54.
            if ((alphaLayerScrollX += -layerWidth * (alphaLayerScrollX / layerWidth)) < 0) {
                alphaLayerScrollX += layerWidth;
            }
            for (int x = -alphaLayerScrollX; x < screenWidth; x += layerWidth) {
                g.drawImage(currentLevel > 3 && currentLevel != 10
                        ? alphaLayerB : alphaLayerA, x,
                        screenHeight - layerTop, Graphics.TOP|Graphics.LEFT);
            }
        }
        if (loopMode == 1) {
            int backdropX = loopImageX - ((viewTileX << tileShift) + camOffsetX)
                    + (borderSize << tileShift);
            int backdropY = loopImageY - ((viewTileY << tileShift) + camOffsetY)
                    + (borderSize << tileShift);
            g.drawImage(loopImage, backdropX, backdropY, Graphics.TOP|Graphics.LEFT);
        }
        setClipRect(g, 0, 0, screenWidth2, screenHeight2);
        for (int i = 0; i < 3; i++) {
            if (cardX[i] > -cardW[i]) {
                setClipClamped(g, cardX[i], cardY[i], cardW[i], cardH[i]);
                g.drawImage(cardImages[i], cardX[i] - cardOffX[i],
                        cardY[i] - cardOffY[i], 0);
                setClipClamped(g, 0, 0, screenWidth, screenHeight);
            }
        }
        if (cardY[3] > -cardH[3]) {
            int cardTop = cardY[3];
            // Above its resting line the card is reflected about that line, so it appears to
            // bounce. With screenHeight 208 and height 40 the line is 156, so 150 is drawn at 162.
            if (cardTop < screenHeight - cardH[3] - 12) {
                cardTop = (screenHeight - cardH[3] - 12 << 1)
                        - cardTop;
            }
            setClipClamped(g, cardX[3], cardTop, cardW[3], cardH[3]);
            g.drawImage(cardImages[3], cardX[3] - cardOffX[3],
                    cardTop - cardOffY[3], 0);
            setClipClamped(g, 0, 0, screenWidth, screenHeight);
        }
        g.drawImage(clockPanelImage, clockPanelX, 0, 0);
        // The clock background blinks while less than 10000 is left, except in challengeType 2.
        if (challengeRound > 0 && challengeType != 2 && clockTime < 10000L && (startTime & 0x100L) != 0L) {
            g.setColor(0x00F08080);
            g.fillRect(clockX - 2, 6, 30, 12);
        }
        drawText(g, 2, clockChars, 0, clockChars.length, clockX, 8);
        int barLevel;
        // Values below 64 show no bar. Otherwise the level is smoothedSpeed / 64 - 1, capped at 4: 200
        // gives 2.
        if ((barLevel = smoothedSpeed >> 6) > 0) {
            if (--barLevel > 4) {
                barLevel = 4;
            }
            setClipClamped(g, (screenWidth >> 1) - barWidths[barLevel], 1,
                    barWidths[barLevel] << 1, 4);
            g.drawImage(speedBarImage, speedBarX, 1, 0);
            setClipClamped(g, 0, 0, screenWidth, screenHeight);
        }
        short filled = playerSprite[20];
        short slots = playerSprite[21];
        // Precedence centres the column of slots: (208 - 4 * 16) >> 1 = 72.
        int slotY = screenHeight - slots * chargeFullImage.getHeight() >> 1;
        for (int i = 1; i <= slots; i++) {
            // Slots below filled are drawn full. The filled slot blinks while slotBlinkTimer > 0, and
            // later slots are drawn empty. If filled is 0 or less, every slot is empty.
            if (i < filled) {
                g.drawImage(chargeFullImage, 2, slotY, 0);
            } else if (filled == i && i > 0) {
                if (slotBlinkTimer > 0 && (startTime & 0x80L) > 0L) {
                    g.drawImage(chargeFlashImage, 2, slotY, 0);
                } else {
                    g.drawImage(chargeFullImage, 2, slotY, 0);
                }
            } else {
                g.drawImage(chargeEmptyImage, 2, slotY, 0);
            }

            slotY += chargeFullImage.getHeight();
        }
        if (worldIndex == 2 && triggerTimer > 0) {
            // Shifting by 10 shows whole units of 1024: 5120 shows 5.
            String digits = String.valueOf(triggerTimer >> 10);

            g.setColor(0x004B58B8);
            char[] digitChars = digits.toCharArray();
            int digitsWidth = measureText(2, digitChars, 0, digitChars.length);
            g.fillRect(screenWidth - 17, 38, digitsWidth + 4, 16);
            drawText(g, 2, digits.toCharArray(), 0, digits.length(),
                    screenWidth - 15, 41);
        }
        if (bannerOffsets[1] > bannerHiddenOffsets[1]) {
            g.drawImage(hudSideImage,
                    screenWidth - 61 - bannerOffsets[1] + 1, 3, 0);
            drawText(g, 2, labelText[1], 0, labelLengths[1],
                    screenWidth - 61 - bannerOffsets[1] + 19, 5);
            if (awardKinds[1] != -1) {
                g.setColor(0x004B58B8);
                // Entries of awardTextIds are offset by 103 from the index into awardTexts.
                char[] awardText = awardTexts[awardTextIds[awardKinds[1]] - 103];
                int lineWidth = measureText(1, awardText, 0, awardText.length);
                g.fillRect(screenWidth - lineWidth - 4, 17, lineWidth + 4, 20);
                drawText(g, 1, awardText, 0, awardText.length,
                        screenWidth - lineWidth - 2, 18);
            }
        }
        if (bannerOffsets[0] > bannerHiddenOffsets[0]) {
            g.drawImage(hudSideImage, bannerOffsets[0] - 18 - 1, 3, 0);
            setClipClamped(g, bannerOffsets[0] + 1, 3, 19, 16);
            // itemIconStrip is a strip of 19-pixel cells, and itemIconTimer / 64 picks the cell. For
            // example, 130 selects cell 2, 38 pixels in.
            g.drawImage(itemIconStrip,
                    bannerOffsets[0] + 1 - (itemIconTimer >> 6) * 19,
                    3, 0);
            setClipClamped(g, 0, 0, screenWidth, screenHeight);
            drawText(g, 2, labelText[0], 0, labelLengths[0],
                    bannerOffsets[0] + 19, 5);
        }
    }

    // Draw rows of 30 tiles of 8x8 pixels from the tile image, starting at the given offset.
    private static void drawTileLayer(Graphics g, int x0, int y0,
            Image img, int tile, byte[] tiles, int offset, int length, int height) {
        // Only whole rows of 30 are drawn, and leftover tiles are ignored. offset + rows * 30 must
        // not exceed tiles.length.
        int rows = length / 30;
        int yPixel = 0;
        int cols = img.getWidth() / 8;
        for (int y = 0; y < rows; y++) {
            int xPixel = 0;
            for (int x = 0; x < 30; x++) {
                // setClip replaces any clip the caller set.
                g.setClip(xPixel + 0, yPixel + 0, 8, 8);
                // Masking reads the byte as 0..255.
                int index = tiles[offset++] & 0xff;
                g.drawImage(img,
                        xPixel + 0 - 8 * (index % cols),
                        yPixel + 0 - 8 * (index / cols), Graphics.TOP|Graphics.LEFT);
                xPixel += 8;
            }
            yPixel += 8;
        }
        intersectClip(g, 0, 0, screenWidth2, screenHeight2);
    }

    // Switch the device lights on when enabled.
    private static void flashLights(int brightness) {
        // Nothing happens when backlightOn is false. Exceptions from DeviceControl are ignored.
        if (!backlightOn) {
            return;
        }
        try {
            DeviceControl.setLights(0, 100);
        } catch (Exception e) {
        }
    }

    // Turn off the device lights.
    private static void lightsOff() {
        try {
            DeviceControl.setLights(0, 0);
        } catch (Exception e) {
        }
    }

    // Shake the camera for the given duration in milliseconds.
    private static void shake(int durationMs) {
        // The camera jitters by 0..7 pixels. Offsets above 8 move down so they stay near their
        // value, and the saved values come back afterwards.
        int savedCamX = camOffsetX;
        int savedCamY = camOffsetY;
        // This blocks the calling thread in 10 ms steps, and a partial step counts as a whole one:
        // 25 gives 3 repaints.
        for (; durationMs > 0; durationMs -= 10) {
            // Masking with 7 gives 0..7 even when nextInt is negative.
            int jitter = random.nextInt() & 7;
            camOffsetX = savedCamX + (savedCamX > 8 ? -jitter : jitter);
            camOffsetY = savedCamY + (savedCamY > 8 ? -jitter : jitter);
            repaintSafely();
            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }
        }
        camOffsetX = savedCamX;
        camOffsetY = savedCamY;
    }

    // Finish the current level: move pending counters into the totals and prepare the summary values.
    private static void finishLevel() {
        setSpriteAction(10);
        nextState = 14;
        // Only positive pending values move into the totals. Zero or negative ones stay as they
        // are.
        if (pending[0] > 0) {
            counters[0] += pending[0];
            pending[0] = 0;
        }
        if (pending[1] > 0) {
            counters[1] += pending[1];
            pending[1] = 0;
        }
        resultValues = new int[4];
        // The order is swapped: slot 0 takes counters[1] and slot 1 takes counters[0].
        resultValues[0] = counters[1];
        resultValues[1] = counters[0];
        resultValues[2] = clockSeconds;
        resultValues[3] = 0;
        playerSpeedX = 0;
        playerSpeedY = 0;
        playSound(5);
    }
    
    /**
     * Draws a crackling line between two points as two jittered polylines. The endpoints must
     * differ on at least one axis, since the step is divided by the longer axis distance.
     */
    private static void drawJaggedLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        final int STEP_LENGTH = 10;
        
        int dx;
        int dy;
        // Steps 10 pixels along the longer axis and proportionally along the other, with the minor
        // step raised to 5 when below 3. Example: toward (100,40) from (0,0) the steps are 10 and
        // 4; toward (100,20) the 2 becomes 5.
        if(Math.abs(x1 - x2) < Math.abs(y1 - y2)) {
            dy = (y1 < y2) ? STEP_LENGTH : -STEP_LENGTH;
            dx = 10 * Math.abs(x1 - x2) / Math.abs(y1 - y2);
            if(dx < 3)
                dx = 5;
            dx *= (x1 < x2) ? 1 : -1;
        } else {
            dx = (x1 < x2) ? STEP_LENGTH : -STEP_LENGTH;
            dy = 10 * Math.abs(y1 - y2) / Math.abs(x1 - x2);
            if(dy < 3)
                dy = 5;
            dy *= (y1 < y2) ? 1 : -1;
        }
        
        int[] colors = { 0x80C0C0, 0x8080FF, 0xC0FFEE };
        // The second pass starts 2 pixels higher, giving a second strand.
        for(int i = 0; i < 2; i++) {
            int currentX = x1;
            int currentY = y1 - (i << 1);
            
            // Walks until within 20 pixels (Manhattan distance) of the end, then joins straight to
            // it.
            while(Math.abs(currentX - x2) + Math.abs(currentY - y2) > 20) {
                // Each step is jittered by up to about half its size. Java's % keeps the sign, so
                // a step of 10 varies by -4..4. Steps are never below 3, so the modulus is never
                // zero.
                int newDx = dx + (random.nextInt() % ((Math.abs(dx) + 1) >> 1));
                int newDy = dy + (random.nextInt() % ((Math.abs(dy) + 1) >> 1));
                
                // A step that would leave the endpoints' box, widened by 10 pixels, is reversed.
                if(x1 < x2) {
                    if((currentX + newDx > x2 + 10) || (currentX + newDx < x1 - 10))
                        newDx = -newDx;
                } else if((currentX + newDx < x2 - 10) || (currentX + newDx > x1 + 10)) {
                    newDx = -newDx;
                }
                
                if(y1 < y2) {
                    if((currentY + newDy > y2 + 10) || (currentY + newDy < y1 - 10))
                        newDy = -newDy;
                } else if((currentY + newDy < y2 - 10) || (currentY + newDy > y1 + 10)) {
                    newDy = -newDy;
                }
                
                // Two offset lines flank the centre line across the main direction: above and
                // below when x is the main axis, left and right otherwise.
                if(Math.abs(dx) == 10) {
                    graphics.setColor(colors[0]);
                    graphics.drawLine(currentX, currentY + 1, currentX + newDx, currentY + newDy + 1);
                    graphics.setColor(colors[1]);
                    graphics.drawLine(currentX, currentY - 1, currentX + newDx, currentY + newDy - 1);
                } else {
                    graphics.setColor(colors[0]);
                    graphics.drawLine(currentX + 1, currentY, currentX + newDx + 1, currentY + newDy);
                    graphics.setColor(colors[1]);
                    graphics.drawLine(currentX - 1, currentY, currentX + newDx - 1, currentY + newDy);
                }
                
                graphics.setColor(colors[2]);
                graphics.drawLine(currentX, currentY, currentX + newDx, currentY + newDy);
                
                currentX += newDx;
                currentY += newDy;
            }
            
            if(Math.abs(dx) == 10) {
                graphics.setColor(colors[0]);
                graphics.drawLine(currentX, currentY + 1, x2, y2 + 1);
                graphics.setColor(colors[1]);
                graphics.drawLine(currentX, currentY - 1, x2, y2 - 1);
            } else {
                graphics.setColor(colors[0]);
                graphics.drawLine(currentX + 1, currentY, x2 + 1, y2);
                graphics.setColor(colors[1]);
                graphics.drawLine(currentX - 1, currentY, x2 - 1, y2);
            }
            
            graphics.setColor(colors[2]);
            graphics.drawLine(currentX, currentY, x2, y2);
        }
    }
    
    /**
     * Scrolls the tiled background at a velocity that circles right, down, left, up. The low four
     * bits of backgroundDirection hold the direction 1..4. Bits 4..7 count down the frames between velocity
     * steps.
     */
    private static void drawScrollingBackground(Graphics graphics) {
        int width = (scrollTileImage != null) ? scrollTileImage.getWidth() : 80;
        
        if((backgroundDirection & 240) > 0) {
            backgroundDirection -= 16;
        } else {
            // Velocity moves one unit per step until it reaches ±8, then the direction advances.
            if(backgroundDirection == 1) { // R
                backgroundSpeedX++;
                if(backgroundSpeedX == 8)
                    backgroundDirection++;
            } else if(backgroundDirection == 2) { // D
                backgroundSpeedY++;
                if(backgroundSpeedY == 8)
                    backgroundDirection++;
            } else if(backgroundDirection == 3) { // L
                backgroundSpeedX--;
                if(backgroundSpeedX == -8)
                    backgroundDirection++;
            } else { // U
                backgroundSpeedY--;
                if(backgroundSpeedY == -8)
                    backgroundDirection = 1;
            }
            
            // 64 is 4 × 16, so the velocity changes every fifth frame.
            backgroundDirection += 64;
        }
        
        backgroundOffsetX += backgroundSpeedX;
        backgroundOffsetY += backgroundSpeedY;
        // Keeps each offset in (-width, 0], so the first tile starts at or before the screen edge
        // and the tiles cover the screen. Example: width 80 turns -85 into -5.
        if(backgroundOffsetX <= -width) {
            backgroundOffsetX += width;
        } else if(backgroundOffsetX > 0) {
            backgroundOffsetX -= width;
        }
        
        if(backgroundOffsetY <= -width) {
            backgroundOffsetY += width;
        } else if(backgroundOffsetY > 0) {
            backgroundOffsetY -= width;
        }
        
        for(int y = backgroundOffsetY; y < screenHeight; y += width) {
            for(int x = backgroundOffsetX; x < screenWidth; x += width) {
                if(state == 4) {
                    if(sceneScrollTileImage != null) {
                        graphics.drawImage(sceneScrollTileImage, x, y, Graphics.TOP|Graphics.LEFT);
                    } else {
                        // The fallback is a 2×2 checkerboard of 40-pixel squares, 80 pixels wide
                        // to match the default tile width.
                        graphics.setColor(0xffdc94);
                        graphics.fillRect(x, y, 40, 40);
                        graphics.fillRect(x + 40, y + 40, 40, 40);
                        
                        graphics.setColor(0xffcc66);
                        graphics.fillRect(x + 40, y, 40, 40);
                        graphics.fillRect(x, y + 40, 40, 40);
                    }
                } else {
                    if(scrollTileImage != null) {
                        graphics.drawImage(scrollTileImage, x, y, Graphics.TOP|Graphics.LEFT);
                    } else {
                        graphics.setColor(0x04b0d3);
                        graphics.fillRect(x, y, 40, 40);
                        graphics.fillRect(x + 40, y + 40, 40, 40);
                        
                        graphics.setColor(0x23a4ce);
                        graphics.fillRect(x + 40, y, 40, 40);
                        graphics.fillRect(x, y + 40, 40, 40);
                    }
                }
            }
        }
    }
    
    /**
     * Draws the main menu when activeMenu is 0, otherwise the options menu. Mode 0 draws all seven
     * entries. Mode 1 draws the first screenStep entries with the next one placed at x = animVariant,
     * and mode 2 places that entry at y = animVariant.
     */
    private static void drawMenu(Graphics graphics, int mode) {
        int firstRowY = 0;
        int rightCursorX = 0;
        int entryCount;
        
        drawScrollingBackground(graphics);
        
        int iconSpace = (screenWidth2 - 160) >> 2;
        int menuY = -30 + ((screenHeight2 + 30 - menuSideImage.getHeight()) >> 1);
        
        if(activeMenu == 0) {
            if(cursorHighlight == null)
                return;
            
            int iconX = screenWidth2 - iconSpace - 83;
            // the first entry is skipped unless there is something to continue
            int startIndex = ((levelTable[0][11] != 0) || (stateBeforeMenu == 1)) ? 0 : 1;
            
            if(mode == 1) {
                if(screenStep == -1) {
                    graphics.drawImage(menuSideImage, animVariant, menuY, Graphics.TOP|Graphics.LEFT);
                } else {
                    graphics.drawImage(menuSideImage, iconSpace, menuY, Graphics.TOP|Graphics.LEFT);
                }
            } else {
                graphics.drawImage(menuSideImage, iconSpace, menuY, Graphics.TOP|Graphics.LEFT);
            }
            graphics.drawImage(backgroundImage2, 0, 0, Graphics.TOP|Graphics.LEFT);
            
            entryCount = (mode == 0) ? 7 : screenStep;
            int i;
            for(i = startIndex ; i < entryCount; i++) {
                int offsetX = (83 - menuIcons[i].getWidth()) >> 1;
                
                // The blink phase flips once per drawn entry, only on frames where the background
                // countdown has run out.
                if((backgroundDirection & 240) == 0)
                    blinkPhase = 1 - blinkPhase;
                
                if((i == mainMenuCursor) && (mode == 0)) {
                    int x2 = iconX + ((83 + menuIcons[i].getWidth()) >> 1) - 5;
                    
                    graphics.drawImage(menuIcons[i], iconX + offsetX, menuY, Graphics.TOP|Graphics.LEFT);
                    
                    int y1 = menuY + ((menuIcons[i].getHeight() - cursorHighlight.getHeight()) / 2);
                    drawJaggedLine(graphics, iconX + offsetX + 4, y1 + 2, x2, y1);
                    drawJaggedLine(graphics, iconX + offsetX + 4, (y1+ cursorHighlight.getHeight()) - 2, x2, (menuY + 28) - 2);
                    
                    graphics.drawImage(cursorHighlight, iconX + offsetX, y1, Graphics.TOP|Graphics.LEFT);
                    DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
                    // Flipped horizontally, the right cursor mirrors the
                    // left one.
                    dg.drawImage(cursorHighlight, x2, y1, Graphics.TOP|Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                } else {
                    // Unselected entries shake each frame by -4..4 pixels across and -2..2 pixels
                    // down.
                    iconShakeX = random.nextInt() % 5;
                    iconShakeY = random.nextInt() % 3;
                    
                    graphics.drawImage(menuIcons[i], iconX + offsetX + iconShakeX, menuY + iconShakeY, Graphics.TOP|Graphics.LEFT);
                }
                
                // Entries sit 28 pixels apart.
                menuY += 28;
            }
            
            if((mode == 1) && (entryCount >= 0)) {
                graphics.drawImage(menuIcons[i], animVariant, menuY, Graphics.TOP|Graphics.LEFT);
            } else if(mode == 2) {
                graphics.drawImage(menuIcons[i], iconX + ((83 - menuIcons[i].getWidth()) >> 1), animVariant, Graphics.TOP|Graphics.LEFT);
            }
            
            return;
        }
        
        // Column widths are the widest label and the widest button or icon image.
        int labelWidth = 0;
        for(int i = 0; i < labelImages.length; i++) {
            if(labelImages[i].getWidth() > labelWidth)
                labelWidth = labelImages[i].getWidth();
        }
        
        int buttonWidth = 0;
        for(int i = 0; i < onOffImages.length; i ++) {
            if(onOffImages[i].getWidth() > buttonWidth)
                buttonWidth = onOffImages[i].getWidth();
        }
        for(int i = 0; i < borderSizeImages.length; i++) {
            if(borderSizeImages[i].getWidth() > buttonWidth)
                buttonWidth = borderSizeImages[i].getWidth();
        }
        
        // When menuSideImage fits, the spare width is split into quarters: one before the
        // image and two between it and the labels. Otherwise the image is left out and the text
        // block is centred.
        boolean sideImageFits = (screenWidth2 - labelWidth - buttonWidth - 8 - menuSideImage.getWidth()) > 0;
        int menuX;
        
        if(sideImageFits) {
            iconSpace = (screenWidth2 - labelWidth - buttonWidth - 8 - menuSideImage.getWidth()) >> 2;
            menuX = menuSideImage.getWidth() + (iconSpace << 1);
        } else {
            menuX = (iconSpace = ((screenWidth2 - labelWidth - 4 - buttonWidth) >> 1));
        }
        
        if(sideImageFits)
            graphics.drawImage(menuSideImage, iconSpace, menuY, Graphics.TOP|Graphics.LEFT);
        
        graphics.drawImage(cornerImage, screenWidth2 - cornerImage.getWidth(), 0, Graphics.TOP|Graphics.LEFT);
        
        labelWidth += 4;
        
        firstRowY = menuY;
        rightCursorX = menuX + labelWidth + buttonWidth;
        
        // settingsRowCount ends as the number of rows including the final one. Each set optionMask bit
        // adds a row 23 pixels below the previous one.
        settingsRowCount = 1;
        if((optionMask & 1) != 0) {
            graphics.drawImage(labelImages[0], menuX, menuY, Graphics.TOP|Graphics.LEFT);
            // Button image 0 shows on, and 1 shows off.
            graphics.drawImage(onOffImages[soundEnabled & musicOn ? 0 : 1], menuX + labelWidth, menuY + 1, Graphics.TOP|Graphics.LEFT);
            
            menuY += 23;
            settingsRowCount++;
        }
        
        if((optionMask & 2) != 0) {
            graphics.drawImage(labelImages[1], menuX, menuY, Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(onOffImages[soundEnabled & sfxOn ? 0 : 1], menuX + labelWidth, menuY + 1, Graphics.TOP|Graphics.LEFT);
            
            menuY += 23;
            settingsRowCount++;
        }
        
        if((optionMask & 4) != 0) {
            graphics.drawImage(labelImages[2], menuX, menuY, Graphics.TOP|Graphics.LEFT);
            
            graphics.setColor(0xff8032);
            graphics.fillRect(menuX + labelImages[2].getWidth() + 8, menuY + 5, 22, 3);
            
            // Volume 0..100 maps onto the 22-pixel track, so 50 puts the knob 11 pixels in.
            int sliderX = menuX + labelImages[2].getWidth() + 8 + (volume * 22) / 100;
            graphics.setColor(0xffc052);
            graphics.fillRect(sliderX - 2, menuY + 2, 4, 8);
            
            menuY += 23;
            settingsRowCount++;
        }
        
        if((optionMask & 8) != 0) {
            graphics.drawImage(labelImages[3], menuX, menuY, Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(onOffImages[vibraOn ? 0 : 1], menuX + labelWidth, menuY + 1, Graphics.TOP|Graphics.LEFT);
            menuY += 23;
            settingsRowCount++;
        }
        
        if((optionMask & 16) != 0) {
            graphics.drawImage(labelImages[4], menuX, menuY, Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(onOffImages[backlightOn ? 0 : 1], menuX + labelWidth, menuY + 1, Graphics.TOP|Graphics.LEFT);
            menuY += 23;
            settingsRowCount++;
        }
        
        if((optionMask & 32) != 0) {
            graphics.drawImage(labelImages[5], menuX, menuY, Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(borderSizeImages[borderSize], (menuX + labelWidth) - 1, menuY + 1, Graphics.TOP|Graphics.LEFT);
            
            menuY += 23;
            settingsRowCount++;
        }
        
        if((optionMask & 64) != 0) {
            graphics.drawImage(labelImages[6], menuX, menuY, Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(onOffImages[invulnerable ? 0 : 1], menuX + labelWidth, menuY + 1, Graphics.TOP|Graphics.LEFT);
            
            menuY += 23;
            settingsRowCount++;
        }
        
        // On the last row, the right cursor follows that row's label instead of the button column.
        if(settingsCursor == settingsRowCount - 1)
            rightCursorX = menuX + labelImages[7].getWidth();
        
        graphics.drawImage(labelImages[7], menuX, menuY, Graphics.TOP|Graphics.LEFT);
        
        // settingsCursor is the selected row, counted from the first drawn row.
        graphics.drawImage(cursorHighlight, (menuX) - 5, firstRowY + (settingsCursor * 23) - 7, Graphics.TOP|Graphics.LEFT);
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        dg.drawImage(cursorHighlight, rightCursorX, firstRowY + (settingsCursor * 23) - 7, Graphics.TOP|Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
    }
    
    /**
     * The file starts with a 2-byte little-endian string count, followed by that many strings in
     * the form readUTF expects. Errors are swallowed, which leaves textStrings as far as loading
     * got.
     */
    private static void loadTextStrings(String resourceName) {
        try {
            InputStream inputStream = new ByteArrayInputStream(loadResource(resourceName, -1));
            
            int stringCount = (inputStream.read() & 0xff) | ((inputStream.read() & 0xff) << 8);
            textStrings = new char[stringCount][];
            
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            for(int i = 0; i < textStrings.length; i++) {
                textStrings[i] = dataInputStream.readUTF().toCharArray();
            }
            
            inputStream.close();
        } catch(Exception e) {
        }
    }
    
    /**
     * The strings are loaded on first access.
     */
    private static char[] getTextChars(int textId) {
        if(textStrings == null)
            loadTextStrings("/text.strings");
        
        return textStrings[textId];
    }
    
    /**
     * A non-negative entryIndex selects that entry of a packed file. A negative one reads the whole
     * resource.
     */
    private static byte[] loadResource(String resourceName, int entryIndex) {
        return (entryIndex >= 0) ? readResourceChunk(resourceName, entryIndex) : readResourceBytes(resourceName);
    }
    
    /**
     * Bytes are held as chars from 0 to 255, so the cast back to byte restores each one exactly. A
     * missing resource gives a zero-length array, because reading the null stream throws before
     * any byte is added.
     */
    private static byte[] readResourceBytes(String resourceName) {
        InputStream inputStream = null;
        StringBuffer buffer = null;
        
        try {
            inputStream = midlet.getClass().getResourceAsStream(resourceName);
            buffer = new StringBuffer();
            
            int b;
            while((b = inputStream.read()) != -1) {
                buffer.append((char)b);
            }
            
            inputStream.close();
        } catch (Exception e) {
        }
        
        byte[] bytes = new byte[buffer.length()];
        for(int i = bytes.length - 1; i >= 0; i--) {
            bytes[i] = (byte)buffer.charAt(i);
        }
        
        return bytes;
    }
    
    /**
     * Returns null instead of throwing for a missing or empty resource.
     */
    private static Image loadImage(String resourceName, int entryIndex) {
        byte[] bytes = loadResource(resourceName, entryIndex);
        
        return (bytes == null || bytes.length == 0) ? null : Image.createImage(bytes, 0, bytes.length);
    }
    
    /**
     * Opens a packed file and reads its offset table. The header is a 4-byte little-endian offset
     * of the first entry, which is also the table's byte size including the header, so the table
     * has that value divided by 4 entries. Example: header 12 gives three offsets, the first being
     * 12 itself. Reopening the name already open does nothing.
     */
    private static void openDataFile(String name) {
        if(name.equals(currentResource)) {
            return;
        }
        
        try {
            if(dataStream != null) {
                dataStream.close();
            }
            
            currentResource = name;
            
            dataStream = new DataInputStream(midlet.getClass().getResourceAsStream(name));
            // Once the table is read, the stream sits at this byte, so the header value also
            // serves as the starting position.
            dataPosition = dataStream.read() + (dataStream.read() << 8) + (dataStream.read() << 16) + (dataStream.read() << 24);
            
            dataOffsets = new int[dataPosition >> 2];
            dataOffsets[0] = dataPosition;
            
            for(int i = 1; i < dataOffsets.length; i++) {
                dataOffsets[i] = dataStream.read() + (dataStream.read() << 8) + (dataStream.read() << 16) + (dataStream.read() << 24);
            }
        } catch(Exception e) {
        }
    }
    
    /**
     * -1 marks that no stream is open, which makes the next readResourceChunk reopen.
     */
    private static void closeDataFile() {
        try {
            if(dataStream != null)
                dataStream.close();
            
            dataStream = null;
            dataOffsets = null;
            currentResource = null;
            dataPosition = -1;
        } catch(Exception e) {
        }
    }
    
    /**
     * Reads the entry at entryIndex from a packed resource file whose offset table openDataFile loaded. It
     * spans bytes dataOffsets[entryIndex] up to dataOffsets[entryIndex + 1], so entryIndex must be below the
     * table length minus one. Returns null if anything fails.
     */
    private static byte[] readResourceChunk(String name, int entryIndex) {
        byte[] bytes = null;
        try {
            // alreadyOpen stays true only when name is already the open file. Otherwise the file is
            // opened just for this call.
            boolean alreadyOpen = true;
            String prevResource = currentResource;
            if((dataStream == null) || (dataPosition == -1) || !name.equals(prevResource)) {
                openDataFile(name);
                alreadyOpen = false;
            }
            
            // dataPosition holds the current byte position in the stream, which can only move
            // forward.
            int offset = dataOffsets[entryIndex];
            int endOffset = dataOffsets[entryIndex + 1];
            
            // The entry lies behind the current position, so the file is reopened from the start.
            // currentResource is cleared first because openDataFile returns early for the name
            // already open.
            if(offset < dataPosition) {
                currentResource = null;
                openDataFile(name);
            }
            
            // Skips from the current position to the entry start. Example: at position 12 with the
            // entry at 40, this skips 28 bytes.
            dataStream.skip(offset - dataPosition);
            bytes = new byte[endOffset - offset];
            dataStream.readFully(bytes);
            
            dataPosition = endOffset;
            
            // A file opened only for this call is closed again and the previously open file is
            // reopened, so a caller streaming from that file keeps a valid stream.
            if(!alreadyOpen) {
                closeDataFile();
                
                if(prevResource != null)
                    openDataFile(prevResource);
            }
        } catch(Exception e) {
        }
        
        System.gc();
        
        return bytes;
    }
    
    /**
     * Clips to the part of the rectangle at non-negative coordinates. Example: x -5 with width 20
     * becomes x 0 with width 15. Sizes never go below zero.
     */
    private static void setClipClamped(Graphics graphics, int x, int y, int width, int height) {
        if(x < 0) {
            width += x;
            x = 0;
        }
        
        if(y < 0) {
            height += y;
            y = 0;
        }
        
        if(width < 0)
            width = 0;
        
        if(height < 0)
            height = 0;
        
        graphics.setClip(x, y, width, height);
    }
    
    /**
     * Stores the requested rectangle unclamped so intersectClip works from it.
     */
    private static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        setClipClamped(graphics, x, y, width, height);
    }
    
    /**
     * An empty intersection gives a zero-size clip.
     */
    private static void intersectClip(Graphics graphics, int x, int y, int width, int height) {
        int left = Math.max(clipX, x);
        int top = Math.max(clipY, y);
        int right = Math.min(clipX + clipWidth, x + width);
        int bottom = Math.min(clipY + clipHeight, y + height);
        
        setClipClamped(graphics, left, top, right - left, bottom - top);
    }
    
    private static void closeStore(RecordStore recordStore) {
        if(recordStore == null)
            return;
        
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
        } catch (Exception e) {
        }
    }
    
    /**
     * Keeps exactly one 8-byte record. difficulty, borderSize and volume must each fit in a byte.
     */
    private static void savePreferences() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("prefs", true);
            
            // Deleting and recreating the store, rather than appending, restarts record IDs at 1.
            if(recordStore.getNumRecords() > 0) {
                closeStore(recordStore);
                
                RecordStore.deleteRecordStore("prefs");
                recordStore = RecordStore.openRecordStore("prefs", true);
            }
            
            byte[] bytes = new byte[8];
            bytes[0] = (byte)(backlightOn ? 1 : 0);
            bytes[1] = (byte)(vibraOn ? 1 : 0);
            bytes[2] = (byte)(invulnerable ? 1 : 0);
            bytes[3] = (byte)(musicOn ? 1 : 0);
            bytes[4] = (byte)(sfxOn ? 1 : 0);
            bytes[5] = (byte)difficulty;
            bytes[6] = (byte)borderSize;
            bytes[7] = (byte)volume;
            
            recordStore.addRecord(bytes, 0, bytes.length);
            closeStore(recordStore);
        } catch(Exception ex) {
            closeStore(recordStore);
        }
    }
    
    /**
     * Writes little-endian. offset is a one-element array used as an in-out cursor and advances by
     * 4.
     */
    private static void writeInt(byte[] bytes, int[] offset, int value) {
        bytes[offset[0]++] = (byte)value;
        bytes[offset[0]++] = (byte)(value >> 8);
        bytes[offset[0]++] = (byte)(value >> 16);
        bytes[offset[0]++] = (byte)(value >>> 24);
    }
    
    /**
     * Before writing, recomputes the totals in saveData 5, 7 and 9 and the average in saveData 6 from
     * the first 11 rows of levelTable, which must have at least 11 rows.
     */
    private static void saveGame(int reserved) {
        RecordStore recordStore = null;
        byte[] bytes = new byte[700];
        
        int[] offset = new int[1];
        saveData[7] = 0;
        saveData[5] = 0;
        saveData[6] = 0;
        saveData[9] = 0;
        
        for(int i = 0; i < 11; i++) {
            saveData[7] += levelTable[i][6];
            saveData[5] += levelTable[i][5];
            saveData[9] += levelTable[i][4];
        }
        
        saveData[6] = saveData[5] / 11;
        // Layout: every saveData int, then levelTable row by row, a name length byte with one byte
        // per character, responseCode, then two sprite bytes. All of it must fit in the 700-byte
        // buffer.
        for(int i = 0; i < saveData.length; i++) {
            writeInt(bytes, offset, saveData[i]);
        }
        
        for(int i = 0; i < levelTable.length; i++) {
            for(int j = 0; j < levelTable[i].length; j++) {
                writeInt(bytes, offset, levelTable[i][j]);
            }
        }
        
        // Only the low 8 bits of the length and of each character are stored, so only names of up
        // to 255 characters in the 0..255 range read back unchanged.
        bytes[offset[0]++] = (byte)playerName.length();
        char[] nameChars = playerName.toCharArray();
        
        for(int i = 0; i < playerName.length(); i++) {
            bytes[offset[0]++] = (byte)nameChars[i];
        }
        
        writeInt(bytes, offset, responseCode);
        // Without sprites, the two bytes default to 0 and 1.
        bytes[offset[0]++] = (sprites != null) ? (byte)sprites[0][19] : 0;
        bytes[offset[0]++] = (sprites != null) ? (byte)sprites[0][21] : 1;
        
        try {
            recordStore = RecordStore.openRecordStore("game", true);
            
            // Recreating the store makes the saved record ID 1, which loadGame reads.
            if(recordStore.getNumRecords() > 0) {
                closeStore(recordStore);
                
                RecordStore.deleteRecordStore("game");
                recordStore = RecordStore.openRecordStore("game", true);
            }
            
            recordStore.addRecord(bytes, 0, offset[0]);
            closeStore(recordStore);
        } catch(Exception e) {
            closeStore(recordStore);
        }
        
        savePreferences();
    }
    
    /**
     * Returns record 1 of the game store, or null if it is absent or anything fails. Opening with
     * create set makes an empty store when none exists.
     */
    private static byte[] loadGame() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("game", true);
            byte[] bytes = recordStore.getRecord(1);
            closeStore(recordStore);
            return bytes;
        } catch(Exception e) {
        }
        
        closeStore(recordStore);
        return null;
    }
    
    /**
     * Reads a little-endian int and advances offset by 4, mirroring writeInt.
     */
    private static int readInt(byte[] bytes, int[] offset) {
        return ((bytes[offset[0]++] & 0xff)
              | ((bytes[offset[0]++] & 0xff) << 8)
              | ((bytes[offset[0]++] & 0xff) << 16)
              | ((bytes[offset[0]++] & 0xff) << 24));
    }

  /**
   * Reads, in order, saveData, levelTable, a length-prefixed name, responseCode and two sprite bytes.
   * Returns -1 if any read fails, but fields read before the failure keep their new values.
   * Preferences load separately, and their errors are ignored.
   */
  private static int load() {
    int result = 0;
    try {
      byte data[] = loadGame();
      int[] pos = new int[1];
      for (int i=0; i<saveData.length; i++) {
        saveData[i] = readInt(data, pos);
      }
      for (int i=0; i<levelTable.length; i++) {
        for (int j=0; j<levelTable[i].length; j++) {
          levelTable[i][j] = readInt(data, pos);
        }
      }
      // The length is one unsigned byte, 0 to 255, and each following byte becomes one char.
      int nameLen = (data[pos[0]++] & 0xFF);
      StringBuffer buff = new StringBuffer(nameLen);
      for (int i=0; i<nameLen; i++) {
        buff.append((char) data[pos[0]++]);
      }
      playerName = buff.toString();
      responseCode = readInt(data, pos);
      // Stored as unsigned bytes, so only 0 to 255 round-trip.
      sprites[0][19] = (short) (data[pos[0]++] & 0xFF);
      sprites[0][21] = (short) (data[pos[0]++] & 0xFF);
    } catch (Exception e) {
      result = -1;
    }
    try {
      RecordStore store = RecordStore.openRecordStore("prefs", false);
      // Record ID 1 is read only when the store holds at least one record.
      if (store.getNumRecords() >= 1) {
        try {
          byte[] record = store.getRecord(1);
          backlightOn     = record[0] == 1;
          vibraOn    = record[1] == 1;
          invulnerable   = record[2] == 1;
          musicOn       = record[3] == 1;
          sfxOn       = record[4] == 1;
          // Always false, whatever the stored byte says.
          invulnerable   = false;
          difficulty  = record[5] & 0xFF;
          borderSize  = record[6] & 0xFF;
          volume = record[7] & 0xFF;
        } catch (Exception e) {}
      }
      closeStore(store);
    } catch (Exception e) {}
    return result;
  }

  private static int getBlock(int offset) {
    int row = offset / mapCols;
    int col = offset % mapCols;
    // Rows at or past the map height wrap to the top; a negative offset leaves a negative column,
    // which is moved back into range.
    if (row >= mapRows) {
      row %= mapRows;
    }
    if (col < 0) {
      col += mapCols;
    }
    // Chunk index plus the block's slot inside its 8x8 chunk. Example: row 10, col 20 gives chunk
    // 1*45+2 = 47 and slot (2<<3)+4 = 20.
    int chunk = row / 8 * mapChunkCols + col / 8;
    return (chunkBlocks[blockIndex[chunk]][(row % 8 << 3) + col % 8] & 0xFF);
  }

  private static void render() {
    cacheY = 0;
    cacheX = 0;

    if (backBuffer == null) {
      // One block larger than the view on each axis, so an entering column or row can be drawn
      // before it shows.
      backBuffer = Image.createImage((viewCols+1) << 4, (viewRows+1) << 4);
      bufferGraphics = backBuffer.getGraphics();
    }

    // Draw the background image(s)
    for (int i = layerCount-1; i >= 0; i--) {
      parallaxGraphics.drawImage(layerImages[i], layerScrollX[i], layerBaseY[worldIndex][i], Graphics.TOP|Graphics.LEFT);
    }

    // Create cache with references to all blocks;
    // this is used to modify the buffer (backBuffer) when scrolling in any direction.
    if (tileCache != null) {
      tileCache = null;
    }

    // Indexed [column][row] and sized one block past the view on each axis.
    tileCache = new byte[viewCols+1][];
    for (int i = 0; i <= viewCols; i++) {
      tileCache[i] = new byte[viewRows+1];
    }

    int x, y;
    int tile, pos;

    for (y = 0; y <= viewRows; y++) {
      pos = ((viewTileY+y) * mapCols) + (viewTileX);
      if (pos >= mapCols * mapRows) {
          pos -= mapCols * mapRows;
      }
      for (x = 0; x <= viewCols; x++) {
        tile = getBlock(pos);
        tileCache[x][y] = (byte) tile;
        setClipClamped(bufferGraphics, x << tileShift, y << tileShift, 16, 16);
        // Clipped to one 16x16 cell, the tileset is shifted so tile lands in it. Example: 10
        // tileset columns and tile 23 pick column 3, row 2.
        bufferGraphics.drawImage(tileSheet, (x - tile % tileSheetColumns[worldIndex]) << tileShift, (y - tile / tileSheetColumns[worldIndex]) << tileShift, Graphics.TOP|Graphics.LEFT);
        pos++;
        if (pos >= mapCols * mapRows) {
            pos -= mapCols * mapRows;
        }
      }
    }

    setClipClamped(bufferGraphics, 0, 0, viewCols, viewRows);
  }

  private static void buildView(int centerX, int centerY) {
    dirtyRects = new int[100];
    scrollDirection = -1;
    try {
      // View port (visible area for the player)
      viewCols = (((screenWidth  + 16 - 1) / 16) - (borderSize << 1));
      viewRows = (((screenHeight + 16 - 1) / 16) - (borderSize << 1));

      // Position in the level map... so which block is topmost left?
      viewTileX = centerX >> tileShift;
      // The shift amount is tileShift + 1, because + binds tighter than >>.
      viewTileX = viewTileX - (screenWidth2 >> tileShift + 1);
      if (viewTileX < 0) {
        viewTileX = 0;
      }
      // Keeps the view inside the map's right edge after centering.
      if (viewTileX + viewCols > mapCols) {
        viewTileX = mapCols - viewCols;
      }
      viewTileY = centerY >> tileShift;
      viewTileY = viewTileY - (screenHeight2 >> tileShift + 1);
      if (viewTileY < 0) {
        viewTileY = 0;
      }
      if (viewTileY + viewRows > mapRows) {
        viewTileY = mapRows - viewRows;
      }

      cacheY = 0;
      cacheX = 0;

      panStep = 1;
      dirtyCount = 0;
      facingLeft = false;
      camOffsetY = 0;
      camOffsetX = 0;

      if (backBuffer == null) {
        backBuffer = Image.createImage((viewCols+1) << 4, (viewRows+1) << 4);
      }
      bufferGraphics = backBuffer.getGraphics();

      backBufferWidth  = backBuffer.getWidth();
      backBufferHeight = backBuffer.getHeight();

      // Draw background images.
      parallaxImage = Image.createImage(screenWidth-(borderSize<<tileShift+1), screenHeight-(borderSize<<tileShift+1));
      parallaxGraphics = parallaxImage.getGraphics();
      for (int i = layerCount-1; i >= 0; i--) {
        parallaxGraphics.drawImage(layerImages[i], layerScrollX[i], layerBaseY[worldIndex][i], Graphics.TOP|Graphics.LEFT);
      }

      bufferGraphics.drawImage(parallaxImage, 0, 0, Graphics.TOP|Graphics.LEFT);

      // Create cache with references to all blocks;
      // this is used to modify the buffer (backBuffer) when scrolling in any direction.
      if (tileCache != null) {
        tileCache = null;
      }

      int pos;
      int tile;

      tileCache = new byte[viewCols+1][];
      for (int i = 0; i <= viewCols; i++) {
        tileCache[i] = new byte[viewRows+1];
      }
      // Covers only the inner columns and rows; the extra right column and bottom row are drawn by
      // the edge loops below.
      for (int i = 0; i < viewRows; i++) {
        pos = ((viewTileY+i) * mapCols) + (viewTileX);
        if (pos >= mapCols * mapRows) {
            pos -= mapCols * mapRows;
        }
        for (int j = 0; j < viewCols; j++) {
          tile = getBlock(pos);
          tileCache[j][i] = (byte) tile;
          setClipClamped(bufferGraphics, j << tileShift, i << tileShift, 16, 16);
          bufferGraphics.drawImage(tileSheet, (j - tile % tileSheetColumns[worldIndex]) << tileShift, (i - tile / tileSheetColumns[worldIndex]) << tileShift, Graphics.TOP|Graphics.LEFT);
          pos++;
          if (pos >= mapCols * mapRows) {
              pos -= mapCols * mapRows;
          }
        }
      }

      // Merge blocks up to lastTransparentBlock into rectangles, one bit per block marks it as handled.
      int bytesPerRow = ((viewCols + 1 + 7) / 8);

      byte[] handled = new byte[bytesPerRow*(viewRows + 1)];

      for (int i = 0; i < handled.length; i++) {
        handled[i] = 0;
      }

      dirtyCount = 0;
      for (int y = 0; y <= viewRows; y++) {
        pos = ((viewTileY+y) * mapCols) + (viewTileX);
        if (pos >= mapCols * mapRows) {
            pos -= mapCols * mapRows;
        }
        for (int x = 0; x <= viewCols; x++) {
          if ((handled[y*bytesPerRow + x / 8] & (1 << (x % 8))) == 0) {
            int scan = pos;
            // Only blocks up to lastTransparentBlock start a rectangle; any other block is just
            // marked as handled.
            if (getBlock(pos % (mapCols * mapRows)) <= lastTransparentBlock[worldIndex]) {
              // Widest run to the right in this row
              int startPos = (scan / mapCols) * mapCols + viewTileX;
              int startPosY = (scan / mapCols) - viewTileY;
              // Grows right until a block is over the threshold, the view width is passed, or the
              // block is already covered; negative rows wrap by the map height.
              while (getBlock(scan % (mapCols * mapRows)) <= lastTransparentBlock[worldIndex] && scan - startPos <= viewCols && (handled[(startPosY<0?startPosY+mapRows:startPosY)*bytesPerRow + ((scan - startPos)/8)] & (1 << ((scan - startPos) % 8))) == 0) {
                scan++;
                startPosY = (scan / mapCols) - viewTileY;
              }
              int posX = scan - startPos - 1;

              // Extend that run downwards
              int posY = y + 1;
              while (posY <= viewRows) {
                int rowPos = ((posY + viewTileY) * mapCols) + x + viewTileX;
                int rowStart = (rowPos / mapCols) * mapCols + x + viewTileX;
                int rowY = (rowPos / mapCols) - viewTileY;
                while (getBlock(rowPos % (mapCols * mapRows)) <= lastTransparentBlock[worldIndex] && rowPos - rowStart <= posX && (handled[(rowY<0?rowY+mapRows:rowY)*bytesPerRow + ((rowPos - rowStart)/8)] & (1 << ((rowPos - rowStart) % 8))) == 0) {
                  rowPos++;
                  rowY = (rowPos / mapCols) - viewTileY;
                }

                // A row shorter than the first run ends the downward extension.
                if (rowPos - rowStart <= posX) {
                  break;
                }
                posY++;
              }
              // The loop stops one row past the last full row.
              posY--;

              // Tallest run downwards in this column
              int colPos = pos;
              int colY = (pos / mapCols) - viewTileY;
              while (getBlock(colPos % (mapCols * mapRows)) <= lastTransparentBlock[worldIndex] && (colY<0?colY+mapRows:colY) <= viewRows && (handled[(colY<0?colY+mapRows:colY)*bytesPerRow + (x >> 3)] & (1 << (x % 8))) == 0) {
                colPos += mapCols;
                colY = (colPos / mapCols) - viewTileY;
              }
              // Last row of the column run, never above the top row.
              int posY2 = (colPos / mapCols) - viewTileY - 1;
              if (posY2 < 0) {
                posY2 = 0;
              }

              // Extend that run to the right
              int posX2 = x + 1;
              while (posX2 <= viewCols) {
                int nextPos = ((y + viewTileY) * mapCols) + posX2 + viewTileX;
                int nextY = (nextPos / mapCols) - viewTileY;
                while (getBlock(nextPos % (mapCols * mapRows)) <= lastTransparentBlock[worldIndex] && (nextY<0?nextY+mapRows:nextY) <= posY2 && (handled[(nextY<0?nextY+mapRows:nextY) * bytesPerRow + (posX2>>3)] & (1 << (posX2 % 8))) == 0) {
                  nextPos += mapCols;
                  nextY = (nextPos / mapCols) - viewTileY;
                }
                // A column shorter than the first run ends the rightward extension.
                if ((nextPos / mapCols) - viewTileY <= posY2) {
                  break;
                }
                posX2++;
              }
              posX2--;

              // Keep the larger of both rectangles
              if ((posX - x + 1) * (posY - y + 1) < (posX2 - x + 1) * (posY2 - y + 1)) {
                posX = posX2;
                posY = posY2;
              }

              // Packs the rectangle as one byte each for left column, top row, right column and
              // bottom row, so every value must stay below 256. Example: x 2, y 3, posX 5, posY 7
              // gives 0x02030507.
              dirtyRects[dirtyCount] = (x << 24) + (y << 16) + (posX << 8) + posY;

              dirtyCount++;
              // Marks every block of the chosen rectangle so later starts skip it.
              for (int blockY = y; blockY <= posY; blockY++) {
                for (int blockX = x; blockX <= posX; blockX++) {
                  handled[blockY * bytesPerRow + blockX / 8] |= 1 << (blockX % 8);
                }
              }
            } else {
              handled[y*bytesPerRow + x / 8] |= 1 << (x % 8);
            }
          }
          pos++;
          if (pos >= mapCols * mapRows) {
              pos -= mapCols * mapRows;
          }
        }
      }

      // Render edges; the extra column on the right and the extra row at the bottom.
      int rightTileX = (viewTileX + viewCols) % mapCols;

      /* Render the furthest right column */
      pos = (viewTileY * mapCols) + rightTileX;
      for (int i = 0; i <= viewRows; i++) {
        tile = getBlock(pos);
        tileCache[viewCols][i] = (byte) tile;
        setClipClamped(bufferGraphics, viewCols << tileShift, i << tileShift, 16, 16);
        bufferGraphics.drawImage(tileSheet, (viewCols - tile % tileSheetColumns[worldIndex]) << tileShift, (i - tile / tileSheetColumns[worldIndex]) << tileShift, Graphics.TOP|Graphics.LEFT);
        pos += mapCols;
        if (pos >= mapCols * mapRows) {
            pos -= mapCols * mapRows;
        }
      }

      int bottomTileY = (viewTileY + viewRows) % mapRows;

      /* Render the bottom row tiles */
      pos = (bottomTileY * mapCols) + viewTileX;
      for (int i = 0; i <= viewCols; i++) {
        tile = getBlock(pos);
        tileCache[i][viewRows] = (byte) tile;
        setClipClamped(bufferGraphics, i << tileShift, viewRows << tileShift, 16, 16);
        bufferGraphics.drawImage(tileSheet, (i - tile % tileSheetColumns[worldIndex]) << tileShift, (viewRows - tile / tileSheetColumns[worldIndex]) << tileShift, Graphics.TOP|Graphics.LEFT);
        pos++;
        // The bottom row wraps within its own map row rather than moving on to the next.
        if (pos % mapCols == 0) {
            pos -= mapCols;
        }
      }

      setClipClamped(bufferGraphics, 0, 0, viewCols, viewRows);
    } catch (Exception e){
      // Any failure while building the view ends the MIDlet.
      midlet.destroyApp(false);
      midlet.notifyDestroyed();
    }
  }

  /**
   * Moves at most one step per axis per call, clamped to the remaining distance.
   */
  private void panView(int dx, int dy, int rate, int stepX, int stepY) {
    // Can't shift more than the remaining distance
    if (stepX > Math.abs(dx))
    stepX = Math.abs(dx);
    if (stepY > Math.abs(dy))
    stepY = Math.abs(dy);
    if (dx == 0 && dy == 0) {
      return;
    }
    if (dx != 0) {
        // left or right?
        scrollView(dx > 0 ? stepX : -stepX, 0, dx < 0 ? (camOffsetX - stepX <= 0) : (camOffsetX + stepX >= 16));
        dx += (dx > 0 ? -stepX : stepX);
        if (stepX > Math.abs(dx))
        stepX = Math.abs(dx);
    }
    if (dy != 0) {
        scrollView(0, dy > 0 ? stepY : -stepY, dy < 0 ? (camOffsetY - stepY <= 0) : (camOffsetY + stepY >= 16));
        dy += (dy > 0 ? -stepY : stepY);
        if (stepY > Math.abs(dy))
        stepY = Math.abs(dy);
    }
  }

  /**
   * The buffer is a ring: cacheX and cacheY mark the buffer slot holding the view's
   * left column and top row, so a scroll redraws only the one column or row that enters.
   */
  private void scrollView(int dx, int dy, boolean crossTile) {
    if (crossTile) {
      // A new column or row of blocks enters the view; draw it into the wrapped buffer.
      try {
        if (dx > 0) {
          // Stops before the extra buffer column would pass the right edge of the map.
          if (viewTileX + viewCols + 1 >= mapCols) {
            return;
          }
          int rightCol = ++viewTileX + viewCols;
          int pos = viewTileY * mapCols + rightCol % mapCols;
          int row = cacheY;
          updateSegments(1, 0, pos);
          for (int i = 0; i <= viewRows; i++) {
            int block = getBlock(pos);
            tileCache[cacheX][row] = (byte) block;
            setClipClamped(bufferGraphics, cacheX << tileShift, row << tileShift, 16, 16);
            bufferGraphics.drawImage(tileSheet, (cacheX - block % tileSheetColumns[worldIndex]) << tileShift, (row - block / tileSheetColumns[worldIndex]) << tileShift, Graphics.TOP|Graphics.LEFT);
            if ((pos += mapCols) >= mapCols * mapRows) {
              pos -= mapCols * mapRows;
            }
            row++;
            // Rows wrap inside the ring buffer.
            if (row > viewRows) {
              row = 0;
            }
          }
          cacheX = (cacheX + 1) % (viewCols + 1);
          // Carries the excess past the block edge into the new block. Example: camOffsetX 14, dx
          // 4 gives 14-12 = 2.
          camOffsetX -= 16 - dx;
        } else if (dx < 0) {
          if (viewTileX <= 0) {
            return;
          }
          viewTileX--;
          // Moving left, the slot is stepped back first and then refilled; moving right, the slot
          // is refilled first and then advanced.
          if (--cacheX < 0) {
            cacheX += viewCols + 1;
          }
          int row = cacheY;
          int pos = viewTileY * mapCols + viewTileX;
          updateSegments(-1, 0, pos);
          for (int i = 0; i <= viewRows; i++) {
            int block = getBlock(pos);
            tileCache[cacheX][row] = (byte) block;
            setClipClamped(bufferGraphics, cacheX << tileShift, row << tileShift, 16, 16);
            bufferGraphics.drawImage(tileSheet, (cacheX - block % tileSheetColumns[worldIndex]) << tileShift, (row - block / tileSheetColumns[worldIndex]) << tileShift, Graphics.TOP|Graphics.LEFT);
            if ((pos += mapCols) >= mapCols * mapRows) {
              pos -= mapCols * mapRows;
            }
            row++;
            if (row > viewRows) {
              row = 0;
            }
          }
          // Example: camOffsetX 2, dx -4 gives 2-4+16 = 14 inside the block to the left.
          camOffsetX += dx + 16;
        } else if (dy > 0) {
          if (viewTileY + viewRows + 1 >= mapRows) {
            return;
          }
          int bottomRow = ++viewTileY + viewRows;
          int pos = (bottomRow % mapRows) * mapCols + viewTileX;
          int col = cacheX;
          updateSegments(0, 1, pos);
          for (int i = 0; i <= viewCols; i++) {
            int block = getBlock(pos);
            tileCache[col][cacheY] = (byte) block;
            setClipClamped(bufferGraphics, col << tileShift, cacheY << tileShift, 16, 16);
            bufferGraphics.drawImage(tileSheet, (col - block % tileSheetColumns[worldIndex]) << tileShift, (cacheY - block / tileSheetColumns[worldIndex]) << tileShift, Graphics.TOP|Graphics.LEFT);
            pos++;
            if (pos % mapCols == 0) {
              pos -= mapCols;
            }
            col++;
            if (col > viewCols) {
              col = 0;
            }
          }
          cacheY = (cacheY + 1) % (viewRows + 1);
          camOffsetY -= 16 - dy;
        } else if (dy < 0) {
          if (viewTileY <= 0) {
            return;
          }
          viewTileY--;
          if (--cacheY < 0) {
            cacheY += viewRows + 1;
          }
          int pos = viewTileY * mapCols + viewTileX;
          int col = cacheX;
          updateSegments(0, -1, pos);
          for (int i = 0; i <= viewCols; i++) {
            int block = getBlock(pos);
            tileCache[col][cacheY] = (byte) block;
            setClipClamped(bufferGraphics, col << tileShift, cacheY << tileShift, 16, 16);
            bufferGraphics.drawImage(tileSheet, (col - block % tileSheetColumns[worldIndex]) << tileShift, (cacheY - block / tileSheetColumns[worldIndex]) << tileShift, Graphics.TOP|Graphics.LEFT);
            pos++;
            if (pos % mapCols == 0) {
              pos -= mapCols;
            }
            col++;
            if (col > viewCols) {
              col = 0;
            }
          }
          camOffsetY += dy + 16;
        }
      } catch (Exception e) {}
    } else {
      camOffsetX += dx;
      camOffsetY += dy;
    }
    // Parallax positions of the background layers
    int scrollPixels = (viewTileX << tileShift) + camOffsetX;
    // Layers move at one half, one quarter and one eighth of the scroll and repeat every 240
    // pixels. Example: 1000 pixels gives 20, 10 and 125.
    layerScrollX[0] = (scrollPixels >> 1) % 240;
    layerScrollX[1] = (scrollPixels >> 2) % 240;
    // The third layer only moves on levels after the first.
    if (worldIndex > 0) {
      layerScrollX[2] = (scrollPixels >> 3) % 240;
    }
  }

    // Segments are packed as (x0 << 24) | (y0 << 16) | (x1 << 8) | y1; shifts them by one tile
    // as the wrapping map scrolls and adds the newly exposed transparent runs.
    private static void updateSegments(int dx, int dy, int startTile) {
        int[] rects = dirtyRects;
        byte[] covered = new byte[(viewRows > viewCols ? viewRows : viewCols) + 2];
        byte[] freeSlots = new byte[20];
        int freeCount = 0;
        int reused = 0;
        if (dx > 0) {
            for (int k = 0; k < dirtyCount; k++) {
                int left = rects[k] >> 24;
                int right = rects[k] >> 8 & 255;
                if (right == viewCols || left == 0) {
                    if (left == 0) {
                        if (left == right) { freeSlots[freeCount] = (byte) k; freeCount++; }
                        else if (right != viewCols) { rects[k] &= 16711935; rects[k] |= right - 1 << 8; }
                    }
                    if (right == viewCols) {
                        int allTransparent = 1;
                        int top = rects[k] >> 16 & 255;
                        int bottom = rects[k] & 255;
                        int probe = startTile;
                        if ((probe += top * mapCols) >= mapCols * mapRows) probe -= mapCols * mapRows;
                        for (int s = top; s <= bottom; s++) {
                            if (getBlock(probe) > lastTransparentBlock[worldIndex]) allTransparent = 0;
                            if ((probe += mapCols) >= mapCols * mapRows) probe -= mapCols * mapRows;
                        }
                        if (allTransparent != 0) {
                            for (int s = top; s <= bottom; s++) covered[s] = 1;
                            if (left > 0) { rects[k] &= 16777215; rects[k] |= left - 1 << 24; }
                        } else {
                            rects[k] &= 16711935;
                            rects[k] |= (left > 0 ? left - 1 : left) << 24;
                            rects[k] |= right - 1 << 8;
                        }
                    }
                } else {
                    rects[k] &= 16711935;
                    rects[k] |= left - 1 << 24;
                    rects[k] |= right - 1 << 8;
                }
            }
            int runStart = -1;
            covered[viewRows + 1] = 1;
            int probe = startTile;
            for (int i = 0; i <= viewRows + 1; i++) {
                if (covered[i] == 0 && getBlock(probe) <= lastTransparentBlock[worldIndex]) {
                    if (runStart < 0) runStart = i;
                } else if (runStart >= 0) {
                    int rect = (viewCols << 24) + (runStart << 16) + (viewCols << 8) + i - 1;
                    if (reused < freeCount) rects[freeSlots[reused++]] = rect;
                    else { rects[dirtyCount] = rect; dirtyCount++; }
                    runStart = -1;
                }
                if ((probe += mapCols) >= mapCols * mapRows) probe -= mapCols * mapRows;
            }
        } else if (dx < 0) {
            for (int k = 0; k < dirtyCount; k++) {
                int left = rects[k] >> 24;
                int right = rects[k] >> 8 & 255;
                if (right == viewCols || left == 0) {
                    if (right == viewCols) {
                        if (left == right) { freeSlots[freeCount] = (byte) k; freeCount++; }
                        else if (left != 0) { rects[k] &= 16777215; rects[k] |= left + 1 << 24; }
                    }
                    if (left == 0) {
                        int allTransparent = 1;
                        int top = rects[k] >> 16 & 255;
                        int bottom = rects[k] & 255;
                        int probe = startTile;
                        if ((probe += top * mapCols) >= mapCols * mapRows) probe -= mapCols * mapRows;
                        for (int s = top; s <= bottom; s++) {
                            if (getBlock(probe) > lastTransparentBlock[worldIndex]) allTransparent = 0;
                            if ((probe += mapCols) >= mapCols * mapRows) probe -= mapCols * mapRows;
                        }
                        if (allTransparent != 0) {
                            for (int s = top; s <= bottom; s++) covered[s] = 1;
                            if (right < viewCols) { rects[k] &= -65281; rects[k] |= right + 1 << 8; }
                        } else {
                            rects[k] &= 16711935;
                            rects[k] |= left + 1 << 24;
                            rects[k] |= (right < viewCols ? right + 1 : right) << 8;
                        }
                    }
                } else {
                    rects[k] &= 16711935;
                    rects[k] |= left + 1 << 24;
                    rects[k] |= right + 1 << 8;
                }
            }
            int runStart = -1;
            covered[viewRows + 1] = 1;
            int probe = startTile;
            for (int i = 0; i <= viewRows + 1; i++) {
                if (covered[i] == 0 && getBlock(probe) <= lastTransparentBlock[worldIndex]) {
                    if (runStart < 0) runStart = i;
                } else if (runStart >= 0) {
                    int rect = (runStart << 16) + i - 1;
                    if (reused < freeCount) rects[freeSlots[reused++]] = rect;
                    else { rects[dirtyCount] = rect; dirtyCount++; }
                    runStart = -1;
                }
                if ((probe += mapCols) >= mapCols * mapRows) probe -= mapCols * mapRows;
            }
        } else if (dy > 0) {
            for (int k = 0; k < dirtyCount; k++) {
                int top = rects[k] >> 16 & 255;
                int bottom = rects[k] & 255;
                if (bottom == viewRows || top == 0) {
                    if (top == 0) {
                        if (top == bottom) { freeSlots[freeCount] = (byte) k; freeCount++; }
                        else if (bottom != viewRows) { rects[k] &= -16711936; rects[k] |= bottom - 1; }
                    }
                    if (bottom == viewRows) {
                        int allTransparent = 1;
                        int left = rects[k] >> 24;
                        int right = rects[k] >> 8 & 255;
                        int probe = startTile;
                        if ((probe += left) % mapCols < left) probe -= mapCols;
                        for (int s = left; s <= right; s++) {
                            if (getBlock(probe) > lastTransparentBlock[worldIndex]) allTransparent = 0;
                            probe++;
                            if (probe % mapCols == 0) probe -= mapCols;
                        }
                        if (allTransparent != 0) {
                            for (int s = left; s <= right; s++) covered[s] = 1;
                            if (top > 0) { rects[k] &= -16711681; rects[k] |= top - 1 << 16; }
                        } else {
                            rects[k] &= -16711936;
                            rects[k] |= (top > 0 ? top - 1 : top) << 16;
                            rects[k] |= bottom - 1;
                        }
                    }
                } else {
                    rects[k] &= -16711936;
                    rects[k] |= top - 1 << 16;
                    rects[k] |= bottom - 1;
                }
            }
            int runStart = -1;
            covered[viewCols + 1] = 1;
            int probe = startTile;
            for (int i = 0; i <= viewCols + 1; i++) {
                if (covered[i] == 0 && getBlock(probe) <= lastTransparentBlock[worldIndex]) {
                    if (runStart < 0) runStart = i;
                } else if (runStart >= 0) {
                    int rect = (runStart << 24) + (viewRows << 16) + (i - 1 << 8) + viewRows;
                    if (reused < freeCount) rects[freeSlots[reused++]] = rect;
                    else { rects[dirtyCount] = rect; dirtyCount++; }
                    runStart = -1;
                }
                if (++probe % mapCols == 0) probe -= mapCols;
            }
        } else {
            for (int k = 0; k < dirtyCount; k++) {
                int top = rects[k] >> 16 & 255;
                int bottom = rects[k] & 255;
                if (bottom == viewRows || top == 0) {
                    if (bottom == viewRows) {
                        if (top == bottom) { freeSlots[freeCount] = (byte) k; freeCount++; }
                        else if (top != 0) { rects[k] &= -16711681; rects[k] |= top + 1 << 16; }
                    }
                    if (top == 0) {
                        int allTransparent = 1;
                        int left = rects[k] >> 24;
                        int right = rects[k] >> 8 & 255;
                        int probe = startTile;
                        if ((probe += left) % mapCols < left) probe -= mapCols;
                        for (int s = left; s <= right; s++) {
                            if (getBlock(probe) > lastTransparentBlock[worldIndex]) allTransparent = 0;
                            probe++;
                            if (probe % mapCols == 0) probe -= mapCols;
                        }
                        if (allTransparent != 0) {
                            for (int s = left; s <= right; s++) covered[s] = 1;
                            if (bottom < viewRows) { rects[k] &= -256; rects[k] |= bottom + 1; }
                        } else {
                            rects[k] &= -16711936;
                            rects[k] |= top + 1 << 16;
                            rects[k] |= bottom < viewRows ? bottom + 1 : bottom;
                        }
                    }
                } else {
                    rects[k] &= -16711936;
                    rects[k] |= top + 1 << 16;
                    rects[k] |= bottom + 1;
                }
            }
            int runStart = -1;
            covered[viewCols + 1] = 1;
            int probe = startTile;
            for (int i = 0; i <= viewCols + 1; i++) {
                if (covered[i] == 0 && getBlock(probe) <= lastTransparentBlock[worldIndex]) {
                    if (runStart < 0) runStart = i;
                } else if (runStart >= 0) {
                    int rect = (runStart << 24) + (i - 1 << 8);
                    if (reused < freeCount) rects[freeSlots[reused++]] = rect;
                    else { rects[dirtyCount] = rect; dirtyCount++; }
                    runStart = -1;
                }
                if (++probe % mapCols == 0) probe -= mapCols;
            }
        }
        // Slots emptied but not reused are filled from the end of the list
        while (reused < freeCount) {
            freeCount--;
            if (freeSlots[freeCount] < dirtyCount - 1) rects[freeSlots[freeCount]] = rects[dirtyCount - 1];
            dirtyCount--;
        }
    }
    private static void enqueue(int type, int duration, int animCode, boolean canSkip, int stateAfter, int animColor, int param5, int param6) {
        if (queueLength < queueCapacity) {
            actionQueue[queueLength] = type;
            animCodes[queueLength] = animCode;
            slotTimers[queueLength] = duration;
            animColors[queueLength] = animColor;
            extraQueueA[queueLength] = -1;
            extraQueueB[queueLength] = -1;
            skippable[queueLength] = canSkip;
            queueLength++;
            if (queueLength == 1) advanceScreen(true);
        }
        nextState = 4;
        stateAfterQueue = stateAfter;
    }
    private static void advanceScreen(boolean init) {
        animTick = 0;
        repaintSafely();
        if (!init) {
            for (int k = 0; k < queueLength - 1; k++) {
                actionQueue[k] = actionQueue[k + 1];
                animCodes[k] = animCodes[k + 1];
                slotTimers[k] = slotTimers[k + 1];
                animColors[k] = animColors[k + 1];
                extraQueueA[k] = extraQueueA[k + 1];
                extraQueueB[k] = extraQueueB[k + 1];
                skippable[k] = skippable[k + 1];
            }
            queueLength--;
        }
        if (queueLength > 0) {
            int screen = actionQueue[0];
            if (screen != screenType) { introImage = null; System.gc(); }
            screenType = screen;
            switch (screen) {
                case -3:
                    screenType = -3;
                    break;
                case 0:
                    try { introImage = loadImage("/nos.png", -1); } catch (Exception ex) {}
                    scrollX = -240;
                    sceneLength = 120;
                    break;
                case 1:
                    loadIntroImages(5);
                    closeDataFile();
                    sceneImageX = screenWidth2 - introSceneImageA.getWidth() >> 1;
                    sceneImageY = screenHeight2 / 10 - screenHeight2;
                    sceneLength = 75;
                    break;
                case 2:
                    openDataFile("/intro.bin");
                    loadIntroImages(1);
                    sceneImageX = screenWidth2 - introSceneImageA.getWidth() >> 1;
                    sceneImageY = screenHeight2 - introSceneImageA.getHeight() >> 1;
                    sceneLength = 127;
                    break;
                case 11:
                    sceneLength = Math.min(screenWidth2 >> 3, screenHeight2 >> 3);
                    sweepStepX = ((screenWidth2 >> 1) + sceneLength - 1) / sceneLength;
                    sweepStepY = ((screenHeight2 >> 1) + sceneLength - 1) / sceneLength;
                    sceneLength = Math.max(screenWidth2 >> 3, screenHeight2 >> 3);
                    break;
            }
            if (introImage != null) {
                sceneImageWidth = introImage.getWidth();
                sceneImageHeight = introImage.getHeight();
                sceneImageX = screenWidth2 - sceneImageWidth >> 1;
                sceneImageY = screenHeight2 - sceneImageHeight >> 1;
            }
            loadProgress = slotTimers[0];
            animTick = 1;
        }
        if (queueLength == 0) {
            animTick = 0;
            queueLength = 0;
            nextState = stateAfterQueue;
            stateAfterQueue = -1;
            repaintSafely();
        }
    }
    private static void advanceProgress(int amount) {
        loadProgress += 10;
        repaintSafely();
    }
    private static void paintLoadingScreen(Graphics g) {
        drawScrollingBackground(g);
        g.setColor(9493224);
        g.fillRect(0, 0, 60, 62);
        int rightX = screenWidth2 - 116;
        g.fillRect(rightX, 0, 116, 42);
        int centerY = (screenHeight2 - 62 - 26 - 78 >> 1) + 62;
        g.fillRect(14, centerY, screenWidth2 - 28, 78);
        g.fillRect(0, screenHeight2 - 26, screenWidth2, 26);
        g.setColor(16777215);
        g.fillRect(3, 3, 54, 56);
        g.setColor(0);
        g.fillRect(3, screenHeight2 - 23, screenWidth2 - 6, 20);
        g.setColor(152675);
        g.fillRect(rightX + 3, 3, 110, 36);
        g.fillRect(17, centerY + 3, screenWidth2 - 34, 72);
        if (captionText == null) {
            captionText = getTextChars(147);
            captionLayout = wrapText(captionText, '\u0000', 110, 40, 1);
        }
        drawWrappedText(g, screenWidth2 - 58, 8, -1, 9, captionText, captionLayout, true, false);
        long now = System.currentTimeMillis();
        if ((now & 256L) != 0L) {
            g.drawImage(loadingFrameA, 8, 10, Graphics.TOP|Graphics.LEFT);
        } else {
            g.drawImage(loadingFrameB, 8, 10, Graphics.TOP|Graphics.LEFT);
        }
        // Pick a new random hint every three seconds
        if (now - hintChangeTime > 3000L) {
            loadingHint = null;
            hintChangeTime = now;
            int idx = random.nextInt() % hintFirstPartIds.length;
            if (idx < 0) idx += hintFirstPartIds.length;
            loadingHint = String.valueOf(getTextChars(hintFirstPartIds[idx])) + " ";
            idx = random.nextInt() % hintSecondPartIds.length;
            if (idx < 0) idx += hintSecondPartIds.length;
            loadingHint += String.valueOf(getTextChars(hintSecondPartIds[idx]));
            hintLayout = wrapText(loadingHint.toCharArray(), '\u0000', 120, 70, 1);
        }
        drawWrappedText(g, screenWidth2 >> 1, centerY + 15, -1, 9, loadingHint.toCharArray(), hintLayout, false, false);
        int footerX = screenWidth2 - hudLabelImage.getWidth();
        int footerY = screenHeight2 - hudLabelImage.getHeight() - 3;
        g.drawImage(hudLabelImage, footerX, footerY, Graphics.TOP|Graphics.LEFT);
        // Progress bar: middle tiles fill up to the current percentage in frame
        footerY = screenHeight2 - 4;
        footerX = (screenWidth2 - hudLabelImage.getWidth() - chargeFullImage.getWidth() - chargeEmptyImage.getWidth() - 3) * loadProgress / 100;
        int startX = chargeFullImage.getWidth() - chargeFlashImage.getWidth() + footerX % chargeFlashImage.getWidth();
        footerX = chargeFullImage.getWidth() + footerX;
        centerY = chargeFullImage.getHeight() + chargeFlashImage.getHeight() >> 1;
        while (startX < footerX) {
            g.drawImage(chargeFlashImage, startX, footerY - centerY, Graphics.TOP|Graphics.LEFT);
            startX += chargeFlashImage.getWidth();
        }
        g.drawImage(chargeFullImage, 3, footerY - chargeFullImage.getHeight(), Graphics.TOP|Graphics.LEFT);
        g.drawImage(chargeEmptyImage, footerX, footerY - chargeEmptyImage.getHeight(), Graphics.TOP|Graphics.LEFT);
    }
    private static void paintLogo(Graphics g) {
        try {
            int width = introImage.getWidth() + 20;
            int height = introImage.getHeight();
            int left = screenWidth2 - width >> 1;
            int top = screenHeight2 - height >> 1;
            drawScrollingBackground(g);
            int limit = scrollX;
            g.getFont().stringWidth(titleText);
            if (left < limit) {
                int bandW = limit - left < width ? limit - left : width;
                setClipClamped(g, left, top - 10, bandW, height + 50);
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth2, screenHeight2);
                g.drawImage(introImage, left + 10, top, Graphics.TOP|Graphics.LEFT);
            }
            for (int i = 0; i < 6; i++) {
                if (limit >= left && limit < left + width) {
                    int stripeW = 5 - i << 1;
                    setClipClamped(g, limit, top - 10, 2 + stripeW, height + 50);
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth2, screenHeight2);
                    g.drawImage(introImage, left + 10, top, Graphics.TOP|Graphics.LEFT);
                }
                limit += 16;
            }
            setClipClamped(g, 0, 0, screenWidth2, screenHeight2);
        } catch (Exception ex) {}
    }
    private static void paintScreen(Graphics g, int x, int y) {
        switch (screenType) {
            case -3:
                paintLoadingScreen(g);
                break;
            case -2:
                if (introImage != null) {
                    g.drawImage(introImage, x, y, Graphics.TOP|Graphics.LEFT);
                    return;
                }
                break;
        }
    }
    public static final void playMusic(boolean outsideLevel) {
        if (!musicOn) return;
        repaintSafely();
        int track = outsideLevel ? 3 : worldIndex;
        if (currentMusic == track) return;
        stopMusic();
        byte[] data = Startup.logoPhase ? loadResource("/logo/sound1.mid", -1) : loadResource(musicPaths[track], -1);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try {
            musicPlayer = Manager.createPlayer(stream, "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.setLoopCount(Startup.logoPhase ? 1 : -1);
            VolumeControl volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
            volumeControl.setLevel(volume);
            musicPlayer.start();
            volumeControl.setLevel(volume);
            currentMusic = track;
        } catch (Exception e) {
            currentMusic = -1;
        }
    }
    private static void stopMusic() {
        stopSound();
        if (musicPlayer != null) {
            try {
                Player p = musicPlayer;
                if (p.getState() == Player.STARTED) p.stop();
                if (p.getState() == Player.PREFETCHED) p.deallocate();
                p.close();
            } catch (Exception e) {}
            musicPlayer = null;
            System.gc(); System.gc(); System.gc(); System.gc();
        }
        currentMusic = -1;
    }
    private static void stopSound() {
        if (soundPlayer != null) {
            Player p = soundPlayer;
            try {
                if (p.getState() == Player.STARTED) p.stop();
                if (p.getState() == Player.PREFETCHED) p.deallocate();
            } catch (Exception e) {}
            try { p.close(); } catch (Exception e) {}
        }
        lastSoundIndex = -1;
        soundPlayer = null;
    }
    private static void playSound(int index) {
        if (!musicOn) return;
        if (lastSoundIndex >= 0) {
            if (System.currentTimeMillis() - soundStartTime < soundMinDurations[lastSoundIndex] && index <= lastSoundIndex) return;
            stopSound();
        }
        stopMusic();
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(soundData[index]);
            soundPlayer = Manager.createPlayer(stream, "audio/midi");
            soundPlayer.realize();
            if (soundPlayer.getState() == Player.REALIZED) soundPlayer.prefetch();
            VolumeControl volumeControl = (VolumeControl) soundPlayer.getControl("VolumeControl");
            volumeControl.setLevel(volume);
            soundPlayer.setLoopCount(1);
            soundPlayer.start();
            volumeControl.setLevel(volume);
        } catch (Exception e) {}
        lastSoundIndex = index;
        soundStartTime = System.currentTimeMillis();
    }

   /**
    * Returns the index of the first probe triplet (tested from the last) that falls strictly
    * inside the target's box, or -1. The cheap bounding test runs first so the per-point loop only
    * runs when the boxes can overlap.
    */
   private static int findHitIndex(int spriteIndex) {
      byte[] points = probePoints;
      short[] target = sprites[spriteIndex];
      short[] player = sprites[0];
      int height = target[9];
      short width = target[8];
      int top = target[2];
      short left = target[1];
      // These target types get a box reaching 8 pixels higher, with the bottom edge unchanged.
      if (target[0] == 8 && worldIndex == 0 || target[0] == 2 || target[0] == 1) {
         top -= 8;
         height += 8;
      }

      if (player[1] > left + width) {
         return -1;
      } else if (player[2] > top + height) {
         return -1;
      } else if (player[1] + 38 < left) {
         return -1;
      } else if (player[2] + 42 < top) {
         return -1;
      } else {
         for (int i = points.length - 1; i > 0; i -= 3) {
            int pointX = player[1] + points[i - 1];
            int pointY = player[2] - 19 + 2 + points[i];
            if (pointX > left && pointX < left + width && pointY > top && pointY < top + height) {
               // i is 3t + 2 for triplet t, so i / 3 gives t. For example, i = 32 gives 10.
               return i / 3;
            }
         }

         return -1;
      }
   }

   /**
    * Sets flags[t] to 1 or 0 for each probe triplet t, counting down from index 10. flags needs at
    * least 11 entries, and the indices line up with triplets only when probePoints holds exactly 11
    * of them.
    */
   private static void updateHitFlags(int spriteIndex, int[] flags) {
      byte[] points = probePoints;
      short[] target = sprites[spriteIndex];
      short[] player = sprites[currentSpriteIndex];
      int height = target[9];
      short width = target[8];
      int top = target[2];
      short left = target[1];
      if (target[0] == 8 && worldIndex == 0 || target[0] == 2 || target[0] == 1) {
         top -= 8;
         height += 8;
      }

      int flagIndex = 10;

      for (int i = points.length - 1; i > 0; i -= 3) {
         flags[flagIndex] = 0;
         int pointX = player[1] + points[i - 1];
         int pointY = player[2] + points[i];
         if (pointX > left && pointX < left + width && pointY > top && pointY < top + height) {
            flags[flagIndex] = 1;
         }

         --flagIndex;
      }
   }

   /**
    * Returns the collision kind of the first probe point that hits, or 0. The hit's kind is in the
    * low four bits and its 0x30 bits may be kept. As side effects it sets passingSpecialTile and contactType
    * and may write player[15] and player[16].
    */
   private static byte resolveMove(int x, int y) {
      byte result = 0;
      byte[] points = probePoints;
      int[][] deadly = deadlyTiles;
      passingSpecialTile = false;

      // points holds triplets of (direction flags, x offset, y offset)
      int i;
      for (i = points.length - 1; i > 0; i -= 3) {
         // On levels 0 and 1 the triplet starting at index 12 also probes for deadly tiles. A
         // match zeroes sprites[0][20], runs onPlayerHit with invulnerable forced false, puts
         // invulnerable back before returning, and skips all other probes.
         if (worldIndex <= 1 && i - 2 == 12) {
            // Tile coordinates are offset by one tile: with tileShift 4, pixel 40 gives 40 >> 4 =
            // 2, minus 1 = 1.
            int probeX = (x + points[i - 1] >> tileShift) - 1;
            int probeY = (y + points[i] >> tileShift) - 1;
            int probeTile = getBlock(probeY * mapCols + probeX);

            for (int k = 0; k < deadly[worldIndex].length; k++) {
               if (probeTile == deadly[worldIndex][k]) {
                  sprites[0][20] = 0;
                  boolean savedInvulnerable = invulnerable;
                  invulnerable = false;
                  onPlayerHit();
                  invulnerable = savedInvulnerable;
                  return 0;
               }
            }
         }

         byte pointFlags = points[i - 2];
         // A point is only tested when one of its flag bits matches the movement sign: bit 2 for
         // playerSpeedX > 0, bit 1 for < 0, bit 8 for playerSpeedY > 0, bit 4 for < 0. Points facing
         // away from the motion never collide.
         if (playerSpeedX > 0 && (pointFlags & 2) != 0
            || playerSpeedX < 0 && (pointFlags & 1) != 0
            || playerSpeedY > 0 && (pointFlags & 8) != 0
            || playerSpeedY < 0 && (pointFlags & 4) != 0) {
            int pointX = x + points[i - 1];
            int pointY = y + points[i];
            int tileX = (pointX >> tileShift) - 1;
            int tileY = (pointY >> tileShift) - 1;
            int tile;
            // Tiles inside the visible window come from the cache; anything outside is read
            // through getBlock.
            if (tileX - viewTileX >= 0
               && tileX - viewTileX <= viewCols
               && tileY - viewTileY >= 0
               && tileY - viewTileY <= viewRows) {
               // the visible area is kept in a wrapping tile cache
               int cacheColumn = tileX - viewTileX + cacheX;
               int cacheRow = tileY - viewTileY + cacheY;
               // The cache is circular: with viewCols 10 (11 columns), an offset of 7 from a
               // cacheX of 6 gives 13, which wraps to 13 - 11 = 2.
               if (cacheColumn > viewCols) {
                  cacheColumn -= viewCols + 1;
               }

               if (cacheRow > viewRows) {
                  cacheRow -= viewRows + 1;
               }

               tile = tileCache[cacheColumn][cacheRow];
            } else {
               tile = getBlock(tileY * mapCols + tileX);
            }

            byte hit;
            // On level 2, tiles 29 and 30 never collide. They may trigger onPlayerHit instead.
            if (worldIndex == 2 && (tile == 29 || tile == 30)) {
               if (sprites[0][22] == 0 && nextState != 13) {
                  onPlayerHit();
               }

               hit = 0;
            } else {
               // Position inside the 16-pixel tile, 0..15. It is compared against the two edge
               // values, which also range 0..15.
               int localX = pointX & 0xF;
               int localY = pointY & 0xF;
               int edgeA = (tileAttrs[tile] & 0xF0) >> 4;
               int edgeB = tileAttrs[tile] & 0xF;
               short[] player = sprites[currentSpriteIndex];
               // bits 8..13: collision shape in the low nibble, 0x30 marks tiles passable unless moving down
               byte attrs = (byte)((tileAttrs[tile] & 0x3F00) >> 8);
               byte special = (byte)(attrs & 0x30);
               // passingSpecialTile records that a 0x30 tile was met while not moving down. While moving
               // down, it still passes without hasKey or while ignoreSpecialTiles.
               if (special > 0 && playerSpeedY <= 0) {
                  passingSpecialTile = true;
                  hit = 0;
               } else if (special > 0 && (!hasKey || ignoreSpecialTiles)) {
                  hit = 0;
               } else {
                  byte kind = (byte)(attrs & 0xF);
                  // Shapes that hit on a slope also store two slope values in player[15] and
                  // player[16]. For example, case 2 with edgeB 8 and edgeA 4 stores -8 and 4.
                  switch (kind) {
                     case 0:
                        hit = kind;
                        break;
                     case 1:
                        // Only kinds 1 and 4 keep the 0x30 bits in the result, so later tests mask
                        // with 0xF.
                        hit = (byte)(kind | special);
                        break;
                     case 2:
                        if (edgeB > localX && edgeA > localY && edgeB * (edgeA - localY) > localX * edgeA) {
                           hit = 0;
                           break;
                        }

                        player[15] = (byte)(-edgeB);
                        player[16] = (byte)edgeA;
                        hit = kind;
                        break;
                     case 3:
                        hit = edgeB >= localX && edgeA >= localY && edgeB * (edgeA - localY) >= localX * edgeA ? kind : 0;
                        break;
                     case 4:
                        if (edgeB <= localY && edgeA <= localY || (edgeB - edgeA) * localX <= (localY - edgeA) * 15) {
                           player[15] = edgeA > edgeB ? (short)-16 : (short)16;
                           player[16] = (byte)Math.abs(edgeA - edgeB);
                           hit = (byte)(kind | special);
                           break;
                        }

                        hit = 0;
                        break;
                     case 5:
                        hit = edgeB < localY && edgeA < localY || (edgeB - edgeA) * localX < (localY - edgeA) * 15 ? 0 : kind;
                        break;
                     case 6:
                        if (edgeA <= localY && edgeB >= localX && (edgeA - 15) * localX >= (edgeA - localY) * edgeB) {
                           player[15] = (byte)edgeB;
                           player[16] = (byte)(15 - edgeA);
                           hit = kind;
                           break;
                        }

                        hit = 0;
                        break;
                     case 7:
                        hit = edgeA < localY && edgeB > localX && (edgeA - 15) * localX > (edgeA - localY) * edgeB ? 0 : kind;
                        break;
                     case 8:
                        if (edgeA >= localX && edgeB >= localX
                           || edgeA < edgeB && 15 * (localX - edgeB) <= (15 - localY) * (edgeA - edgeB)
                           || edgeA > edgeB && 15 * (localX - edgeB) >= (15 - localY) * (edgeA - edgeB)) {
                           if (edgeB > edgeA) {
                              player[15] = (byte)(edgeB - edgeA);
                              player[16] = 15;
                           }

                           hit = kind;
                           break;
                        }

                        hit = 0;
                        break;
                     case 9:
                        if (edgeA > localX && edgeB > localX
                           || edgeA < edgeB && 15 * (localX - edgeB) >= (15 - localY) * (edgeA - edgeB)
                           || edgeA > edgeB && 15 * (localX - edgeB) <= (15 - localY) * (edgeA - edgeB)) {
                           hit = 0;
                           break;
                        }

                        if (edgeA > edgeB) {
                           player[15] = (byte)(edgeB - edgeA);
                           player[16] = 15;
                        }

                        hit = kind;
                        break;
                     case 10:
                        if (edgeA < localX && edgeB > localY && edgeB * (15 - localX) < (edgeB - localY) * (15 - edgeA)) {
                           hit = 0;
                           break;
                        }

                        player[15] = (byte)(15 - edgeA);
                        player[16] = (byte)edgeB;
                        hit = kind;
                        break;
                     case 11:
                        hit = edgeA <= localX && edgeB >= localY && edgeB * (15 - localX) <= (edgeB - localY) * (15 - edgeA) ? kind : 0;
                        break;
                     case 12:
                        hit = edgeA < localX && edgeB < localY && (edgeB - 15) * (localX - edgeA) < (localY - 15) * (15 - edgeA) ? 0 : kind;
                        break;
                     case 13:
                        if (edgeA <= localX && edgeB <= localY && (edgeB - 15) * (localX - edgeA) <= (localY - 15) * (15 - edgeA)) {
                           player[15] = (byte)(edgeA - 15);
                           player[16] = (byte)edgeB;
                           hit = kind;
                           break;
                        }

                        hit = 0;
                        break;
                     default:
                        hit = kind;
                        break;
                  }
               }
            }

            result = hit;
            // Probes run last triplet first, and the first nonzero hit ends the scan. A later zero
            // can never overwrite a hit.
            if (hit != 0) {
               break;
            }
         }
      }

      // Only a full solid tile (kind 1) sets contactType. The sign of playerSpeedX picks 2 or 1,
      // and the vertical checks below may replace it with 8 or 4.
      if ((result & 0xF) == 1) {
         short[] player = sprites[currentSpriteIndex];
         int pointX = player[1] + points[i - 1];
         int pointY = player[2] + points[i];
         int offsetX = x + points[i - 1] & 0xF;
         int offsetY = y + points[i] & 0xF;
         int tileLeft = x + points[i - 1] - offsetX;
         int tileTop = y + points[i] - offsetY;
         int moveX = x + points[i - 1] - pointX;
         int moveY = y + points[i] - pointY;
         if (playerSpeedX < 0) {
            contactType = 2;
         } else {
            contactType = 1;
         }

         if (playerSpeedY < 0) {
            if (moveY != 0 && tileTop <= pointY) {
               // x where the movement crosses the tile's bottom edge
               int crossX = moveX * (tileTop + 16 - pointY) / moveY;
               if (crossX + pointX < tileLeft + 16 && crossX + pointX >= tileLeft) {
                  contactType = 8;
               }

               // A neighbour defaults to 1, so at either map edge the edge counts as solid. Solid,
               // non-0x30 tiles on both sides also count as an edge contact.
               int leftAttrs = 1;
               int rightAttrs = 1;
               int column = tileLeft >> tileShift;
               int row = tileTop >> tileShift;
               if (column > 0) {
                  leftAttrs = (tileAttrs[getBlock(row * mapCols + (column - 1))] & 0x3F00) >> 8;
               }

               if ((leftAttrs & 0x30) != 0) {
                  leftAttrs = 0;
               }

               if (column < mapCols - 1) {
                  rightAttrs = (tileAttrs[getBlock(row * mapCols + (column + 1))] & 0x3F00) >> 8;
               }

               if ((rightAttrs & 0x30) != 0) {
                  rightAttrs = 0;
               }

               if (leftAttrs != 0 && rightAttrs != 0) {
                  contactType = 8;
               }
            }
         } else if (moveY != 0 && tileTop >= pointY) {
            // x where the movement crosses the tile's top edge
            int crossX = moveX * (tileTop - pointY) / moveY;
            if (crossX + pointX < tileLeft + 16 && crossX + pointX >= tileLeft) {
               contactType = 4;
            }

            int leftAttrs = 1;
            int rightAttrs = 1;
            int column = tileLeft >> tileShift;
            int row = tileTop >> tileShift;
            if (column > 0) {
               leftAttrs = (tileAttrs[getBlock(row * mapCols + (column - 1))] & 0x3F00) >> 8;
            }

            // When moving down, 0x30 neighbours count as solid once hasKey is set. When moving up
            // they never do.
            if ((leftAttrs & 0x30) != 0 && !hasKey) {
               leftAttrs = 0;
            }

            if (column < mapCols - 1) {
               rightAttrs = (tileAttrs[getBlock(row * mapCols + (column + 1))] & 0x3F00) >> 8;
            }

            if ((rightAttrs & 0x30) != 0 && !hasKey) {
               rightAttrs = 0;
            }

            if (leftAttrs != 0 && rightAttrs != 0) {
               contactType = 4;
            }
         }
      }

      return result;
   }

   /**
    * With clear set, keeps the low byte (edge values) and drops the attribute bits. Otherwise it
    * ORs attribute bytes into the high byte, so existing bits survive unless cleared first.
    */
   private static void setTileAttrs(boolean clear, int loopTileSet) {
      int i;
      if (loopTileSet == 0) {
         for (i = 0; i < loopTilesA[worldIndex].length; i++) {
            if (clear) {
               tileAttrs[loopTilesA[worldIndex][i]] = (short)(tileAttrs[loopTilesA[worldIndex][i]] & 255);
            } else {
               tileAttrs[loopTilesA[worldIndex][i]] = (short)(
                  tileAttrs[loopTilesA[worldIndex][i]] | (short)(loopTileKinds[i] << 8)
               );
            }
         }
      } else {
         for (i = 0; i < loopTilesB[worldIndex].length; i++) {
            if (clear) {
               tileAttrs[loopTilesB[worldIndex][i]] = (short)(tileAttrs[loopTilesB[worldIndex][i]] & 255);
            } else {
               // loopTilesB's bytes follow loopTilesA's in loopTileKinds. If loopTilesA has 5 entries,
               // loopTilesB entry 0 uses loopTileKinds[5].
               tileAttrs[loopTilesB[worldIndex][i]] = (short)(
                  tileAttrs[loopTilesB[worldIndex][i]] | (short)(loopTileKinds[loopTilesA[worldIndex].length + i] << 8)
               );
            }
         }
      }
   }

   /**
    * Stream layout: glyph count, case flag, fontSpacings, fontMetrics, then per glyph its char(s),
    * a packed rect int and a packed metrics int. Any read failure leaves the font partly filled.
    */
   private static void loadFont(int fontIndex, Image image, InputStream stream, boolean unused) {
      fontImages[fontIndex] = image;
      DataInputStream input = new DataInputStream(stream);

      try {
         short glyphCount = input.readShort();
         fontOwnUpperCase[fontIndex] = input.readBoolean();
         fontSpacings[fontIndex] = input.readShort();
         fontMetrics[fontIndex] = input.readShort();
         int[] widths = glyphWidths[fontIndex] = new int[glyphCount];
         // fonts without their own upper case store each glyph under both cases
         int caseShift = fontOwnUpperCase[fontIndex] ? 0 : 1;
         char[] chars = new char[glyphCount << caseShift];
         int[] rects = glyphRects[fontIndex] = new int[glyphCount];

         for (int i = 0; i < glyphCount; i++) {
            chars[i << caseShift] = input.readChar();
            if (caseShift > 0) {
               // Only chars below 128 get a computed upper case. Others read their second form
               // from the stream.
               if (chars[i << caseShift] < 128) {
                  chars[(i << caseShift) + 1] = Character.toUpperCase(chars[i << caseShift]);
               } else {
                  chars[(i << caseShift) + 1] = input.readChar();
               }
            }

            rects[i] = input.readInt();
            widths[i] = input.readInt();
         }

         glyphChars[fontIndex] = String.valueOf(chars);
         input.close();
      } catch (Exception e) {
      }
   }

   /**
    * Sums advance plus spacing and then drops the last spacing. Advances 5 and 6 with spacing 1
    * give 6 + 7 - 1 = 12; an empty range gives -spacing.
    */
   private static int measureText(int fontIndex, char[] text, int offset, int length) {
      if (fontIndex == 1) {
         return font.charsWidth(text, offset, length) + 2;
      } else {
         int width = 0;
         String chars = glyphChars[fontIndex];
         int[] widths = glyphWidths[fontIndex];
         int spaceWidth = fontSpacings[fontIndex] >>> 8;
         int spacing = fontSpacings[fontIndex] & 255;
         int caseShift = fontOwnUpperCase[fontIndex] ? 0 : 1;

         for (int i = offset + length - 1; i >= offset; i--) {
            char ch = text[i];
            int glyph;
            // With doubled case entries, indices 2g and 2g+1 both map to glyph g. An arithmetic
            // shift of -1 stays -1, so a missing char is still rejected.
            if ((glyph = chars.indexOf(ch) >> caseShift) >= 0) {
               width += (widths[glyph] >>> 8 & 255) + spacing;
            } else if (ch == ' ') {
               width += spaceWidth + spacing;
            }
         }

         return width - spacing;
      }
   }

   private static int getLineHeight(int fontIndex) {
      // For example, fontMetrics 0x0E03 gives 14 - 3 + 2 = 13.
      return fontIndex == 1 ? fontHeight + 2 : (fontMetrics[fontIndex] >>> 8) - (fontMetrics[fontIndex] & 255) + 2;
   }

   private static void drawText(Graphics g, int fontIndex, char[] text, int offset, int length, int x, int y) {
      if (fontIndex == 1) {
         // 16776960 is 0xFFFF00.
         g.setColor(16776960);
         g.setFont(font);
         g.drawString(new String(text, offset, length), x, y, Graphics.TOP|Graphics.LEFT);
      } else {
         String chars = glyphChars[fontIndex];
         int[] rects = glyphRects[fontIndex];
         int[] widths = glyphWidths[fontIndex];
         int spaceWidth = fontSpacings[fontIndex] >>> 8;
         int spacing = fontSpacings[fontIndex] & 255;
         Image image = fontImages[fontIndex];
         int caseShift = fontOwnUpperCase[fontIndex] ? 0 : 1;
         int end = offset + length;
         int[] savedClip = new int[8];
         savedClip[0] = g.getClipX();
         savedClip[1] = g.getClipY();
         savedClip[2] = g.getClipWidth();
         savedClip[3] = g.getClipHeight();
         savedClip[4] = clipX;
         savedClip[5] = clipY;
         savedClip[6] = clipWidth;
         savedClip[7] = clipHeight;

         for (int i = offset; i < end; i++) {
            char ch = text[i];
            int glyph;
            if ((glyph = chars.indexOf(ch) >> caseShift) >= 0) {
               // rect: source x, source y, width, height; widths entry: draw offset x, offset y, advance
               int rect = rects[glyph];
               int metrics = widths[glyph];
               int offsetX = metrics >>> 24;
               int offsetY = metrics >>> 16 & 255;
               // The whole glyph image is shifted so the glyph's source rectangle lands at x +
               // offsetX, y + offsetY. The clip set just before limits the drawing to that
               // rectangle.
               int imageX = x - (rect >>> 24) + offsetX;
               int imageY = y - (rect >>> 16 & 255) + offsetY;
               intersectClip(g, x + offsetX, y + offsetY, rect >>> 8 & 255, rect & 255);
               int advance = metrics >>> 8 & 255;
               g.drawImage(image, imageX, imageY, 0);
               x += advance + spacing;
            } else if (ch == ' ') {
               x += spaceWidth + spacing;
            }
         }

         // Restores the caller's clip after per-glyph clipping.
         setClipRect(g, savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
         setClipClamped(g, savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
      }
   }

   private static int[] wrapText(char[] text, char unusedChar, int maxWidth, int maxHeight, int unused) {
      int length = text.length;
      int lineCount = 0;
      int widest = 0;
      int[] lines = new int[120];
      int fontIndex = 1;
      int charWidth;
      if (1 == 1) {
         charWidth = font.charWidth('i') + 2;
      } else {
         int sampleWidth = 0;
         String chars = glyphChars[fontIndex];
         int[] widths = glyphWidths[fontIndex];
         int spacing = fontSpacings[fontIndex] & 255;
         int caseShift = fontOwnUpperCase[fontIndex] ? 0 : 1;
         int glyph;
         if ((glyph = chars.indexOf(105) >> caseShift) >= 0) {
            sampleWidth = 0 + ((widths[glyph] >>> 8 & 255) + spacing);
         }

         charWidth = sampleWidth;
      }

      // The width of 'i' gives an upper bound on characters per line, so each line scans at most
      // maxChars characters. At least 1 is always allowed.
      int maxChars = Math.max(maxWidth / charWidth, 1);
      int start = 0;
      int textLength = text.length;

      for (; length >= 0 && lineCount < 120; lineCount++) {
         int skip = 0;
         length = Math.min(maxChars, textLength - start);
         boolean wrapped = false;
         if (length <= 0) {
            break;
         }

         for (int i = 0; i < length; i++) {
            char ch;
            // '|' is turned into a space in the caller's array itself.
            if ((ch = text[start + i]) == '|') {
               text[start + i] = ' ';
               ch = ' ';
            }

            // '\\', '~' and '_' end the line and are skipped. layoutLines later treats '~' and '_'
            // as page ends.
            if (ch == '\\') {
               length = i;
               skip = 1;
               break;
            }

            if (ch == '~') {
               length = i;
               skip = 1;
               break;
            }

            if (ch == '_') {
               length = i;
               skip = 1;
               break;
            }

            // The character that overflows is not skipped, so it starts the next line.
            if (measureText(1, text, start, i + 1) > maxWidth) {
               wrapped = true;
               length = i;
               skip = 0;
               break;
            }
         }

         int lineWidth;
         if ((lineWidth = measureText(1, text, start, length)) > widest) {
            widest = lineWidth;
         }

         // start in the high half, length in the low bits, bit 15 set when the line was wrapped
         lines[lineCount] = (start << 16) + length + (wrapped ? 32768 : 0);
         start += length + skip;
      }

      // Header is 14 ints and line entries start at index 14. Index 9 starts at -1 so the first
      // layoutLines makes it 0.
      int[] layout = new int[lineCount + 14];
      int rowHeight = getLineHeight(1);
      int visibleLines = maxHeight / rowHeight;
      layout[0] = lineCount;
      layout[1] = visibleLines;
      layout[3] = -1;
      layout[4] = 0;
      layout[5] = widest;
      layout[6] = lineCount * rowHeight;
      layout[10] = visibleLines * rowHeight / Math.max(lineCount, 1);
      layout[11] = visibleLines * rowHeight % Math.max(lineCount, 1);
      layout[9] = -1;
      layout[8] = 0;
      layout[12] = 1;
      System.arraycopy(lines, 0, layout, 14, lineCount);
      layoutLines(text, layout);
      return layout;
   }

   /**
    * Lays out one page starting at line layout[4], stopping early at a '~' or '_' terminator.
    * Returns false once layout[4] reaches the line count.
    */
   private static boolean layoutLines(char[] text, int[] layout) {
      if (layout[4] < layout[0]) {
         int firstLine = layout[3] = layout[4];
         int pageLines = layout[1] > layout[0] - firstLine ? layout[0] - firstLine : layout[1];
         int shownLines = 0;
         int wordCount = 0;
         layout[13] = pageBaseTime;
         int widest = 0;

         while (shownLines < pageLines) {
            int entry = firstLine + 14 + shownLines;
            int start = layout[entry] >>> 16;
            int length = layout[entry] & 0x7FFF;
            int lastSpace = start;
            int lineWidth;
            if ((lineWidth = measureText(layout[12], text, start, length)) > widest) {
               widest = lineWidth;
            }

            // words longer than three characters are counted
            for (int i = start; i < start + length; i++) {
               if (text[i] == ' ') {
                  if (i - lastSpace > 3) {
                     wordCount++;
                  }

                  lastSpace = i;
               }
            }

            if (start + length - lastSpace > 3) {
               wordCount++;
            }

            shownLines++;
            // The last line has no terminator, and this avoids reading past the array.
            if (text.length <= start + length) {
               continue;
            }

            char terminator;
            if ((terminator = text[start + length]) == '_') {
               // '_' discards words counted so far on this page.
               wordCount = 0;
            }

            if (terminator == '~' || terminator == '_') {
               break;
            }
         }

         layout[2] = shownLines;
         // For example, pageBaseTime 100, 4 counted words and wordTime 10 give 140.
         layout[13] += wordCount * wordTime;
         layout[7] = shownLines * getLineHeight(layout[12]);
         layout[5] = widest;
         layout[9]++;
         return true;
      } else {
         return false;
      }
   }

  /**
   * Line entries start at layout[14], each packed as start << 16 | length, with bit 15 masked off.
   * layout[12] is the font, and layout[5] and layout[7] are the block width and height.
   */
  private static void drawWrappedText(Graphics g, int x, int y, int maxWidth, int align, char[] text, int[] layout, boolean bgDark, boolean hiLight) {
    int rowHeight = getLineHeight(layout[12]);
    int entry = 14 + layout[3];
    int blockWidth = layout[5];
    // Bits 0xC anchor the block horizontally (4 right edge, 8 centre) and bits 0x30 vertically (16
    // bottom, 32 centre). Bits 0x3 align each line inside the block (1 centre, 2 right).
    switch (align & 0xC) {
    case 4:
      x -= layout[5]; break;
    case 8:
      x -= (layout[5] >> 1);
    }

    switch (align & 0x30) {
    case 16:
      y -= layout[7]; break;
    case 32:
      y -= (layout[7] >> 1);
    }

    int yEnd = y + layout[7];
    while (entry < layout.length && y + rowHeight <= yEnd) {
      int offsetX = 0;
      int start = layout[entry] >>> 16;
      int length = layout[entry] & 0xFFFF;
      if (length >>> 15 == 1) length &= 32767;

      int lineWidth = measureText(layout[12], text, start, length);
      switch (align & 0x3) {
      case 1:
        offsetX = blockWidth - lineWidth >> 1; break;
      case 2:
        offsetX = blockWidth - lineWidth;
      }

      // A line wider than the block is drawn from the block's left edge.
      if (offsetX < 0) offsetX = 0;
      drawText(g, layout[12], text, start, length, x + offsetX, y);
      y += rowHeight;
      entry++;
      // layout[4] records the next undrawn line, counted from layout[14]. A '~' or '_' after a
      // line ends the page.
      layout[4] = entry - 14;
      char ch;
      if (text.length > start + length && ((ch = text[(start + length)]) == '~' || ch == '_')) {
        break;
      }
    }
  }

  /**
   * Modal loop on screen 9. It returns 0 for dialogCommand 0, dialogCommand - 100 for values of 100 and over
   * (102 gives 2), and otherwise -1. Other commands are dropped, and promptBlocked is restored on exit.
   */
  private static int runDialog(char[] msg, int[] labelIds, int durationMs)
  {
    boolean savedPromptBlocked = promptBlocked;
    promptBlocked = false;
    int result = -1;
    try {
      int prev = nextState != -1 ? nextState : state;
      dialogOverWorld = (prev == 1);
      dialogLabelIds = labelIds;
      captionText = msg;
      captionLayout = wrapText(msg, '\0', screenWidth2 - 10, screenHeight2 - 10, 1);

      nextState = 9;
      state = 9;

      dialogType = 2;
      dialogCommand = -1;
      repaintSafely();

      for (startTime = System.currentTimeMillis(); state == 9; repaintSafely()) {
        try { Thread.sleep(1L); } catch (Exception ignored) {
        }
        Thread.yield();

        long now = System.currentTimeMillis();
        // startTime is reset on every pass, so elapsed is the gap since the last pass. A gap over
        // 8 s brings up the continue prompt.
        elapsed = (int)(now - startTime);
        startTime = now;

        if (elapsed > 8000) promptPending = true;

        if (promptPending) {
          showContinuePrompt();
          startTime = System.currentTimeMillis();
          dialogCommand = -1;
          captionText = msg;
          // The prompt may replace the caption, so the text is wrapped again and any command given
          // meanwhile is dropped.
          captionLayout = wrapText(msg, '\0', screenWidth2 - 10, screenHeight2 - 10, 1);
        }

        if (dialogCommand != -1) {
          if (dialogCommand >= 100 || dialogCommand == 0) {
            result = dialogCommand == 0 ? 0 : dialogCommand - 100;
            repaintSafely();
            nextState = prev;
            state = prev;
          }

          dialogCommand = -1;
        }
      }
    }
    catch (Exception ignored) {
    }
    startTime = System.currentTimeMillis();
    promptBlocked = savedPromptBlocked;
    return result;
  }

  private static int showMessage(char[] msg, int textY, int maxWidth, int maxHeight, boolean centered, boolean autoClose, boolean withSpeaker, int speaker)
  {
    int result = 0;
    try {
      int prev = nextState != -1 ? nextState : state;
      dialogOverWorld = (prev == 1) || (prev == 14);
      showSpeaker = withSpeaker;
      speakerIndex = speaker;
      loading = true;

      nextState = 16;
      state = 16;
      captionText = null;
      captionLayout = null;
      repaintSafely();

      if (withSpeaker) {
        captionText = msg;
        captionLayout = wrapText(msg, '\0', 208, 50, 1);
        // Marking every line as shown makes the first accepted key or timeout close a speaker
        // message, except in menu states 7 and 8.
        captionLayout[4] = captionLayout[0];
        // The shift applies after the subtraction. A 100-pixel caption gives 16 + 54 = 70.
        captionX = (16 + (208 - captionLayout[5] >> 1));
        captionY = 47;
        switch (speaker) {
        case 0:
          if (worldIndex == 2) faceSheetImage = animImages[29];
          else
            faceSheetImage = loadImage("/l3.bin", 8); break;
        case 1:
          faceSheetImage = animImages[0]; break;
        case 2:
          faceSheetImage = animImages[28]; break;
        case 3:
          faceSheetImage = animImages[24];
        }
      }
      else
      {
        captionText = msg;
        captionLayout = wrapText(msg, '\0', maxWidth, maxHeight, 1);
        captionX = ((screenWidth2 - captionLayout[5] >> 1));
        captionY = textY;
      }

      // layout[13] is the page's display time in ms.
      int timer = captionLayout[13];
      if (drawingText) timer = 500;
      dialogCommand = -1;

      painted = false;
      loading = false;
      repaintSafely();
      long last = System.currentTimeMillis();

      while (state == 16) {
        try { Thread.sleep(1L); } catch (Exception ignored) {
        }
        Thread.yield();

        if (promptShowing) repaintSafely();

        if (timer >= 0) {
          timer = (int)(timer - (System.currentTimeMillis() - last));
          last = System.currentTimeMillis();
        }

        if ((promptPending) && (!promptShowing)) {
          // The prompt may replace the caption state, so it is saved, restored and repositioned.
          int[] savedLayout = captionLayout;
          char[] savedText = captionText;
          Image savedFaceSheet = faceSheetImage;
          showContinuePrompt();
          startTime = System.currentTimeMillis();
          captionLayout = savedLayout;
          captionText = savedText;
          faceSheetImage = savedFaceSheet;
          dialogOverWorld = ((prev == 1) || (prev == 14));
          showSpeaker = withSpeaker;
          speakerIndex = speaker;

          last = System.currentTimeMillis();
          startTime = System.currentTimeMillis();
          if (withSpeaker) {
            captionX = (16 + (208 - captionLayout[5] >> 1));
            captionY = 47;
          } else {
            captionX = ((screenWidth2 - captionLayout[5] >> 1));
            captionY = textY;
          }
          repaintSafely();
        }

        System.out.println(dialogCommand);
        // A key counts only after the page has shown for more than 350 ms. Until then dialogCommand is
        // cleared on every pass, so earlier keys are lost.
        if (((autoClose) && (timer <= 0)) || ((dialogCommand != -1) && (captionLayout[13] - timer > 350)))
        {
          // Menu states 7 and 8 page manually: 101 closes with -10240, 2 goes forward and 1 goes
          // back.
          if ((menuTargetState == 7) || (menuTargetState == 8))
          {
            if (dialogCommand == 101) {
              nextState = prev;
              state = prev;
              captionText = null;
              captionLayout = null;
              result = -10240;
              dialogCommand = -1;
              break;
            }if (dialogCommand == 2) {
              dialogCommand = -1;
              if (layoutLines(captionText, captionLayout)) {
                timer = captionLayout[13];
                if (withSpeaker) {
                  captionX = (16 + (208 - captionLayout[5] >> 1));
                  captionY = 47;
                } else {
                  captionX = ((screenWidth2 - captionLayout[5] >> 1));
                  captionY = textY;
                }
                repaintSafely();
              }
            }
            else if (dialogCommand == 1) {
              dialogCommand = -1;

              char[] text = captionText;
              int[] layout = captionLayout;

              // step back to the previous page of lines
              boolean steppedBack = false;
              if (layout[3] > 0) {
                // Walks back from the line before the current page, taking at most layout[1] lines
                // and never going past the first line.
                int previousLine = layout[3] - 1;
                int pageLines = layout[1];
                if (pageLines > previousLine + 1) pageLines = previousLine + 1;
                steppedBack = true;
                int lines = 0;
                int wordCount = 0;
                layout[13] = pageBaseTime;
                int widest = 0;
                char pageEnd = 0;
                while (lines < pageLines) {
                  int entry = previousLine + 14 - lines;
                  int start = layout[entry] >>> 16;
                  int length = layout[entry] & 0x7FFF;
                  // The page's last line, walked first, may end in '~' or '_'. An earlier line
                  // that ends in one closes the page before, so the walk stops there.
                  char lineEnd = text.length > start + length ? text[start + length] : 0;
                  if (lines == 0) {
                    pageEnd = lineEnd;
                  } else if ((lineEnd == '~') || (lineEnd == '_')) {
                    break;
                  }

                  int lastSpace = start;
                  int lineWidth = measureText(layout[12], text, start, length);
                  if (lineWidth > widest) widest = lineWidth;
                  for (int i = start; i < start + length; i++) {
                    if (text[i] == ' ') {
                      // Each space-separated run longer than 3 characters adds wordTime to the
                      // display time.
                      if (i - lastSpace > 3) wordCount++;
                      lastSpace = i;
                    }
                  }

                  if (start + length - lastSpace > 3) {
                    wordCount++;
                  }

                  lines++;
                }
                // As in layoutLines, a page that ends in '_' adds no time for its words.
                if (pageEnd == '_') {
                  wordCount = 0;
                }

                layout[2] = lines;
                layout[13] += wordCount * wordTime;
                layout[7] = (lines * getLineHeight(layout[12]));
                layout[5] = widest;
                layout[9] -= 1;
                layout[3] -= lines;
              }

              if (steppedBack) {
                timer = captionLayout[13];
                if (withSpeaker) {
                  captionX = (16 + (208 - captionLayout[5] >> 1));
                  captionY = 47;
                } else {
                  captionX = ((screenWidth2 - captionLayout[5] >> 1));
                  captionY = textY;
                }
                repaintSafely();
              }
            }
            else dialogCommand = -1;
          }
          else if ((captionLayout[4] == captionLayout[0]) || (promptShowing))
          {
            nextState = prev;
            state = prev;
            captionText = null;
            captionLayout = null;
            dialogCommand = -1;

            // If prev was 16, the loop condition would still hold, so the loop is left explicitly.
            if (state == 16) {
              break;
            }
          } else {
            layoutLines(captionText, captionLayout);
            timer = captionLayout[13];
            if (withSpeaker) {
              captionX = (16 + (208 - captionLayout[5] >> 1));
              captionY = 47;
            } else {
              captionX = ((screenWidth2 - captionLayout[5] >> 1));
              captionY = textY;
            }
            repaintSafely();
          }
        }
        if (captionLayout == null || captionLayout[13] - timer <= 350) dialogCommand = -1;
        repaintSafely();
      }

    }
    catch (Exception ignored)
    {
    }
    faceSheetImage = null;
    startTime = System.currentTimeMillis();

    return result;
  }

  // Builds a palette PNG in memory: the first frame holds the unpacked image centred in a
  // square, the five frames beside it hold the same image rotated in steps of 15 degrees.
  private static Image createRotatedImage(byte[] palette, int x, int paletteSize, int w, int h, byte[] pixels, int pixelOffset, int startX, int startY) {
    int diagSq;
    int side;
    // side is the floor of the image diagonal, so the square roughly holds the image at any
    // rotation. For 3x4: diagSq 25, the first guess is 8, and Newton steps give 5, then 5.
    if ((diagSq = w * w + h * h) > 1) {
      // integer square root of the squared diagonal
      int shift = 1;
      int t;
      if ((t = diagSq - 1) > 65535) { shift += 8; t >>= 16; }
      if (t > 255) { shift += 4; t >>= 8; }
      if (t > 15) { shift += 2; t >>= 4; }
      if (t > 3) { shift++; }
      int guess;
      int next = (guess = 1 << shift) + (diagSq >> shift) >> 1;
      for (; next < guess; guess = next, next = next + diagSq / guess >> 1) {}
      side = guess;
    } else {
      side = 1;
    }
    int rowBytes = side * 6;
    // Each row starts with one filter-type byte, written as 0 (none).
    int stride = rowBytes + 1;
    int dataLen = stride * side;

    int pad = 0;
    storedBlockSize = 65535;
    if (dataLen > 65535) {
      // A stored deflate block holds at most 65535 bytes, rounded down to whole rows. For example,
      // side 110 gives stride 661 and dataLen 72710, so blocks are 65439 bytes and one extra
      // header gives pad 5.
      storedBlockSize = 65535 / stride * stride;
      for (int rem = dataLen - storedBlockSize; rem > 0; rem -= storedBlockSize) {
        pad += 5;
      }
    }

    // Fixed PNG overhead is 80 bytes: 8 signature, 25 IHDR, 12 PLTE framing, 12 IDAT framing, 2
    // zlib header, 5 first block header, 4 Adler-32 and 12 IEND. Each extra stored block adds 5
    // bytes (pad), and tRNS adds 12 plus one alpha byte for each entry up to the transparent one.
    int totalLen = paletteSize + 37 + 8 + 4 + 11 + dataLen + pad + 8 + 4 + 8;

    int transparent = -1;
    // Palette bytes start at offset 1. The first entry with RGB 255,0,255 becomes the transparent
    // index; for example, entryOffset 4 gives index 1.
    for (int entryOffset = 1; entryOffset < 1 + paletteSize; entryOffset += 3) {
      if (((palette[entryOffset] & 0xFF) == 255) && (palette[(entryOffset + 1)] == 0) && ((palette[(entryOffset + 2)] & 0xFF) == 255))
      {
        transparent = entryOffset / 3;
        break;
      }
    }
    if (transparent >= 0) {
      totalLen += 13 + transparent;
    }
    byte[] rawImage = new byte[totalLen];
    pngPosition = 0;

    pngPosition = writeInt(rawImage, pngPosition, -1991225785);
    pngPosition = writeInt(rawImage, pngPosition, 218765834);

    // chunkStart points past the length word, because the PNG CRC covers the chunk type and data
    // but not the length.
    chunkStart = pngPosition = writeInt(rawImage, pngPosition, 13);
    pngPosition = writeInt(rawImage, pngPosition, 1229472850);
    // The width is six squares: frame 0 plus five rotations.
    pngPosition = writeInt(rawImage, pngPosition, rowBytes);
    pngPosition = writeInt(rawImage, pngPosition, side);
    // Bit depth 8, colour type 3 (palette), compression 0 and filter 0. The byte below sets
    // interlace to 0.
    pngPosition = writeInt(rawImage, pngPosition, 134414336);

    rawImage[(pngPosition++)] = 0;
    int crc = crc32(rawImage, chunkStart, pngPosition - chunkStart);
    pngPosition = writeInt(rawImage, pngPosition, crc);

    chunkStart = pngPosition = writeInt(rawImage, pngPosition, paletteSize);
    pngPosition = writeInt(rawImage, pngPosition, 1347179589);
    System.arraycopy(palette, 1, rawImage, pngPosition, paletteSize);
    pngPosition += paletteSize;
    crc = crc32(rawImage, chunkStart, pngPosition - chunkStart);
    pngPosition = writeInt(rawImage, pngPosition, crc);

    if (transparent >= 0) {
      // Entries before the transparent one stay opaque (alpha 255); it gets alpha 0.
      chunkStart = pngPosition = writeInt(rawImage, pngPosition, transparent + 1);
      pngPosition = writeInt(rawImage, pngPosition, 1951551059);
      for (int entry = 0; entry < transparent; entry++) {
        rawImage[(pngPosition++)] = -1;
      }
      rawImage[(pngPosition++)] = 0;
      crc = crc32(rawImage, chunkStart, pngPosition - chunkStart);
      pngPosition = writeInt(rawImage, pngPosition, crc);
    }

    chunkStart = pngPosition = writeInt(rawImage, pngPosition, dataLen + 11 + pad);
    pngPosition = writeInt(rawImage, pngPosition, 1229209940);
    rawImage[(pngPosition++)] = 120;
    rawImage[(pngPosition++)] = 1;

    // stored (uncompressed) deflate block headers
    int bytesLeft = dataLen;
    // Each stored block header is a final flag, then LEN and its complement NLEN, both
    // little-endian. The cursor then jumps over the block body.
    int blockPos = pngPosition;
    while (bytesLeft > 0) {
      int blockLength = Math.min(bytesLeft, storedBlockSize);
      rawImage[(blockPos++)] = (byte)(bytesLeft <= storedBlockSize ? 1 : 0);
      rawImage[(blockPos++)] = (byte)blockLength;
      rawImage[(blockPos++)] = (byte)(blockLength >>> 8);
      rawImage[(blockPos++)] = (byte)~(blockLength & 0xFF);
      rawImage[(blockPos++)] = (byte)~(blockLength >>> 8 & 0xFF);
      bytesLeft -= blockLength;
      blockPos += blockLength;
    }
    // Skips the first block header so pixel rows start at dataStart. Row j of a later block
    // stands 5 bytes further on for each block header before it (j * stride / storedBlockSize).
    pngPosition += 5;
    int dataStart = pngPosition;

    int center = side >> 1;
    int imgCenterX = w >> 1;
    int imgCenterY = h >> 1;
    bitByte = pixelOffset;
    bitIndex = 7;
    int bitsPerPixel = 1;
    int offX = side - w >> 1;
    int offY = side - h >> 1;
    int colorCount = paletteSize / 3;
    // This is the smallest bit count that covers the palette, at least 1. For example, 5 colours
    // need 3 bits.
    for (; 1 << bitsPerPixel < colorCount; bitsPerPixel++) {}

    for (int j = 0; j < side; j++) {
      int pos = j * stride + j * stride / storedBlockSize * 5 + dataStart;
      rawImage[(pos++)] = 0;
      // Each source row starts on a fresh byte, and leftover bits of the previous row are skipped.
      // Pixels are packed most significant bit first.
      if (bitIndex != 7) {
        bitIndex = 7;
        bitByte++;
      }
      for (int i = 0; i < side; i++) {
        if ((i >= offX) && (i < w + offX) && (j >= offY) && (j < h + offY))
        {
          int colorIndex = 0;
          for (int bit = bitsPerPixel - 1; bit >= 0; bit--) {
            colorIndex += (pixels[bitByte] >> bitIndex & 0x1) << bit;
            if (--bitIndex == -1) {
              bitIndex = 7;
              bitByte++;
            }
          }

          rawImage[pos] = (byte)colorIndex;
        }
        else {
          rawImage[pos] = 0;
        }
        pos++;
      }
    }

    int step = 15;
    for (int frame = 1; frame < 6; frame++) {
      // sinFixed(360 - step) is sin(-step) and sinFixed(450 - step) is cos(step). Frame f is
      // turned by 15*f degrees, up to 75 for frame 5.
      int sinA = sinFixed(360 - step) << 8;
      int cosA = sinFixed(450 - step) << 8;
      int rowCos = -center * cosA;
      int rowSin = -center * sinA;
      for (int i = 0; i < side; i++) {
        int columnCos = -center * cosA;
        int columnSin = -center * sinA;
        // The +1 skips the row's filter byte. Frame f starts at column f*side.
        int pos = i * stride + i * stride / storedBlockSize * 5 + frame * side + 1 + dataStart;
        for (int k = 0; k < side; k++) {
          // Each destination pixel is mapped back about the centre and sampled nearest-neighbour
          // from frame 0, so frame 0 must be complete first. Points outside the image get index 0.
          int rx = (columnCos - rowSin >> 16) + imgCenterX;
          int ry = (rowCos + columnSin >> 16) + imgCenterY;
          if ((rx >= 0) && (ry >= 0) && (rx < w) && (ry < h))
          {
            rawImage[pos] = rawImage[((ry + offY) * stride + (ry + offY) * stride / storedBlockSize * 5 + (rx + offX) + dataStart + 1)];
          }
          else {
            rawImage[pos] = 0;
          }
          columnCos += cosA;
          columnSin += sinA;
          pos++;
        }
        rowCos += cosA;
        rowSin += sinA;
      }
      step += 15;
    }
    // Pixel rows were written at fixed offsets, so the cursor is moved past them and the later
    // block headers here.
    pngPosition += stride * side + pad;

    // Adler-32 of the image data
    int sumA = 1;
    int sumB = 0;
    for (int i = dataStart; i < pngPosition; i++) {
      // The block headers between the blocks are not image data.
      if ((i - dataStart) % (storedBlockSize + 5) == storedBlockSize) {
        i += 5;
      }
      // 65521 is the Adler-32 modulus. Reducing on every byte keeps both sums inside int range.
      sumA = (sumA + (rawImage[i] & 0xFF)) % 65521;
      sumB = (sumB + sumA) % 65521;
    }
    pngPosition = writeInt(rawImage, pngPosition, sumB << 16 | sumA);

    crc = crc32(rawImage, chunkStart, pngPosition - chunkStart);
    pngPosition = writeInt(rawImage, pngPosition, crc);

    chunkStart = pngPosition = writeInt(rawImage, pngPosition, 0);
    pngPosition = writeInt(rawImage, pngPosition, 1229278788);
    crc = crc32(rawImage, chunkStart, pngPosition - chunkStart);
    pngPosition = writeInt(rawImage, pngPosition, crc);

    return Image.createImage(rawImage, 0, rawImage.length);
  }

  /**
   * Reduces to 0..90 with a sign, so sinTable needs entries 0 to 90. Only values of 360 and over
   * are wrapped, so angle must not be negative.
   */
  private static int sinFixed(int angle) {
    while (angle >= 360) angle -= 360;
    byte sign = 1;
    if (angle > 270) {
      angle = 360 - angle; sign = -1;
    } else if (angle > 180) {
      angle -= 180; sign = -1;
    } else if (angle > 90) {
      angle = 180 - angle;
    }
    return sign * sinTable[angle];
  }

  private static int writeInt(byte[] data, int offset, int n) {
    data[(offset++)] = (byte)(n >>> 24);
    data[(offset++)] = (byte)(n >>> 16);
    data[(offset++)] = (byte)(n >>> 8);
    data[(offset++)] = (byte)n;
    return offset;
  }

  private static int crc32(byte[] data, int from, int len) {
    // Standard CRC-32 with the reflected polynomial. The table is built on first use and kept.
    int crc = -1;
    if (crcTable == null) {
      crcTable = new int[256];
      for (int n = 0; n < 256; n++) {
        int c = n;
        for (int i = 0; i < 8; i++) {
          if ((c & 0x1) != 0) {
            c = 0xedb88320 ^ c >>> 1;
          } else {
            c >>>= 1;
          }
        }
        crcTable[n] = c;
      }
    }
    for (int i = from; i < from + len; i++) {
      crc = crcTable[((crc ^ data[i]) & 0xFF)] ^ crc >>> 8;
    }
    return ~crc;
  }

  // Reads the values of the current field of the next record; the header holds two flag
  // bits per field (signed, 16-bit wide).
  private static int[] readFrame() {
    int startOffset = animOffset;
    byte[] script = animScript;
    int field = animFieldIndex;
    if (startOffset >= script.length) return null;

    byte count = script[(startOffset++)];
    byte fieldCount;
    // count and fieldCount are signed bytes, so each must be at most 127. The header has one byte
    // per four fields; for example, 5 fields take 2 bytes.
    byte[] headerMask = new byte[(fieldCount = script[(startOffset++)]) + 3 >>> 2];
    for (int i = 0; i < headerMask.length; i++) {
      headerMask[i] = script[(startOffset++)];
    }
    int skip = 0;
    // Values are stored field by field: all count values of field 0, then of field 1, and so on.
    // With 1- and 2-byte fields and count 4, field 2 starts 12 bytes past the header.
    for (int i = 0; i < field; i++) {
      skip += ((headerMask[(i >>> 2)] & 64 >>> 2 * (i % 4)) != 0) ? 2 : 1;
    }
    int pos = startOffset + skip * count;
    // For field i, header byte i/4 holds the signed flag at bit 7 - 2*(i%4) and the wide flag at
    // the bit below it.
    boolean signed = (headerMask[(field >>> 2)] & 128 >>> 2 * (field % 4)) != 0;
    boolean wide = (headerMask[(field >>> 2)] & 64 >>> 2 * (field % 4)) != 0;
    int[] data = new int[count];

    for (int i = 0; i < count; i++) {
      if (wide) {
        if (signed) {
          data[i] = (short)((short)((script[(pos++)] & 0xFF) << 8) | (short)(script[(pos++)] & 0xFF));
        } else {
          data[i] = ((script[(pos++)] & 0xFF) << 8);
          data[i] |= script[(pos++)] & 0xFF;
        }
      } else if (signed)
        data[i] = script[(pos++)];
      else {
        data[i] = (script[(pos++)] & 0xFF);
      }
    }
    // animOffset moves past the record only after its last field is read. Until then, each call
    // re-reads the same header.
    if (field >= fieldCount - 1) {
      animFieldIndex = 0;
      animOffset = pos;
    } else {
      animFieldIndex++;
    }
    return data;
  }

    /**
     * Clears every object except the player and resets the player's state. Then it builds the
     * objects from record id of /obj.bin.
     */
    private static void loadObjects(int id) {
        for (int i = 1; i < sprites.length; i++) {
            sprites[i] = null;
        }
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        short[] player = sprites[0];
        player[3] = 0;
        player[5] = 2;
        player[15] = 0;
        player[16] = 0;
        player[4] = 0;
        player[22] = 0;
        player[20] = 1;
        // Each record is five bytes: type, then x and y as little-endian words.
        byte[] records = loadResource("/obj.bin", id);
        int pos = 0;
        int slot = 0;
        while (pos < records.length) {
            // The shift binds after the addition, so the whole tile coordinate is scaled to
            // pixels. With tileShift 4, bytes 3 and 0 give 3 << 4 = 48.
            int x = ((records[pos + 2] & 0xff) << 8) + (records[pos + 1] & 0xff) << tileShift;
            int y = ((records[pos + 4] & 0xff) << 8) + (records[pos + 3] & 0xff) << tileShift;
            short[] sprite;
            if (records[pos] != 15) {
                sprite = createSprite(records[pos], x, y, slot);
            } else {
                sprite = sprites[0];
            }
            // A null result ends the loading, and any remaining records are ignored.
            if (sprite == null) {
                break;
            }
            // Types 2 and 4, and type 1 in challenge mode, advance slot by two extra, so the next
            // record's slot is three further on.
            switch (records[pos]) {
                case 1:
                    if (challengeRound > 0) {
                        sprite[0] = 2;
                        sprite[4] = 6;
                        slot += 2;
                    } else {
                        sprite[4] = 7;
                    }
                    sprite[12] = 1000;
                    sprite[11] = 1000;
                    sprite[6] = -1;
                    break;
                case 2:
                    sprite[12] = 1000;
                    sprite[11] = 1000;
                    sprite[4] = 6;
                    sprite[6] = -1;
                    slot += 2;
                    break;
                case 3:
                    sprite[12] = 100;
                    sprite[11] = 100;
                    sprite[4] = 18;
                    break;
                case 4:
                    sprite[12] = 1000;
                    sprite[11] = 1000;
                    sprite[4] = 19;
                    sprite[6] = -1;
                    slot += 2;
                    break;
                case 5:
                    sprite[12] = 100;
                    sprite[11] = 100;
                    sprite[4] = 4;
                    sprite[6] = 0;
                    break;
                case 6:
                    sprite[12] = 100;
                    sprite[11] = 100;
                    sprite[4] = 20;
                    if (worldIndex != 0) {
                        sprite[6] = 0;
                    }
                    break;
                case 7:
                    sprite[12] = 300;
                    sprite[11] = 300;
                    sprite[10] = 4;
                    sprite[4] = 21;
                    sprite[6] = 0;
                    sprite[3] = (short) (sprite[2] - 40);
                    sprite[5] = 2;
                    break;
                case 8:
                    sprite[12] = 300;
                    sprite[11] = 300;
                    sprite[10] = 6;
                    sprite[4] = 22;
                    if (worldIndex == 1) {
                        sprite[2] -= 16;
                    }
                    break;
                case 9:
                    sprite[12] = 300;
                    sprite[11] = 300;
                    sprite[10] = 5;
                    sprite[4] = 23;
                    sprite[6] = 0;
                    sprite[3] = (short) (sprite[1] - 30);
                    sprite[5] = 2;
                    break;
                case 12:
                    // Type 12 gets the same setup as type 10, with x also moved right by 8.
                    sprite[1] += 8;
                    // falls through
                case 10:
                case 11:
                case 24:
                    sprite[12] = 1000;
                    sprite[11] = 1000;
                    sprite[4] = -1;
                    sprite[2] -= 80;
                    if (records[pos] == 11) {
                        sprite[1] += 8;
                    }
                    break;
                case 13:
                    sprite[12] = 3000;
                    sprite[11] = 3000;
                    sprite[10] = 1;
                    sprite[4] = 24;
                    sprite[3] = 0;
                    sprite[13] = 3;
                    break;
                case 14:
                    sprite[12] = 1000;
                    sprite[11] = 1000;
                    if (currentLevel == 0) {
                        sprite[4] = -1;
                        break;
                    }
                    sprite[4] = 9;
                    break;
                case 15:
                    spawnX = x;
                    spawnY = y;
                    sprites[0][1] = (short) x;
                    sprites[0][2] = (short) y;
                    break;
                case 16:
                    sprite[12] = 500;
                    sprite[11] = 500;
                    sprite[10] = 2;
                    sprite[4] = 24;
                    sprite[3] = 0;
                    sprite[13] = 1;
                    break;
                case 17:
                    sprite[12] = 500;
                    sprite[11] = 500;
                    sprite[10] = 3;
                    sprite[4] = 24;
                    sprite[5] = 6;
                    sprite[3] = 0;
                    sprite[13] = 3;
                    sprite[14] = (short) (sprite[1] - 64);
                    sprite[15] = (short) (sprite[1] + 96);
                    sprite[6] = 0;
                    break;
                case 18:
                case 23:
                    sprite[12] = 1000;
                    sprite[11] = 1000;
                    sprite[3] = 7;
                    sprite[4] = 25;
                    break;
                case 19:
                case 20:
                    sprite[12] = 1000;
                    sprite[11] = 1000;
                    sprite[4] = 27;
                    break;
                case 25:
                    sprite[4] = 2;
                    sprite[12] = 1000;
                    sprite[11] = 1000;
                    break;
                case 26:
                    sprite[4] = 1;
                    sprite[12] = 1000;
                    sprite[11] = 1000;
                    break;
                case 27:
                    sprite[4] = 3;
                    sprite[12] = 1000;
                    sprite[11] = 1000;
                    break;
                case 28:
                    sprite[12] = 1000;
                    sprite[11] = 1000;
                    sprite[4] = 5;
                    sprite[6] = -1;
                    break;
                case 31:
                    sprite[4] = 29;
                    sprite[12] = 1000;
                    sprite[11] = 1000;
                    break;
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 46:
                    sprite[12] = 1000;
                    sprite[11] = 1000;
                    sprite[4] = -1;
                    sprite[2] -= 80;
                    break;
                default:
                    break;
            }
            // Objects with no animation (sprite[4] is -1) get a fixed 16 by 128 box instead of a frame
            // size.
            if (sprite[4] != -1 && sprite[0] != 0) {
                sprite[8] = animTable[sprite[4]][0];
                sprite[9] = animTable[sprite[4]][1];
                // Shift the object vertically so that its centre lies in a tile of kind 1.
                if (sprite[0] != 5 && sprite[0] != 16 && sprite[0] != 31) {
                    int centerX = sprite[1] + (sprite[8] >> 1);
                    int centerY = sprite[2] + (sprite[9] >> 1);
                    int tile = getBlock((centerY >> tileShift) * mapCols + (centerX >> tileShift));
                    // The tile kind is bits 8 to 13 of the tile's tileAttrs entry.
                    if ((tileAttrs[tile] & 0x3f00) >> 8 != 1) {
                        // This moves the centre forward to the next multiple of 16, then steps
                        // down one 16-pixel row at a time. For example, centerY 37 first becomes
                        // 48.
                        if ((centerY & 0xf) != 0) {
                            sprite[2] += 16 - (centerY & 0xf);
                            centerY += 16 - (centerY & 0xf);
                        }
                        for (int below = getBlock((centerY >> tileShift) * mapCols + (centerX >> tileShift));
                                (tileAttrs[below] & 0x3f00) >> 8 != 1;
                                below = getBlock((centerY >> tileShift) * mapCols + (centerX >> tileShift))) {
                            sprite[2] += 16;
                            centerY += 16;
                        }
                    } else {
                        // The centre is already on a kind-1 tile, so move up to the top edge of
                        // its 16-pixel row. For example, centerY 37 moves up by 5 to 32.
                        sprite[2] -= centerY & 0xf;
                    }
                }
                // For sprite[0] 13 the box shrinks to zero height at its old bottom edge. For 16 only
                // the bottom 32 pixels are kept.
                if (sprite[0] == 13) {
                    sprite[3] = 3;
                    sprite[2] += sprite[9];
                    sprite[9] = 0;
                } else if (sprite[0] == 16) {
                    sprite[3] = 3;
                    sprite[2] += sprite[9] - 32;
                    sprite[9] = 32;
                }
            } else if (sprite[4] == -1) {
                sprite[8] = 16;
                sprite[9] = 128;
            }
            pos += 5;
            slot++;
        }
    }

    /**
     * Loads act id. It shows the loading state and reloads world resources only when the world
     * changes. Then it resets per-act counters and the timer, and loads the map and objects.
     */
    private void loadAct(int id) {
        promptBlocked = true;
        captionText = null;
        hintText = null;
        nextState = 19;
        state = 19;
        animTick = 0;
        repaintSafely();
        // This gives other threads 20 ms, for example to show the loading state, before the heavy
        // loading starts.
        try {
            Thread.sleep(20L);
        } catch (Exception e) {}
        // System.gc is only a request, so it is repeated to free old data before the large
        // allocations that follow.
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        triggerTimer = 0;
        // Acts map to a world index: id 7 gives 2, id 10 gives 0, and any other id gives id / 4
        // (so 5 gives 1 and 8 gives 2). The world resources below are reloaded only when this
        // differs from worldIndex.
        int actWorldIndex = id == 7 ? 2 : id >> 2;
        if (id == 10) {
            actWorldIndex = 0;
        }
        if (actWorldIndex != worldIndex) {
            if (animImages != null) {
                animImages = null;
            }
            if (frameRects != null) {
                frameRects = null;
            }
            if (animTable != null) {
                animTable = null;
            }
            System.gc();
            System.gc();
            System.gc();
            System.gc();
            try {
                byte[] script = loadResource("/anim" + actWorldIndex + ".cfg", -1);
                String path = "";
                animScript = script;
                animOffset = 0;
                animFieldIndex = 0;
                int fileBaseId = 0;
                // The readFrame calls must stay in this order, because each one takes the next
                // array from animScript.
                int[] imageIds = readFrame();
                frameRects = new short[imageIds.length][][];
                animTable = new short[imageIds.length][];
                animImages = new Image[imageIds.length];
                for (int i = 0; i < imageIds.length; i++) {
                    int imageId = imageIds[i];
                    if (imageId == 0) {
                        byte[] data;
                        // The player image is built once and kept across worlds; it is never
                        // released here.
                        if (playerImage == null && (data = loadResource("/joe.bin", -1)).length > 0) {
                            int paletteSize = (data[0] & 0xff) * 3;
                            playerImage = createRotatedImage(data, 1, paletteSize, ((data[paletteSize + 1] & 0xff) << 8) + (data[paletteSize + 2] & 0xff),
                                    ((data[paletteSize + 3] & 0xff) << 8) + (data[paletteSize + 4] & 0xff), data, paletteSize + 5, 15, 6);
                        }
                        animImages[0] = playerImage;
                    } else {
                        // The source file changes at image ids 1, 10 and 18, and at 25 and 28 in
                        // world 2. Other ids keep reading the last opened file, at index imageId
                        // minus the id where that file began. For example, in world 2, id 26 reads
                        // index 8 of /l2.bin and id 28 reads index 7 of /l3.bin.
                        if (imageId == 1) {
                            path = "/lall.bin";
                            fileBaseId = imageId;
                            openDataFile(path);
                        } else if (imageId == 10) {
                            advanceProgress(10);
                            path = "/hero.bin";
                            fileBaseId = imageId;
                            openDataFile(path);
                        } else if (imageId == 18) {
                            advanceProgress(10);
                            path = "/l" + (actWorldIndex + 1) + ".bin";
                            fileBaseId = imageId;
                            openDataFile(path);
                        } else if (imageId == 25 && actWorldIndex == 2) {
                            path = "/l2.bin";
                            fileBaseId = imageId - 7;
                            openDataFile(path);
                        } else if (imageId == 28 && actWorldIndex == 2) {
                            path = "/l3.bin";
                            fileBaseId = 21;
                            openDataFile(path);
                        }
                        animImages[imageId] = loadImage(path, imageId - fileBaseId);
                    }
                }
                closeDataFile();
                int[] frameCounts = readFrame();
                // Each animTable entry holds width, height and one extra value, then an x,y pair per
                // frame, so n frames need 3 + 2n shorts. animTable[0] belongs to the player and has one
                // pair. frameCounts[0] and sequenceLengths[0] are never read, so frameRects[0] stays
                // null.
                animTable[0] = new short[5];
                for (int i = 1; i < frameCounts.length; i++) {
                    animTable[i] = new short[3 + (frameCounts[i] << 1)];
                }
                int[] extras = readFrame();
                for (int i = 0; i < extras.length; i++) {
                    animTable[i][2] = (short) extras[i];
                }
                int[] sequenceLengths = readFrame();
                for (int i = 1; i < sequenceLengths.length; i++) {
                    frameRects[i] = new short[sequenceLengths[i]][];
                }
                int[] widths = readFrame();
                for (int i = 0; i < widths.length; i++) {
                    animTable[i][0] = (short) widths[i];
                }
                int[] heights = readFrame();
                for (int i = 0; i < heights.length; i++) {
                    animTable[i][1] = (short) heights[i];
                }
                int frame = 0;
                int[] offsetsX = readFrame();
                int[] offsetsY = readFrame();
                animTable[0][3] = 0;
                animTable[0][4] = 0;
                // Both player sizes come from the image height, which gives a square frame.
                animTable[0][0] = (short) playerImage.getHeight();
                animTable[0][1] = (short) playerImage.getHeight();
                for (int i = 1; i < animTable.length; i++) {
                    // Offsets are taken in one run across all entries. If animTable[1] has 2 frames it
                    // takes offsets 0 and 1, and animTable[2] starts at offset 2.
                    int pairs = animTable[i].length - 3 >> 1;
                    for (int p = 0; p < pairs; p++) {
                        animTable[i][(p << 1) + 3] = (short) offsetsX[frame];
                        animTable[i][(p << 1) + 4] = (short) offsetsY[frame];
                        frame++;
                    }
                }
                // These are six parallel columns. Step k of each frameRects entry takes the same
                // index from all six, counting on through the entries in order.
                int[][] columns = new int[6][];
                for (int i = 0; i < 6; i++) {
                    columns[i] = readFrame();
                }
                int entry = 0;
                for (int i = 1; i < frameRects.length; i++) {
                    for (int k = 0; k < frameRects[i].length; k++) {
                        frameRects[i][k] = new short[6];
                        frameRects[i][k][0] = (short) columns[0][entry];
                        frameRects[i][k][1] = (short) columns[1][entry];
                        frameRects[i][k][2] = (short) columns[2][entry];
                        frameRects[i][k][3] = (short) columns[3][entry];
                        frameRects[i][k][4] = (short) columns[4][entry];
                        frameRects[i][k][5] = (short) columns[5][entry];
                        entry++;
                    }
                }
            } catch (Exception e) {}
        }
        try {
            if (actWorldIndex != worldIndex) {
                loopImage = null;
                loopImage = loadImage("/loop.bin", actWorldIndex);
                openDataFile("/tile.bin");
                tileSheet = loadImage("/tile.bin", actWorldIndex * 3);
            }
            advanceProgress(10);
            airTicks = 0;
            contactType = 0;
            counters[0] = 0;
            pending[0] = 0;
            counters[1] = 0;
            pending[1] = 0;
            awardStreak = 0;
            bossTurnTimer = 0;
            smoothedSpeed = 0;
            bannerHoldTimers[0] = 0;
            bannerHoldTimers[1] = 0;
            bannerOffsets[0] = -61;
            bannerOffsets[1] = -61;
            bannerHiddenOffsets[0] = -61;
            bannerHiddenOffsets[1] = -61;
            saveData[11] &= ~2;
            saveData[11] &= ~0x20;
            saveData[11] &= ~4;
            saveData[11] &= ~0x100;
            playerSpeedY = 0;
            playerSpeedX = 0;
            short[] player = sprites[0];
            player[14] = 0;
            player[13] = 0;
            player[18] = 0;
            player[17] = 0;
            player[16] = 0;
            player[15] = 0;
            // Challenge types other than 2 count down: type 3 from two minutes, the others from 62
            // s while the text starts at 01:00. All other modes start from zero.
            if (challengeRound > 0 && challengeType != 2) {
                clockChars = challengeType == 3 ? "02:00".toCharArray() : "01:00".toCharArray();
                clockTime = challengeType == 3 ? 120000 : 62000;
                clockMinutes = challengeType == 3 ? 2 : 1;
                clockSeconds = challengeType == 3 ? 120 : 62;
            } else {
                clockChars = "00:00".toCharArray();
                clockTime = 0L;
                clockMinutes = 0;
                clockSeconds = 0;
            }
            if (actWorldIndex != worldIndex) {
                tileAttrs = null;
                int pos = 0;
                byte[] data = loadResource("/tile.bin", actWorldIndex * 3 + 1);
                pos++;
                byte count = data[0];
                tileAttrs = new short[count];
                // Each entry is two bytes, low byte first. For example, 0x34 then 0x01 gives
                // 0x0134, which is tile kind 1 under the 0x3f00 mask.
                for (int i = 0; i < count; i++) {
                    tileAttrs[i] = 0;
                    tileAttrs[i] |= data[pos++] & 0xff;
                    tileAttrs[i] |= data[pos++] << 8;
                }
            }
            advanceProgress(10);
            if (actWorldIndex != worldIndex) {
                int pos = 0;
                byte[] data = loadResource("/tile.bin", actWorldIndex * 3 + 2);
                pos++;
                chunkCount = data[0];
                pos++;
                chunksPerStrip = data[1];
                // This is 64 bytes per chunk, rounded up to whole strips. For example, 20 chunks at
                // 8 per strip take 3 strips, which is 1536 bytes.
                int total = 64 * chunksPerStrip * ((chunkCount + chunksPerStrip - 1) / chunksPerStrip);
                int offset = 0;
                chunkBlocks = null;
                byte[] row = new byte[8];
                chunkBlocks = new byte[chunkCount][];
                for (int i = 0; i < chunkCount; i++) {
                    chunkBlocks[i] = new byte[64];
                }
                // Block rows are stored strip by strip, each strip holding chunksPerStrip chunks side by side.
                for (; offset != total; offset += 8) {
                    for (int i = 0; i < 8; i++) {
                        row[i] = data[pos++];
                    }
                    // Strip, chunk column and block row all come from the byte offset. With 8 chunks
                    // per strip, offset 72 is chunk 1, block row 1, so it fills bytes 8 to 15 of that
                    // chunk.
                    int stripStart = offset / (64 * chunksPerStrip) * chunksPerStrip;
                    int chunk = stripStart + offset % (8 * chunksPerStrip) / 8;
                    // Padding chunks at the end of the last strip are read and discarded.
                    if (chunk < chunkCount) {
                        System.arraycopy(row, 0, chunkBlocks[chunk], offset % (64 * chunksPerStrip) / (8 * chunksPerStrip) << 3, 8);
                    }
                }
            }
            advanceProgress(10);
            int imageIndex = 0;
            // Acts 4 to 9, and acts above 10, load three layer images; the rest load five. The
            // layers are consecutive images starting at 0, at 5 for acts 4 to 6, or at 8 for act 7
            // and up (except 10). For example, act 5 loads images 5, 6 and 7.
            if (id > 3 && id != 10) {
                layerCount = 3;
            } else {
                layerCount = 5;
            }
            if (id > 3 && id != 10) {
                imageIndex = id > 6 ? 8 : 5;
            }
            layerImages = null;
            layerImages = new Image[layerCount];
            openDataFile("/layer.bin");
            int layer = 1;
            while (layer <= layerCount) {
                layerImages[layer - 1] = loadImage("/layer.bin", imageIndex);
                layer++;
                imageIndex++;
            }
            closeDataFile();
            advanceProgress(10);
            int pos = 0;
            byte[] mapData = loadResource("/mmap.bin", id);
            pos++;
            mapChunkCols = mapData[0];
            pos++;
            mapChunkRows = mapData[1];
            int cell = 0;
            blockIndex = null;
            blockIndex = new byte[mapChunkCols * mapChunkRows];
            while (cell != mapChunkCols * mapChunkRows) {
                blockIndex[cell++] = mapData[pos++];
            }
            // Each mini-map block covers 8 by 8 tiles, so a map 45 blocks wide is 360 tiles wide.
            mapCols = mapChunkCols << 3;
            mapRows = mapChunkRows << 3;
            advanceProgress(10);
            // Worlds 0 and 1 each keep their own alpha image and drop the other one; world 2 keeps
            // neither.
            if (actWorldIndex == 0) {
                if (alphaLayerA == null) {
                    alphaLayerA = loadImage("/alpha.bin", 0);
                }
                alphaLayerB = null;
            } else if (actWorldIndex == 1) {
                if (alphaLayerB == null) {
                    alphaLayerB = loadImage("/alpha.bin", 1);
                }
                alphaLayerA = null;
            } else {
                alphaLayerB = null;
                alphaLayerA = null;
            }
            advanceProgress(10);
        } catch (Exception e) {}
        if (id != 9) {
            firstVisibleSlot = 1;
            lastVisibleSlot = 20;
        } else {
            firstVisibleSlot = 100;
            lastVisibleSlot = 150;
        }
        loopMode = 0;
        // This must run before worldIndex is updated below, because it compares against the
        // previous world. Kinds come from bits 8 to 11 of tileAttrs, primary ids first, then
        // secondary.
        if (worldIndex != actWorldIndex) {
            loopTileKinds = null;
            loopTileKinds = new byte[loopTilesA[actWorldIndex].length + loopTilesB[actWorldIndex].length];
            for (int i = 0; i < loopTilesA[actWorldIndex].length; i++) {
                loopTileKinds[i] = (byte) ((tileAttrs[loopTilesA[actWorldIndex][i]] & 0xf00) >> 8);
            }
            for (int i = 0; i < loopTilesB[actWorldIndex].length; i++) {
                loopTileKinds[loopTilesA[actWorldIndex].length + i] = (byte) ((tileAttrs[loopTilesB[actWorldIndex][i]] & 0xf00) >> 8);
            }
        }
        // This is set before loadObjects, which reads worldIndex for types 6 and 8.
        worldIndex = actWorldIndex;
        for (int i = 1; i < sprites.length; i++) {
            sprites[i] = null;
        }
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        // loadObjects places the player from the type-15 record, so buildView has to follow it.
        loadObjects(id);
        advanceProgress(10);
        hasKey = (sprites[0][19] & 2) != 0;
        buildView(sprites[0][1], sprites[0][2]);
        countdownTimer = 5000;
        enqueue(11, 100, 11, false, 1, -1, -1, -1);
        // This records when the act became playable, after all loading is done.
        startTime = System.currentTimeMillis();
        promptBlocked = false;
    }

    /**
     * Places up to count particles of types 0 to 5 into free slots; if fewer slots are free, fewer
     * particles appear. Each particle holds type, x, y, x speed, y speed, a value starting at 500,
     * variant and tag.
     */
    private static void spawnParticles(int type, int x, int y, int dir, int tag) {
        int count = 0;
        short[] velocities = null;
        int variant = 0;
        switch (type) {
            case 0:
                count = 4;
                velocities = new short[]{-2, 2, -1, 3, 1, 3, 2, 2};
                variant = 0;
                break;
            case 1:
                count = 2;
                velocities = new short[]{-2, 1, -1, 2};
                variant = 1;
                break;
            case 2:
                count = 3;
                velocities = new short[]{-2, 2, 0, 3, 2, 2};
                variant = 2;
                break;
            case 3:
                count = 5;
                velocities = new short[]{-2, -4, -3, -2, -4, 0, -3, 2, -2, 4};
                variant = 2;
                break;
            case 4:
                count = 5;
                velocities = new short[]{1, -3, 2, -2, 3, 0, 2, 2, 1, 3};
                variant = 0;
                break;
            case 5:
                count = 3;
                velocities = new short[]{-2, 7, 0, 7, 2, 7};
                variant = 1;
                break;
            default:
                break;
        }
        // Fill free particle slots with one entry per velocity pair; dir 6 mirrors the horizontal speed.
        int spawned = 0;
        for (int i = 0; i < maxParticles; i++) {
            if (particles[i] == null) {
                particles[i] = new short[8];
                short[] particle = particles[i];
                particle[0] = (short) type;
                particle[1] = (short) x;
                particle[2] = (short) y;
                particle[3] = (short) (dir == 6 ? -velocities[spawned << 1] : velocities[spawned << 1]);
                particle[4] = velocities[(spawned << 1) + 1];
                particle[5] = 500;
                particle[7] = (short) tag;
                particle[6] = (short) variant;
                if (++spawned == count) {
                    return;
                }
            }
        }
    }

    /**
     * Returns the lowest slot from startFrom up to 249 holding a sprite whose slot 0 equals spriteType,
     * or -1 if there is none. sprites must have at least 250 entries.
     */
    private static int findSprite(int spriteType, int startFrom)
    {
        int i = startFrom;
        boolean found = false;
	final short[][] sprites = GameCanvas.sprites;
        for (; i < 250; ++i)
        {
            if (sprites[i] == null) continue;
            
            if (sprites[i][0] == spriteType)
            {
		found = true;
		break;
            }
        }
        return found ? i : -1;
    }

    /**
     * Builds a sprite of 16 shorts for types 13, 16 and 17, 24 for type 0, and 13 otherwise. All
     * slots are -1 except type, x and y in slots 0 to 2. Slots 20 to 23, used on sprites[0] in
     * this class, exist only in the 24-short form.
     */
    private static short[] createSprite(int spriteType, int posX, int posY, int firstSlot) {
        int n = 13;
        if (spriteType == 16 || spriteType == 17 || spriteType == 13)
            n = 16;
        else if (spriteType == 0)
            n = 24;
        final short[] sprite = new short[n];
        int i = 0;
        for (i = sprite.length - 1; i >= 0; --i)
            sprite[i] = -1;
        sprite[0] = (short)spriteType;
        sprite[1] = (short)posX;
        sprite[2] = (short)posY;
        boolean found = false;
        i = firstSlot;
        // Takes the first null slot at or after firstSlot. With none free, the method returns null
        // and the sprite is not stored.
        for (; i < sprites.length; ++i)
        {
	    if (sprites[i] != null) continue;
	    found = true;
	    sprites[i] = sprite;
	    break;
        }
        return found ? sprite : null;
    }

    /**
     * Setting the action already in slot 3 does nothing, so repeated calls do not restart its
     * animation. Action 5 keeps slots 6 and 7; any other action resets slot 6 and loads slot 7
     * from row action + 5 of animTable.
     */
    private static void setSpriteAction(int action) {
        final short[] player = sprites[0];
	if (player[3] == action) {
	    return;
	}
	player[3] = (short)action;
	switch (action) {
	    case 5:
		break;
	    default:
		player[6] = 0;
		player[7] = animTable[action + 5][4];
		break;
	}
    }
    
	private static void loadMenuImages() {
		try {
		    // The counters are reset before loading, so they hold their start values even when
		    // loading fails.
		    backgroundOffsetY = 0;
		    backgroundOffsetX = 0;
		    iconShakeY = 0;
		    iconShakeX = 0;
		    backgroundDirection = 1;
		    backgroundSpeedX = 0;
		    backgroundSpeedY = -8;
		    screenStep = -1;
		    animVariant = -60;
		    animTimer = 0;
		    mainMenuCursor = 0;
		    activeMenu = 0;
			
			openDataFile("/menuEx.bin");

			int imageIndex = 1;

			// Entry 0 of menuEx.bin is not read.
			menuSideImage = loadImage("/menuEx.bin", imageIndex++);
			backgroundImage2 = loadImage("/menuEx.bin", imageIndex++);
			cornerImage = loadImage("/menuEx.bin", imageIndex++);

			closeDataFile();
						
			openDataFile("/menu.bin");
		    
			imageIndex = 0;
			
			cursorHighlight = loadImage("/menu.bin", imageIndex++);
			menuIcons = new Image[7];
			for(int i = 0; i < menuIcons.length; i++) {
				// Slot 2 comes from its own PNG, but imageIndex still advances, so entry 3 of
				// menu.bin is skipped. The indices of every later image depend on this.
				if(i==2){
					menuIcons[i] = Image.createImage("/111.png");
					
				}else{
					menuIcons[i] = loadImage("/menu.bin", imageIndex);
				}	
					
				imageIndex++;
			}
			
			// Label, option and help images follow the icons in menu.bin in this order, one per
			// string. The three label arrays must be filled before this runs, and their lengths
			// must match the file. With 7 icons, the labels start at entry 8.
			labelImages = new Image[settingsLabels.length];
			for(int i = 0; i < labelImages.length; i++) {
				labelImages[i] = loadImage("/menu.bin", imageIndex++);
			}
			borderSizeImages = new Image[borderSizeLabels.length];
			for(int i = 0; i < borderSizeImages.length; i++) {
				borderSizeImages[i] = loadImage("/menu.bin", imageIndex++);
			}
			
			onOffImages = new Image[onOffLabels.length];
			for(int i = 0; i < onOffImages.length ; i++){
				onOffImages[i] = loadImage("/menu.bin", imageIndex++);
			}
		    closeDataFile();
			
		    // collect the ids of the options whose bit is set in the mask
		    int pos = 0;
		    // Stores 21+i for each set bit i of optionMask, in bit order and packed from the
		    // front; unused trailing entries stay 0. A mask of 5 gives {21, 23, 0, 0, 0, 0, 0, 0}.
		    settingsRowIds = new byte[8];
		    
		    for (int i = 0; i < 8; i++) {
				if ((optionMask & 1 << i) != 0) {
					settingsRowIds[pos++] = (byte) (21 + i);
				}
			}
		} catch (Exception e) {
			System.out.println("11111111");
			// On any failure every menu image is dropped, so callers see null fields rather than a
			// partial set.
			releaseMenuImages();
		}
	}
	
	private static void releaseMenuImages(){	
	    backgroundImage2 = null;
	    cornerImage = null;
	    menuSideImage = null;
		cursorHighlight = null;
		menuIcons = null;
		labelImages = null;
		borderSizeImages = null;
		onOffImages = null;
		
		System.gc();	
		System.gc();
		System.gc();
		System.gc();
	}
	
	private static void releaseGameImages(){
		mapImage = null;
		mapNodeDoneImage = null;
		mapNodeBonusImage = null;
		mapNodeImage = null;
		highlightImage = null;
		mapPathDotImage = null;	
		carImage = null;
		
		System.gc();
		System.gc();
		System.gc();
		System.gc();
	}
	
	/**
	 * Entries are read in file order. A failure part way leaves earlier fields updated and later
	 * ones unchanged.
	 */
	private static void loadWinImages()
		{
	    try
	    {
		openDataFile("/win.bin");

		int imageIndex = 0;

			lifeIcon = loadImage("/win.bin", imageIndex++);
			alertImage = loadImage("/win.bin", imageIndex++);
			pickupLabelImage = loadImage("/win.bin", imageIndex++);
			resultTitleImage = loadImage("/win.bin", imageIndex++);
			challengeColumnImageB = loadImage("/win.bin", imageIndex++);
			challengeColumnImageA = loadImage("/win.bin", imageIndex++);

			totalLabelImage = loadImage("/win.bin", imageIndex++);
			scoreLabelImage = loadImage("/win.bin", imageIndex++);
			resultColumnImage = loadImage("/win.bin", imageIndex++);
			timeLabelImage = loadImage("/win.bin", imageIndex++);
			bestColumnImage = loadImage("/win.bin", imageIndex++);		
		closeDataFile();
	    }
	    catch (Exception e)
	    	{
	    }
	}
		
		/**
		 * An n below 3 loads intro_n, an n of 3 loads intro_5, and a larger n loads intro_(n+3),
		 * so 4 gives intro_7. Both fields are created from the same file, and failures are
		 * ignored.
		 */
		private static void loadIntroImages(int n)
		{
		
			try {
				if (n < 3) {
					introSceneImageA= Image.createImage("/intro_" + n  + ".png");
					introSceneImageB = Image.createImage("/intro_" + n +".png");
				}
				else if (n == 3) {
					introSceneImageA= Image.createImage("/intro_" + (n + 2) + ".png");
					introSceneImageB = Image.createImage("/intro_" + (n + 2) + ".png");
				}
				else {
					introSceneImageA= Image.createImage("/intro_" + (n + 3) + ".png");
					introSceneImageB = Image.createImage("/intro_" + (n + 3) + ".png");
				}
				return;
			} catch (Exception e) {
			}
			return;
		}
		
		private static void loadStartImages()
		{
	    try
	    {
		openDataFile("/start.bin");

		int imageIndex = 0;
			countdownImageA = loadImage("/start.bin", imageIndex++);
			countdownImageB = loadImage("/start.bin", imageIndex++);
			countdownImageC = loadImage("/start.bin", imageIndex++);
			countdownImageD = loadImage("/start.bin", imageIndex++);
		closeDataFile();
	    }
	    catch (Exception e)
	    {
	    }
	}
    
    private static void addValue(int index, int toAdd, int awardKind) {
        // while bannerHoldTimers[1] is at least 1000, each second step moves one bonus out of view
        if (index == 1 && bannerHoldTimers[1] >= 1000 && awardKind != 5) {
            // awardStreak keeps counting past 8 with no further effect.
            if (++awardStreak == 2) {
                cardX[0] = -cardW[0] + 1;
            } else if (awardStreak == 4) {
                cardX[1] = -cardW[1] + 1;
            } else if (awardStreak == 6) {
                cardX[2] = -cardW[2] + 1;
            } else if (awardStreak == 8) {
                cardY[3] = screenHeight + cardH[3] - 1;
            }
        }
        if (index == 1) {
            // This check uses the total before this call's toAdd, so it must stay above the +=
            // below. Crossing a multiple of 1000 raises sprites[0][20] by one, capped at
            // sprites[0][21]. With 950 counted, adding 80 gives 1030 and one increment; adding
            // 2500 at once still gives only one.
            int sinceLastThousand = (counters[index] + pending[index]) % 1000;
            if (sinceLastThousand + toAdd >=1000
            ) {
                if (sprites[0][20] < sprites[0][21]){
					sprites[0][20]++;
				}
	        slotBlinkTimer = 1000;
            }
        }
	if (index == 0)
        {
            itemIconTimer = 1;
        }
        awardKinds[index] = awardKind;
        pending[index] += toAdd;
        // countSteps is pending divided by 32, never below 1. For example, 100 gives 3 and 20
        // gives 1.
        countSteps[index] = pending[index] >> 5;
        if (countSteps[index] == 0) {
            countSteps[index] = 1;
        }
    }
    
    /**
     * synchronized, so only one request runs at a time. Each byte is taken as one char with no
     * charset decoding. Returns null when anything fails and an empty string for an empty body.
     */
    private static synchronized String fetchText(String url) {
        InputConnection connection = null;
        InputStream in = null;
        String text = null;
        try {
            connection = (InputConnection) Connector.open(url);

            in = connection.openInputStream();

            StringBuffer sb = new StringBuffer();
            int ch;
            while ((ch = in.read()) != -1) {
                sb.append((char) ch);
            }
            text = sb.toString();

            in.close();
            connection.close();
        }
        catch (Exception e) {
        }
        return text;
    }
    
	private static String encodeParam(String param) {
		if (param == null) {
			return "";
		}

		// Input is cut to 20 chars before encoding, so the result is at most 40 chars. A null
		// parameter gives an empty string.
		if (param.length() > 20) {
			param = param.substring(0, 20);
		}
		
		param = param.toUpperCase();
		
		char ch, highNibble, lowNibble;
		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < param.length(); i++) {
			ch = param.charAt(i);
			if (((ch >= 'A') && (ch <= 'Z')) || ((ch >= '0') && (ch <= '9'))) {
				sb.append(ch);
			} else {
				// Any other char becomes two lowercase letters: 'a' plus its high nibble, then 'a'
				// plus its low nibble, taken from the low byte only. A space (0x20) becomes "ca".
				// The pairs are lowercase and kept letters are uppercase, so the two cannot be
				// confused.
				highNibble=(char)(ch>>4&0x0f);
				lowNibble=(char)(ch&0x0f);
				sb.append((char)(highNibble+0x61)).append((char)(lowNibble+0x61));
			}
		}
		
		return sb.toString();
	}
    
	public final void commandAction(Command c, Displayable s) {
		if (s == null) {
			if (c == command) {
			    ((StringItem) null).setText(String.valueOf(getTextChars(197)));
			    playerName  = ((TextField) null).getString();
			    
				String responseText = "";
				
				try {
					String baseURL = String.valueOf(getTextChars(102));
			        responseText = fetchText(baseURL + "?b=" + encodeParam(playerName));
				}
				catch (Exception e) {
				}
				
				if (responseText != null && (responseCode = Integer.parseInt(responseText)) == 0) {
				    playerName = String.valueOf(getTextChars(137));
				    ((StringItem) null).setText(String.valueOf(getTextChars(138)));
				    return;
				}
			}
			animVariant = 3;
			pendingStart = true;
		}
		// Every path reaching here shows this canvas again, starts a new thread running it, asks
		// for music and drops the form.
		display.setCurrent(this);
		
		thread = new Thread(this);
		thread.start();
		
		playMusic(true);
		form = null;
		startTime = System.currentTimeMillis();
	}
	
	private static void slideSprite(int idx, int targetX, int type) {
        try
        {
            // hold the game in state 18 while the sprite slides, then restore the previous state
            int previousState = nextState != -1 ? nextState : state;
            nextState = 18;
            state = 18;
            repaintSafely();
            final short[] sprite = sprites[idx];
            // The sprite moves 12 px per frame, and the last step covers the remainder exactly. A
            // distance of 30 moves 12, 12, then 6; a distance of 0 ends on the first pass.
            int distance = Math.abs(sprite[1] - targetX);
            long frameStart = System.currentTimeMillis();
            // state is volatile, so another thread setting it away from 18 ends the slide early.
            // The previous state is still restored afterwards, replacing that value.
            while (state == 18)
            {
                if (distance <= 12)
                {
                    sprite[1] += targetX > sprite[1] ? distance : -distance;
                    break;
                }
                
                sprite[1] += targetX > sprite[1] ? 12 : -12;
                distance -= 12;
                // Frames are paced to about 50 ms: sleep for what is left of 50 ms since the last
                // frame, but at least 1 ms.
                long sleepTime = 50L - (System.currentTimeMillis() - frameStart);
                if (sleepTime <= 0) sleepTime = 1;
                try
                {
                    Thread.sleep(sleepTime);
                }
		catch (Exception ex)
		{
		}
                frameStart = System.currentTimeMillis();
                repaintSafely();
                Thread.yield();
            }
            state = previousState;
            nextState = -1;
        }
	catch (Exception ex)
	{
	}
        startTime = System.currentTimeMillis();
    }
	
	private static void playScene(int animId) {
        switch (animId)
        {
	    case 1:
            showMessage(getTextChars(59), 0, 0, 0, true, true, true, 0);
            showMessage(getTextChars(28), 0, 0, 0, true, true, true, 1);
            showMessage(getTextChars(50), 0, 0, 0, true, true, true, 0);
            showMessage(getTextChars(30), 0, 0, 0, true, true, true, 1);
            showMessage(getTextChars(54), 0, 0, 0, true, true, true, 0);
            showMessage(getTextChars(58), 0, 0, 0, true, true, true, 0);
            showMessage(getTextChars(25), 0, 0, 0, true, true, true, 1);
            break;

        case 2:
            int j = 24;
            doorOpen = true;
            doorLine[0] = 196 << tileShift;
            doorLine[1] = 55 << tileShift;
            doorLine[2] = doorLine[0];
            doorLine[3] = 63 << tileShift;
            long frameStart = System.currentTimeMillis();
            // Runs 24 frames of about 50 ms, adding 4 to doorLine[1] and [3] each frame, 96 in
            // all. The start values are shifted by tileShift, but the steps are not.
            for (; j > 0; j--)
            {
                repaintSafely();
                long sleepTime = 50L - (System.currentTimeMillis() - frameStart);
                if (sleepTime <= 0) sleepTime = 1;
                try
                {
                    Thread.sleep(sleepTime);
                }
		catch (Exception e)
		{
		}
                frameStart = System.currentTimeMillis();
                Thread.yield();
		doorLine[1] += 4;
                doorLine[3] += 4;
            }
            
            showMessage(getTextChars(24), 0, 0, 0, true, true, true, 1);
            doorOpen = false;
            // Searches down from slot 249, so the highest-indexed type 13 sprite is used. One must
            // exist, because the scan has no lower bound and fails below slot 0.
            for (j = 249; sprites[j] == null || sprites[j][0] != 13; --j);
            short[] spr = sprites[j];
            frameStart = System.currentTimeMillis();
            // Each frame lifts the sprite 4 px and grows spr[9] by 4, until spr[9] reaches two
            // less than animTable[spr[4]][1]. With 40 there, the loop stops once spr[9] is 38 or
            // more.
            while (spr[9] < animTable[spr[4]][1] - 2)
            {
                spr[2] -= 4;
                spr[9] += 4;
                repaintSafely();
                long sleepTime = 50L - (System.currentTimeMillis() - frameStart);
                if (sleepTime <= 0) sleepTime = 1;
                try
                {
                	Thread.sleep(sleepTime);
                }
	    	catch (Exception e)
	    	{
	    	}
                frameStart = System.currentTimeMillis();
                Thread.yield();
            }
            spr[3] = 0;
            frozen = false;
            showMessage(getTextChars(29), 0, 0, 0, true, true, true, 1);
            break;

	case 3:
            showMessage(getTextChars(17), 0, 0, 0, true, true, true, 2);
            showMessage(getTextChars(45), 0, 0, 0, true, true, true, 1);
            showMessage(getTextChars(18), 0, 0, 0, true, true, true, 2);
            showMessage(getTextChars(40), 0, 0, 0, true, true, true, 1);
            break;

	case 4:
            showMessage(getTextChars(19), 0, 0, 0, true, true, true, 2);
            showMessage(getTextChars(44), 0, 0, 0, true, true, true, 1);
            showMessage(getTextChars(16), 0, 0, 0, true, true, true, 2);
            break;

	case 5:
            showMessage(getTextChars(47), 0, 0, 0, true, true, true, 0);
            showMessage(getTextChars(33), 0, 0, 0, true, true, true, 1);
            showMessage(getTextChars(55), 0, 0, 0, true, true, true, 0);
            showMessage(getTextChars(27), 0, 0, 0, true, true, true, 1);
            showMessage(getTextChars(51), 0, 0, 0, true, true, true, 0);
            showMessage(getTextChars(43), 0, 0, 0, true, true, true, 1);
            showMessage(getTextChars(48), 0, 0, 0, true, true, true, 0);
            showMessage(getTextChars(42), 0, 0, 0, true, true, true, 1);
            break;

	case 6:
            showMessage(getTextChars(32), 0, 0, 0, true, true, true, 1);
            frozen = true;
            // Same downward search for a type 16 sprite, with the same requirement that one
            // exists.
            for (j = 249; sprites[j] == null || sprites[j][0] != 16; --j);
            spr = sprites[j];
            frameStart = System.currentTimeMillis();
            while (spr[9] < animTable[spr[4]][1] - 2)
            {
                spr[2] -= 4;
                spr[9] += 4;
                repaintSafely();
                long sleepTime = 50L - (System.currentTimeMillis() - frameStart);
                if (sleepTime <= 0) sleepTime = 1;
                try
                {
                	Thread.sleep(sleepTime);
                }
                catch (Exception ignore)
                {
                }
                frameStart = System.currentTimeMillis();
                Thread.yield();
            }
            spr[3] = 0;
            spr[6] = 0;
            frozen = false;
            showMessage(getTextChars(26), 0, 0, 0, true, true, true, 1);
            showMessage(getTextChars(76), 0, 0, 0, true, true, true, 1);
            break;

	case 7:
            showMessage(getTextChars(21), 0, 0, 0, true, true, true, 1);
            screenStep = 5;
            animVariant = 0;
            alertX = sprites[0][1] - 60;
            alertY = sprites[0][2];
            try
            {
                // Reloads only the first two win.bin entries, the same ones loadWinImages puts in
                // lifeIcon and alertImage.
                openDataFile("/win.bin");
                lifeIcon = loadImage("/win.bin", 0);
                alertImage = loadImage("/win.bin", 1);
                closeDataFile();
            }
	    catch (Exception e)
	    {
	    }
            alertActive = true;
            frameStart = System.currentTimeMillis();
            // The alert starts 60 px left of the player and moves 4 px per frame, reaching the
            // player after 15 frames.
            while (alertX < sprites[0][1])
            {
                alertX += 4;
                repaintSafely();
                long sleepTime = 50L - (System.currentTimeMillis() - frameStart);
                if (sleepTime <= 0) sleepTime = 1;
                try
                {
                	Thread.sleep(sleepTime);
                }
	    	catch (Exception ex){
	    	}
                frameStart = System.currentTimeMillis();
                Thread.yield();
            }
            frameStart = System.currentTimeMillis();
            arrowVisible = true;
            // It then travels 80 px more while rising 3 px per frame, which takes 20 frames and
            // lifts it 60 px.
            while (alertX < sprites[0][1] + 80)
            {
                alertX += 4;
                alertY -= 3;
                repaintSafely();
                long sleepTime = 50L - (System.currentTimeMillis() - frameStart);
                if (sleepTime <= 0) sleepTime = 1;
                try
                {
                	Thread.sleep(sleepTime);
                }
	    	catch (Exception ex)
	    	{
	    	}
                frameStart = System.currentTimeMillis();
                Thread.yield();
            }
            showMessage(getTextChars(35), 0, 0, 0, true, true, true, 1);
            break;

	case 8:
            showMessage(getTextChars(49), 0, 0, 0, true, true, true, 0);
            showMessage(getTextChars(37), 0, 0, 0, true, true, true, 1);
            showMessage(getTextChars(56), 0, 0, 0, true, true, true, 0);
            showMessage(getTextChars(11), 0, 0, 0, true, true, true, 3);
            showMessage(getTextChars(36), 0, 0, 0, true, true, true, 1);
            showMessage(getTextChars(15), 0, 0, 0, true, true, true, 3);
            showMessage(getTextChars(23), 0, 0, 0, true, true, true, 1);
            showMessage(getTextChars(14), 0, 0, 0, true, true, true, 3);
            showMessage(getTextChars(20), 0, 0, 0, true, true, true, 1);
            showMessage(getTextChars(10), 0, 0, 0, true, true, true, 3);
            showMessage(getTextChars(57), 0, 0, 0, true, true, true, 0);
            showMessage(getTextChars(12), 0, 0, 0, true, true, true, 3);
            showMessage(getTextChars(52), 0, 0, 0, true, true, true, 0);
            showMessage(getTextChars(13), 0, 0, 0, true, true, true, 3);
            showMessage(getTextChars(31), 0, 0, 0, true, true, true, 1);
            break;
        }
    }
	
	private static void onPlayerHit()
	{
		final short player[] = sprites[0];
		// With invulnerable set the life count is kept, but the effect, the bounce and the hit count
		// below still happen.
		if(!invulnerable)
			player[20]--;
		spawnParticles(0, player[1], player[2], 2, 0);
		// While player[22] is already 2, further hits neither reset the 3000 in slot 23 nor
		// play sound 6 again.
		if(player[22] != 2)
		{
			player[22] = 2;
			player[23] = 3000;
			// no lives left
			if(player[20] < 0)
			{
				boolean savedSfxOn = sfxOn;
				// With restoreAudio on, sound 6 plays with sfxOn forced on, and the saved value is
				// put back right after.
				if(restoreAudio)
					sfxOn = true;
				playSound(6);
				sfxOn = savedSfxOn;
			}
		}
		// bounce back with at least a minimum speed, or stop when no lives are left
		playerSpeedX = player[20] >= 0 ? -playerSpeedX : 0;
		// A playerSpeedX of 0 stays 0, since neither branch applies. A playerSpeedX of 20 becomes -20
		// above and then -48 here.
		if(playerSpeedX > 0 && playerSpeedX < 48)
			playerSpeedX = 48;
		else if(playerSpeedX < 0 && playerSpeedX > -48)
			playerSpeedX = -48;
		// Slot 13 gets the speed divided by 16, with the shift rounding down: -48 gives -3 and -50
		// gives -4.
		player[13] = (short)(playerSpeedX >> 4);
		if(player[20] < 0)
		{
			playerSpeedY = 0;
			player[14] = 0;
		}
		// Counts every hit in column 6 of the levelTable row picked by saveData[10], even while
		// invulnerable.
		levelTable[saveData[10]][6]++;
	}
	
	private  static void showContinuePrompt()
	{
		// promptBlocked stops a second prompt while one is showing. promptPending is cleared and
		// promptShowing and promptBlocked are set before the message; all three are clear after it.
		if(promptBlocked)
			return;
 
		promptPending = false;
		promptShowing = true;
		promptBlocked = true;
 
		stopMusic();
  
		hintText = null;

		showMessage("\u6309\u786e\u5b9a\u952e\u7ee7\u7eed".toCharArray(), screenHeight2 >> 1, screenWidth2 - 20, 40, true, false, false, -1);
  
		// Music is restarted with true only in states 2 and 13.
		if(state != 2 && state != 13)
			playMusic(false);
		else
			playMusic(true);

		promptPending = false;
		promptBlocked = false;
		promptShowing = false;

		repaintSafely();  
	}   
    
    public final void hideNotify()
    {
	// promptPending stays set until showContinuePrompt clears it, so showNotify repaints on each return
	// until then.
	promptPending = true;
	stopMusic();
    }    

    public final void showNotify()
	{
	if(promptPending) 
	{ 
	    repaintSafely();
	}    
    }
}
