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

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    private static TheMidlet midlet;
    private static Display display;
    public static GameCanvas instance;
    /**
     * Volatile so that a change made on one thread is seen by another without locking.
     */
    private static volatile boolean running        = true;
    private static volatile boolean paused         = false;
    /**
     * startThread creates and starts a thread only while this is null.
     */
    private static volatile Thread thread          = null;
    private static long startTime;
    private static boolean isFirstInstance;
    private static volatile boolean busy;
    private static boolean loaded;
    private static boolean spriteLoaded = false;
    private static volatile int state;
    /**
     * -1 marks no screen; the constructor sets currentScreen to 0.
     */
    private static int currentScreen = -1;
    private static int previousScreen = -1;
    private static int selectedItem = 0;
    private static int topItem = 0;
    private static int itemCount = 0;
    private static String message;
    private static int messageTimer = 0;
    private static String title;
    private static Form form;
    private static Command command;
    private static int command2;
    private static int elapsed;
    private static int screenWidth;
    private static int screenHeight;
    private static int screenWidth2;
    private static int screenHeight2;
    private static int offsetY;
    private static boolean fullScreen;
    /**
     * Requests a start; startThread clears it at the moment it creates the thread.
     */
    private static boolean pendingStart = false;
    private static int[] flags;
    private static int[][] levelTable;
    private static int keyAction;
    private static long keyTime;
    private static int hpMax;
    private static int idleTicks;
    private static boolean frozen = false;
    private static int gridCols = 72;
    private static int margin = 8;
    private static int gridRowSize = 45;
    private static int hudRows = 6;
    private static int chunkSize = 64;
    private static int chunkRows = 64;
    private static int mapCols = 0;
    private static int mapRows = 0;
    /**
     * Each of these holds three entries, matching the three rows of enemyStats, blockTiles and the
     * palettes.
     */
    private static int[] levelCosts = {56, 33, 28};
    private static int[] frameDelays = {8, 9, 7};
    private static byte[] colorA = {60, 34, 48};
    private static byte[] colorB = {35, 35, 49};
    private static int tileShift = 0;
    private static int camOffsetX;
    private static int camOffsetY;
    private static int viewTileX;
    private static int viewTileY;
    private static int ammo;
    private static int ammoMax;
    private static int animFrame2;
    private static int burstCount;
    private static byte[][] tileData;
    private static byte[] blockIndex;
    private static byte[][] tileCache;
    private static int animIndex;
    private static boolean animating;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Image tileSheet;
    private static int phase;
    private static int cacheX;
    private static int cacheY;
    private static int[] dirtyRects;
    private static int dirtyCount;
    private static int layerCount;
    private static Image[] layerImages;
    private static Image logoImage;
    private static Graphics auxGraphics;
    /**
     * Rows differ in length (5, 3, 3). enemyOffsets and animMasks have the same shape, so an index
     * valid in a row of one table is valid in the matching row of the others.
     */
    private static short[][] enemyStats = {{95, 75, 0, 10, 20}, {75, 50, 0}, {0, 100, 0}};
    private static short[][] enemyOffsets = {
        {-40, -30, -25, -25, -25},
        {-40, -30, -25},
        {-40, -30, -25},
    };
    /**
     * The nonzero masks are one less than a power of two (3, 7, 15). ANDing a value with one keeps
     * it in 0..mask; for example, 13 & 7 is 5.
     */
    private static short[][] animMasks = {
        {0, 0, 3, 7, 15},
        {0, 0, 0},
        {0, 0, 0},
    };
    private static int[] animCounters = new int[5];
    private static long frameCounter = 0;
    private static int queueCapacity = 5;
    private static int fadeCounter = 0;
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
    private static boolean[] connectionReady = new boolean[queueCapacity];
    private static int animFrame;
    private static int animTick = 0;
    private static int cursorX;
    private static int cursorY;
    private static int fadeAlpha;
    private static int fadeTimer;
    private static int screenType;
    private static Image introImage;
    private static int animLength;
    private static int bossPhase;
    private static int bossTimer;
    private static int bossHealth;
    private static boolean bossActive;
    private static Random random;
    private static long frameStart = 0;
    private static int lastKey = -1;
    private static int fpsTarget = 10;
    private static byte[][] soundData;
    /**
     * The first five rates are zero; only the last three are nonzero.
     */
    private static int[] soundRates = {0, 0, 0, 0, 0, 2300, 3242, 2211};
    private static String sfxPath = "/sfx.bin";
    private static Player musicPlayer;
    private static Player musicPlayer2;
    /**
     * Starts at -1, which is not an index into musicPaths.
     */
    public static int currentMusic = -1;
    private static String[] musicPaths = {"/joe_gravo.mid", "/joe_gravo2.mid", "/joe_gravo3.mid", "/joe_gravoM.mid"};
    private static short[][] mapLayers;
    private static int camScrollLimit;
    private static int playerIndex;
    private static int creditIndex;
    private static int creditTimer;
    private static int creditLayout;
    private static int creditX;
    private static int comboCount;
    private static int comboTimer;
    private static int[][] blockTiles = {{80, 81}, {55, 56, 57, 58, 60}, {29, 30}};
    private static int[] bobOffsets = {64, 16, 116, 116, 116, 16, 16, 0, 0, 0, 24};
    private static int bobPhase = 0;
    private static Image arrowImage;
    private static Image alphaLayerA;
    private static Image alphaLayerB;
    private static Image buttonImage;
    private static int cooldown;
    private static Image cursorImage = null;
    private static Image dropImageB;
    private static boolean loading = false;
    private static Image[] frameImages;
    private static short[][] frameRects;
    private static short[][][] animFrames;
    private static Image shadowImage;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int flashTimer;
    private static int flashColor;
    private static int lastVisible;
    private static boolean flashActive;
    private static int[] fadeValues = new int[4];
    private static boolean hasKey = false;
    private static boolean jumping = false;
    private static boolean jumping2 = false;
    private static boolean blocked = false;
    private static boolean hintShown = false;
    private static boolean introPlayed = true;
    private static boolean bossSeen = false;
    private static boolean alertActive = false;
    private static boolean arrowVisible = false;
    private static int inputMode = 0;
    private static short[][] particles;
    private static Image particleImage;
    private static Image objectImage;
    private static Image glowImage;
    private static int frameLimit = 30;
    private static int cameraMode;
    private static int colorIndex;
    /**
     * Three rows of six values each; paletteB has the same shape.
     */
    private static byte[][] paletteA = {{83, 14, 21, 56, 23, 24},
        {6, 7, 9, 13, 54, 59},
        {2, 6, 9, 10, 31, 33}};
    private static byte[][] paletteB = {{102, 13, 20, 57, 16, 15},
        {4, 5, 8, 12, 33, 71},
        {1, 5, 7, 8, 34, 41}};
    private static byte[] fileBytes;
    /**
     * Ascending, with Integer.MAX_VALUE last, so no int is greater than the final entry.
     */
    private static int[] angleTable = {0, 83, 185, 352, 787, Integer.MAX_VALUE};
    private static boolean airborne;
    private static boolean isLoaded;
    private static short[] shortTable;
    private static int encodeIndex;
    private static int decodeIndex;
    private static int bounceCount;
    private static int contactType;
    private static byte[] codeBytes = {0xa, 0x1f, 0x29, 0xE, 0x25, 0x28, 0x2, 0x20, 0x1a,
         0x6, 0x1C, 0x4, 0x7, 0x13, 0x1, 0x4, 0x13, 0xE, 0x5, 0xA,
         0x4, 0x5, 0x5, 0x18, 0xD, 0x0, 0x28, 0x9, 0x6, 0x29, 0x8,
         0x12, 0x29};
    private static int[] priceTable = {750, 500, 250};
    /**
     * Static fields are initialized in declaration order, so priceTable must come first. Here 3 *
     * 500 gives 1500, and lineHeight gets 500.
     */
    private static int baseSpacing = 3 * priceTable[1];
    private static int lineHeight = priceTable[1];
    private static boolean fromIntro;
    private static boolean showScore;
    private static boolean drawingText = false;
    private static int[] captionLayout;
    private static int[] hintLayout;
    private static char[] captionText;
    private static char[] textBuffer;
    private static int dialogType;
    private static int creditTextX;
    private static int creditTextY;
    private static int[] cachedData;
    private static Image[] glyphImages;
    private static String[] glyphChars;
    private static int[][] glyphCodes;
    private static short[] glyphMetrics;
    private static boolean[] glyphFlags;
    private static int[][] glyphWidths;
    private static short[] fontMetrics;
    private static int blinkPhase = 0;
    private static int[] routeIdsA = {158, 159, 160, 161, 162};
    private static int[] routeIdsB = {
         163, 174, 177, 178, 179, 180, 181, 182, 183, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 175, 176
    };
    private static String statusText;
    private static long statusTime;
    private static int[] glyphIdx = {106, 105, 108, 104, 103, 107, 109};
    private static char[][] menuTexts;
    private static Image menuBackground;
    private static Image menuTitleImage;
    private static Image menuCursorImage;
    private static Image[] menuIcons;
    private static Image panelImage;
    private static Image panelBorderImage;
    private static byte[] panelLayout;
    private static Image heartImage;
    private static Image coinImage;
    private static Image keyImage;
    private static Image bombImage;
    private static Image clockImage;
    private static Image starImage;
    private static Image digitImage;
    private static Image arrowLeftImage;
    private static Image arrowRightImage;
    private static Image pauseImage;
    private static int hudMode;
    private static int[][] cursorOffsets = {{1, 3}, {18, 9}, {7, 4}, {22, 18}};
    private static int[] barWidths = {7, 14, 20, 27, 36};
    private static int barValue;
    private static int barTarget;
    private static int barTimer = 0;
    private static char[] scoreText;
    private static int scoreLength;
    private static int[] counters = new int[2];
    private static int[] pending = new int[2];
    private static int[] levels = new int[2];
    private static int[] hitTimers = new int[2];
    private static int[] flags2 = {-1, -1};
    private static int[] knockX = new int[2];
    private static int[] knockY = new int[2];
    private static int dirty2 = 0;
    private static int[] labelLengths = {3, 5};
    /**
     * The buffers take their lengths from labelLengths (3 and 5 chars), which must therefore be
     * declared above.
     */
    private static char[][] labelText = {new char[labelLengths[0]], new char[labelLengths[1]]};
    private static int alertState = 0;
    private static int[] cardW = {1, 1, 1, 1};
    private static int[] cardH = {1, 1, 1, 1};
    private static int[] cardOffX = new int[4];
    private static int[] cardOffY = new int[4];
    private static int[] cardColumns;
    private static int[] cardRows;
    private static int[] cardStates;
    private static int activeSlot;
    private static long elapsedTime = 0;
    private static int lastSecond = 0;
    private static int lastMinute = 0;
    private static Image cloudImage;
    private static Image sunImage;
    private static Image hillImage;
    private static Image treeImage;
    private static Image groundImage;
    private static Image skyImage;
    private static Image waterImage;
    private static int cloudX;
    private static int cloudY;
    private static int cloudSpeed;
    private static byte[] spriteCodes = { 0x2f, 0x21, 0x2f, 0x12, 0x01, 0x1f, 0x12, 0x1f,
        0x11, 0x1f, 0x21, 0x32, 0x2f, 0x22, 0x2f, 0x11, 0x21, 0x2f, 0x32,
        0x3f, 0x32, 0x3f
    };
    private static Image playerImage;
    private static Image enemyImage;
    private static Image itemImage;
    private static Image effectImage;
    private static int lifes;
    private static Image bgFarImage;
    private static Image bgNearImage;
    private static Image platformImage;
    private static Image ladderImage;
    private static Image doorImage;
    private static Image spikeImage;
    private static Image springImage;
    private static Image crateImage;
    private static Image barrelImage;
    private static Image gemImage;
    private static Image potionImage;
    private static Image shieldImage;
    private static Image bulletImage;
    private static Image explosionImage;
    private static Image smokeImage;
    private static Image sparkImage;
    private static Image bossImage;
    private static Image bossBulletImage;
    private static Image gateImage;
    private static Image flagImage;
    private static int[] effectFrames;
    private static int effectX;
    private static int effectY;
    private static int effectTimer;
    private static int effectType;
    private static int bulletTimer = 0;
    private static int bombCount    = 0;
    private static Image settingsBackground;
    private static Image settingsTitle;
    private static Image settingsCursor;
    private static Image settingsOn;
    private static Image settingsOff;
    private static Image settingsBar;
    private static int fontSize     = 8;
    private static String[] mainMenuLabels = {"/setting_music", "/setting_sounds", "/setting_volume", "/setting_vibra", "/setting_flash", "/setting_size", "/setting_invul", "/setting_back"};
    private static String[] optionLabels = {"/setting_full", "/setting_1", "/setting_2", "/setting_3"};
    private static String[] helpLabels = {"/setting_on", "/setting_off"};
    private static Image[] settingImages;
    private static Image[] sizeImages;
    private static Image[] toggleImages;
    private static Image[] valueImages;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuItemHeight;
    private static int menuTop;
    private static int menuScroll;
    private static int menuCount;
    private static int menuSelection;
    private static int menuState = -1;
    private static int activeMenu;
    private static int menuTimer;
    private static int volumeLevel;
    private static int screenSize;
    private static int flashSetting;
    public static boolean soundEnabled;
    private static boolean sfxOn;
    public static boolean musicOn;
    private static boolean vibrationOn;
    private static boolean hintsOn;
    private static boolean engineOff;
    private static boolean autoEnable;
    private static int optionMask;
    private static int optionIndex;
    private static int volume = 160;
    private static int volumeStep = 50;
    private static byte[] fontBytes;
    private static int[] fontOffsets = {-6, -7};
    private static Font font;
    private static int fontHeight;
    private static char[][] fontGlyphs;
    private static int[] glyphWidths2;
    private static DataInputStream dataStream;
    private static int resourceRemaining = -1;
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
    private static int angle;
    private static int chunkStart;
    private static int bitByte;
    private static int bitIndex;
    /**
     * ANDing with this keeps only the low 16 bits.
     */
    private static int colorMask = 0xFFFF;
    private static int[] crcTable;
    private static byte[] animScript;
    private static int animOffset;
    private static int animLength2;

    static {
        int[] sizes = {103, 72, 42};
        "-".toCharArray();
        "|$$$}rstuvwxyz{$$$$$$$>?@ABCDEFGHIJKLMNOPQRSTUVW$$$$$$XYZ[\\]^_`abcdefghijklmnopq".toCharArray();
    }

    /**
     * Size 1 loads nothing. Other sizes use two entries of /font.bin: the image at 2*size and the
     * stream data at 2*size+1. For example, size 2 uses entries 4 and 5.
     */
    private static void loadFont(int size) {
        if (size == 1) return;
        Image file = loadImage("/font.bin", size << 1);
        ByteArrayInputStream stream = new ByteArrayInputStream(loadResource("/font.bin", (size << 1) + 1));
        loadFont(size, file, stream, true);
    }

/**
 * Stores midlet and display in static fields through this, so each new instance replaces the
 * shared ones and becomes instance. It starts in state 5 on screen 0.
 */
public GameCanvas(TheMidlet midlet, Display display) {
    int[] circleOffsets = {0, -32, 9, -30, 18, -25, 25, -18, 30, -9,
        32, 0, 30, 9, 25, 18, 18, 25, 9, 30,
        0, 32, -9, 30, -18, 25, -25, 18, -30, 9,
        -32, 0, -30, -9, -25, -18, -18, -25, -9, -30};
     this.midlet = midlet;
    this.display   = display;
    instance       = this;
    state = 5;
    currentScreen = 0;
    busy   = false;
    isFirstInstance = false;
    loaded = false;
    // Asks for the small plain system font (face 0, style 0, size 8). Falls back to the default
    // font if null is returned, then caches its height.
    font = Font.getFont(0, 0, 8);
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

}
