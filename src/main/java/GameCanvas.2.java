import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
  private static TheMidlet midlet;
  public static GameCanvas instance;
  private static volatile boolean running = true;
  private static volatile boolean suspended = false;
  private static volatile Thread thread = null;
  private static long lastTickTime;
  private static volatile int activeMenuIndex;
  private static int pendingMenuIndex = -1;
  private static String playerName;
  private static Form settingsForm;
  private static Command resumeCommand;
  private static int screenWidth;
  private static int screenHeight;
  private static int textWidth;
  private static int frameDelay;
  private static boolean levelStarted;
  private static int[] saveData;
  private static int[][] levelRecords;
  private static int spawnX = 64;
  private static int spawnY = 64;
  private static int tileShift;
  private static int scrollX;
  private static int scrollY;
  private static int scrollTargetX;
  private static int scrollTargetY;
  private static short[][] layoutOffsets;
  private static short[][] layoutSizes;
  private static int tickCount;
  private static Random randomGenerator;
  private static int spriteDataCount;
  private static byte[][] spriteData;
  private static int[] spriteOffsets;
  private static String spriteFile;
  private static short[][] entities;
  private static Image hudBarImage;
  private static Image hudFrameImage;
  private static Image diskImage;
  private static boolean loading;
  private static int particleCount;
  private static short[][] particles;
  private static Image particleFrame2;
  private static Image particleFrame1;
  private static Image particleFrame0;
  private static int particleCapacity;
  private static boolean menuVisible;
  private static int[] menuHintLines;
  private static int[] loginHintLines;
  private static char[] menuHintChars;
  private static char[] loginHintChars;
  private static Image[] fontImages;
  private static String[] fontCharsets;
  private static int[][] fontGlyphData;
  private static short[] fontLineHeights;
  private static boolean[] fontFlags;
  private static int[][] fontGlyphWidths;
  private static short[] fontSpacings;
  private static long playTime;
  private static int[] labelWidths;
  private static char[][] labels;
  private static Image hudImage;
  private static Image hudSideImage;
  private static Image hudBackImage;
  private static Image[] hudIcons;
  private static Image hudPanelImage;
  private static Image textBoxImage;
  private static byte[] textBoxData;
  private static Image softkeyLeftImage;
  private static Image softkeyRightImage;
  private static Image arrowLeftImage;
  private static Image arrowRightImage;
  private static Image arrowUpImage;
  private static Image arrowDownImage;
  private static Image hudMarkerImage;
  private static Image hudDigitsImage;
  private static Image hudLabelImage;
  private static int textBoxX;
  private static int panelX;
  private static char[] timerChars;
  private static int timerX;
  private static int[] bannerY;
  private static int[] bannerTargetY;
  private static int[] bannerLengths;
  private static char[][] bannerText;
  private static int[] hudIconWidths;
  private static int[] hudIconHeights;
  private static int[] hudIconX;
  private static int[] hudIconY;
  private static int[] hudIconTimers;
  private static int currentLevel;
  private static Image cursorImage;
  private static Image starEmptyImage;
  private static Image starFullImage;
  private static int menuDirection;
  private static int menuTick;
  private static int menuSlide;
  private static int menuOffset;
  private static int menuScroll;
  private static int menuIndex2;
  public static boolean audioAvailable;
  private static boolean soundEffectsEnabled;
  public static boolean musicEnabled;
  private static boolean vibrationEnabled;
  private static boolean hintsEnabled;
  private static boolean hardMode;
  private static int savedScore;
  private static int savedTime;
  private static int settingsFlags;
  private static int musicVolume;
  private static int[] softkeyCodes;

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

    int fontCount = 3;
    fontImages = new Image[3];
    fontCharsets = new String[3];
    fontGlyphData = new int[3][];
    fontLineHeights = new short[3];
    fontFlags = new boolean[3];
    fontGlyphWidths = new int[3][];
    fontSpacings = new short[3];
    openDataFile("/font.bin");
    int[] smallFontColors = { 0xff00ff, 0xffff00 };
    loadFont(0);
    int[] mediumFontColors = { 0xff00ff, 0xffff00 };
    loadFont(1);
    int[] titleFontColors = { 0xff00ff, 0x000000, 0xffffff, 0xb5cfff };
    loadFont(2);
    closeDataFile();

    // Default flags: bit 0x1 is music and 0x10 is vibration. Bit 0x2 (sound effects) and 0x8
    // (hints) stay clear, so those start off.
    settingsFlags |= 0x10;
    settingsFlags |= 0x1;
    settingsFlags |= 0x4;

    saveData = new int[12];
    for (int index = 0; index < saveData.length; index++) {
      saveData[index] = 0;
    }

    levelRecords = new int[11][];
    for (int level = 0; level < 11; level++) {
      levelRecords[level] = new int[12];
      for (int index = 0; index < 12; index++) {
        levelRecords[level][index] = 0;
      }
    }

    RecordStore recordStore = null;
    boolean restoreFailed = false;
    try {
      recordStore = RecordStore.openRecordStore("game", true);
      // Reading record 1 throws if it has never been written. That leaves restoreFailed set, so
      // the defaults below are applied.
      recordStore.getRecord(1);
      Object restored = null;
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
      soundEffectsEnabled = (settingsFlags & 2) > 0;
      musicEnabled = (settingsFlags & 1) > 0;
      musicVolume = 50;
      vibrationEnabled = (settingsFlags & 0x10) > 0;
      hintsEnabled = (settingsFlags & 8) > 0;
      hardMode = false;
      savedScore = 0;
      savedTime = 0;
    }

    loginHintChars = getTextChars(93);
    loginHintLines = wrapText(loginHintChars, '\0', textWidth - 16, 80, 1);
    levelStarted = false;
    // Menu 5 is the state shown during loading; it is switched to 0 once loading finishes.
    pendingMenuIndex = 5;
    activeMenuIndex = 5;
    tickCount = 0;
    loading = false;
    repaintSafely();
    try {
      Thread.sleep(1L);
    } catch (Exception _ex) {
    }
    frameDelay = 20;
    tileShift = 1;
    // Stops at the first shift where 16 >> tileShift is no longer above 1, so tileShift ends as 4
    // (16 >> 4 == 1), i.e. log2 of 16.
    for (int tileSizeHalf = 16; tileSizeHalf >> tileShift > 1; tileShift++) {
    }

    String musicVolumeText;
    // The property must be a decimal integer; parseInt throws on anything else, and nothing here
    // catches it.
    if ((musicVolumeText = ((MIDlet) midlet).getAppProperty("MusicVolume")) != null) {
      musicVolume = Integer.parseInt(musicVolumeText);
    }

    String softkeyLeftText;
    if ((softkeyLeftText = ((MIDlet) midlet).getAppProperty("SoftkeyL")) != null) {
      softkeyCodes[0] = Integer.parseInt(softkeyLeftText);
    }

    String softkeyRightText;
    if ((softkeyRightText = ((MIDlet) midlet).getAppProperty("SoftkeyR")) != null) {
      softkeyCodes[1] = Integer.parseInt(softkeyRightText);
    }

    for (int group = 0; group < 3; group++) {
      for (int sprite = 0; sprite < layoutOffsets[group].length; sprite++) {
        // The layout tables hold percentages of the screen height and are scaled in place, e.g. 25
        // at a 208-pixel height becomes 52. Running this a second time would scale the values
        // again.
        layoutOffsets[group][sprite] = (short) (layoutOffsets[group][sprite] * screenHeight / 100);
        layoutSizes[group][sprite] = (short) (layoutSizes[group][sprite] * screenHeight / 100);
      }
    }

    entities = new short[250][];
    short[] playerSprite;
    (playerSprite = createSprite(0, spawnX, spawnY, 0))[10] = 0;
    playerSprite[12] = 30;
    playerSprite[11] = 30;
    playerSprite[8] = 56;
    playerSprite[9] = 56;
    // Hard mode changes these two player fields; in the default branch hardMode is false.
    playerSprite[21] = hardMode ? (short) 5 : (short) 1;
    playerSprite[19] = hardMode ? (short) 31 : (short) 0;
    scrollY = 0;
    scrollX = 0;
    scrollTargetY = 0;
    scrollTargetX = 0;

    particles = new short[particleCapacity][];
    particleCount = 0;

    // A failed particle load is swallowed, and any frames not yet loaded stay null.
    try {
      openDataFile("/particle.bin");
      particleFrame0 = loadImage("/particle.bin", 0);
      particleFrame1 = loadImage("/particle.bin", 1);
      particleFrame2 = loadImage("/particle.bin", 2);
      closeDataFile();
    } catch (Exception _ex) {
    }

    playTime = 0L;

    timerChars = "00:00".toCharArray();
    // Subtraction binds tighter than >>, so this centers the text, e.g. (176 - 40) >> 1 = 68. The
    // same pattern centers items below.
    timerX = screenWidth - measureText(2, timerChars, 0, timerChars.length) >> 1;

    for (int group = 0; group < 2; group++) {
      // Both banners start 61 pixels above the top edge.
      bannerTargetY[group] = -61;
      bannerY[group] = bannerTargetY[group];
      for (int index = 0; index < bannerLengths[group]; index++) {
        bannerText[group][index] = 'A';
      }
    }

    // An exception here skips every later HUD and text box load. Those images then stay null and
    // the icon sizes stay 0.
    try {
      hudImage = loadImage("/hud.png", -1);
      hudSideImage = loadImage("/hud_lr.png", -1);
      openDataFile("/hud.bin");
      hudFrameImage = loadImage("/hud.bin", 0);
      hudBarImage = loadImage("/hud.bin", 1);
      hudPanelImage = loadImage("/hud.bin", 2);
      hudDigitsImage = loadImage("/hud.bin", 3);
      hudLabelImage = loadImage("/hud.bin", 4);
      hudMarkerImage = loadImage("/hud.bin", 5);
      hudBackImage = loadImage("/hud.bin", 6);
      hudIcons = new Image[4];
      hudIcons[0] = loadImage("/hud.bin", 7);
      hudIcons[1] = loadImage("/hud.bin", 17);
      hudIcons[2] = loadImage("/hud.bin", 18);
      hudIcons[3] = loadImage("/hud.bin", 19);
      for (int index = 0; index < 4; index++) {
        hudIconWidths[index] = hudIcons[index].getWidth();
        hudIconHeights[index] = hudIcons[index].getHeight();
      }

      arrowLeftImage = loadImage("/hud.bin", 8);
      arrowRightImage = loadImage("/hud.bin", 9);
      arrowUpImage = loadImage("/hud.bin", 10);
      arrowDownImage = loadImage("/hud.bin", 11);
      softkeyLeftImage = loadImage("/hud.bin", 12);
      softkeyRightImage = loadImage("/hud.bin", 13);
      starEmptyImage = loadImage("/hud.bin", 14);
      starFullImage = loadImage("/hud.bin", 15);
      cursorImage = loadImage("/hud.bin", 16);
      closeDataFile();
      openDataFile("/textbox.bin");
      textBoxImage = loadImage("/textbox.bin", 0);
      textBoxData = loadResource("/textbox.bin", 1);
      closeDataFile();
    } catch (Exception _ex) {
    }

    textBoxX = screenWidth - 82 >> 1;
    panelX = screenWidth - 72 >> 1;
    hudIconX = new int[4];
    hudIconY = new int[4];
    hudIconTimers = new int[4];
    // The first three HUD icons start just off the left edge, above the bottom margin. The fourth
    // is centered and starts below the screen.
    for (int group = 0; group < 3; group++) {
      hudIconX[group] = -hudIconWidths[group];
      hudIconY[group] = screenHeight - hudIconHeights[group] - 4;
    }
    hudIconX[3] = screenWidth - hudIconWidths[3] >> 1;
    hudIconY[3] = screenHeight + hudIconHeights[3];

    advanceProgress(10);
    new Command(String.valueOf(getTextChars(125)), 2, 1);
    resumeCommand = new Command(String.valueOf(getTextChars(123)), 4, 1);
    settingsForm = null;

    advanceProgress(10);
    loadData();
    advanceProgress(10);
    // Clears the low nine bits of saveData[11] and keeps the rest.
    saveData[11] = saveData[11] & 0xFFFFFE00;

    menuIndex2 = 0;
    currentLevel = saveData[10];
    // Moves on past a level whose record slot 11 is positive, but only while saveData[10] is below
    // 10, so the index stays within the 11 level records. loadData must leave saveData[10] in
    // 0..10.
    if (levelRecords[currentLevel][11] > 0 && saveData[10] < 10) {
      currentLevel++;
    }
    int levelIndex = 0;

    advanceProgress(10);
    // Incremented once on every initialization.
    saveData[2]++;
    randomGenerator = new Random();
    // A fixed seed gives the same random sequence on every start.
    randomGenerator.setSeed(700020007L);
    advanceProgress(10);

    spriteData = new byte[spriteDataCount][];
    advanceProgress(10);

    labels = new char[labelWidths.length][];
    for (int index = 0; index < labels.length; index++) {
      labels[index] = getTextChars(103 + index);
    }
    advanceProgress(10);

    openDataFile(spriteFile);
    for (int spriteType = 0; spriteType < spriteOffsets.length; spriteType++) {
      spriteData[spriteType] = loadResource(spriteFile, spriteType);
    }
    closeDataFile();
    advanceProgress(10);

    menuScroll = 0;
    menuOffset = 0;
    menuDirection = 1;
    menuTick = 0;
    menuSlide = -8;
    menuVisible = false;

    loading = false;
    menuHintChars = getTextChars(93);
    menuHintLines = wrapText(menuHintChars, '\0', textWidth - 16, 80, 1);

    // Without audio, music and effects are forced off whatever the flags say.
    if (audioAvailable) {
      musicEnabled = (settingsFlags & 1) != 0;
      soundEffectsEnabled = (settingsFlags & 2) != 0;
      playMusic(true);
    } else {
      musicEnabled = false;
      soundEffectsEnabled = false;
    }

    activeMenuIndex = 0;

    // Resets the tick clock so the loading time is not counted as elapsed game time.
    lastTickTime = System.currentTimeMillis();
  }

  public final synchronized void shutdown() {
    lightsOff();
    // Thread is volatile, so other threads see this null at once.
    thread = null;
    System.gc();
    System.gc();
    System.gc();
    System.gc();
  }
}
