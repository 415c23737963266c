import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields, so every instance shares one game; instance gives other
 * code access to the canvas.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    public static GameCanvas instance;
    private static volatile boolean running = true;
    private static volatile boolean suspended = false;
    private static long engageAmount;
    private static boolean loading2;
    private static boolean needsRedraw;
    private static boolean keyLocked = false;
    private static volatile int displayState;
    private static int canvasState = -1;
    private static int challengeMode = 0;
    private static int challengeType = 0;
    private static int actMachineIndex;
    private static int[] stateFlags;
    private static int tileCount = 72;
    private static int tilesPerRow = 8;
    private static int miniMapWidth = 45;
    private static int miniMapHeight = 6;
    private static int startX = 64;
    private static int startY = 64;
    private static int mapWidth = 0;
    private static int mapHeight = 0;
    private static int tileShift;
    private static byte[][] tileBitmaps;
    private static byte[] BlockArr;
    private static Image tileImage;
    private static int touchBlock;
    private static Image[] txtCurTime;
    private static int animTick;
    private static short[][] objects;
    private static int spawnRangeMin;
    private static int spawnRangeMax;
    private static Image firstWorldAlpha;
    private static Image secondWorldAlpha;
    private static Image playerImage;
    private static Image[] animImages;
    private static short[][] anim;
    private static short[][][] imgAnim;
    private static Image loopImage;
    private static int touchOwner;
    private static boolean playerStatusBit;
    private static short[][] particles;
    private static int maxParticles;
    private static int effectCounter;
    private static byte[][] primaryTileIds;
    private static byte[][] secondaryTileIds;
    private static byte[] tileKinds;
    private static short[] shortTable;
    private static int defeatCount;
    private static int collectCount;
    private static int levelCounter;
    private static int levelSubCounter;
    private static char[] messageText;
    private static char[] captionText;
    private static int hitCounter;
    private static char[] timerText;
    private static int[] dx;
    private static int[] dy;
    private static int[] panelStates;
    private static int[] panelOffsetsX;
    private static int[] panelOffsetsY;
    private static int bonusCounter;
    private static long timeLimitMillis;
    private static int timeLimitSeconds;
    private static int timerMinutes;
    private static int specialItemState;
    private static int noticeTime;
    public static boolean soundOn;
    public static boolean vibraOn;
    private static byte[] configData;
    private static int configOffset;
    private static int configBitOffset;

    /**
     * Clears every object except the player and resets the player's state. Then it builds the
     * objects from record id of /obj.bin.
     */
    private static void loadBosses(int id) {
        for (int i = 1; i < objects.length; i++) {
            objects[i] = null;
        }
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        short[] player = objects[0];
        player[3] = 0;
        player[5] = 2;
        player[15] = 0;
        player[16] = 0;
        player[4] = 0;
        player[22] = 0;
        player[20] = 1;
        // Each record is five bytes: type, then x and y as little-endian words.
        byte[] tmp = load_resource("/obj.bin", id);
        int pos = 0;
        int slot = 0;
        while (pos < tmp.length) {
            // The shift binds after the addition, so the whole tile coordinate is scaled to
            // pixels. With tileShift 4, bytes 3 and 0 give 3 << 4 = 48.
            int x = ((tmp[pos + 2] & 0xff) << 8) + (tmp[pos + 1] & 0xff) << tileShift;
            int y = ((tmp[pos + 4] & 0xff) << 8) + (tmp[pos + 3] & 0xff) << tileShift;
            short[] t;
            if (tmp[pos] != 15) {
                t = createBosses(tmp[pos], x, y, slot);
            } else {
                t = objects[0];
            }
            // A null result ends the loading, and any remaining records are ignored.
            if (t == null) {
                break;
            }
            // Types 2 and 4, and type 1 in challenge mode, advance slot by two extra, so the next
            // record's slot is three further on.
            switch (tmp[pos]) {
                case 1:
                    if (challengeMode > 0) {
                        t[0] = 2;
                        t[4] = 6;
                        slot += 2;
                    } else {
                        t[4] = 7;
                    }
                    t[12] = 1000;
                    t[11] = 1000;
                    t[6] = -1;
                    break;
                case 2:
                    t[12] = 1000;
                    t[11] = 1000;
                    t[4] = 6;
                    t[6] = -1;
                    slot += 2;
                    break;
                case 3:
                    t[12] = 100;
                    t[11] = 100;
                    t[4] = 18;
                    break;
                case 4:
                    t[12] = 1000;
                    t[11] = 1000;
                    t[4] = 19;
                    t[6] = -1;
                    slot += 2;
                    break;
                case 5:
                    t[12] = 100;
                    t[11] = 100;
                    t[4] = 4;
                    t[6] = 0;
                    break;
                case 6:
                    t[12] = 100;
                    t[11] = 100;
                    t[4] = 20;
                    if (actMachineIndex != 0) {
                        t[6] = 0;
                    }
                    break;
                case 7:
                    t[12] = 300;
                    t[11] = 300;
                    t[10] = 4;
                    t[4] = 21;
                    t[6] = 0;
                    t[3] = (short) (t[2] - 40);
                    t[5] = 2;
                    break;
                case 8:
                    t[12] = 300;
                    t[11] = 300;
                    t[10] = 6;
                    t[4] = 22;
                    if (actMachineIndex == 1) {
                        t[2] -= 16;
                    }
                    break;
                case 9:
                    t[12] = 300;
                    t[11] = 300;
                    t[10] = 5;
                    t[4] = 23;
                    t[6] = 0;
                    t[3] = (short) (t[1] - 30);
                    t[5] = 2;
                    break;
                case 12:
                    // Type 12 gets the same setup as type 10, with x also moved right by 8.
                    t[1] += 8;
                    // falls through
                case 10:
                case 11:
                case 24:
                    t[12] = 1000;
                    t[11] = 1000;
                    t[4] = -1;
                    t[2] -= 80;
                    if (tmp[pos] == 11) {
                        t[1] += 8;
                    }
                    break;
                case 13:
                    t[12] = 3000;
                    t[11] = 3000;
                    t[10] = 1;
                    t[4] = 24;
                    t[3] = 0;
                    t[13] = 3;
                    break;
                case 14:
                    t[12] = 1000;
                    t[11] = 1000;
                    if (specialItemState == 0) {
                        t[4] = -1;
                        break;
                    }
                    t[4] = 9;
                    break;
                case 15:
                    startX = x;
                    startY = y;
                    objects[0][1] = (short) x;
                    objects[0][2] = (short) y;
                    break;
                case 16:
                    t[12] = 500;
                    t[11] = 500;
                    t[10] = 2;
                    t[4] = 24;
                    t[3] = 0;
                    t[13] = 1;
                    break;
                case 17:
                    t[12] = 500;
                    t[11] = 500;
                    t[10] = 3;
                    t[4] = 24;
                    t[5] = 6;
                    t[3] = 0;
                    t[13] = 3;
                    t[14] = (short) (t[1] - 64);
                    t[15] = (short) (t[1] + 96);
                    t[6] = 0;
                    break;
                case 18:
                case 23:
                    t[12] = 1000;
                    t[11] = 1000;
                    t[3] = 7;
                    t[4] = 25;
                    break;
                case 19:
                case 20:
                    t[12] = 1000;
                    t[11] = 1000;
                    t[4] = 27;
                    break;
                case 25:
                    t[4] = 2;
                    t[12] = 1000;
                    t[11] = 1000;
                    break;
                case 26:
                    t[4] = 1;
                    t[12] = 1000;
                    t[11] = 1000;
                    break;
                case 27:
                    t[4] = 3;
                    t[12] = 1000;
                    t[11] = 1000;
                    break;
                case 28:
                    t[12] = 1000;
                    t[11] = 1000;
                    t[4] = 5;
                    t[6] = -1;
                    break;
                case 31:
                    t[4] = 29;
                    t[12] = 1000;
                    t[11] = 1000;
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
                    t[12] = 1000;
                    t[11] = 1000;
                    t[4] = -1;
                    t[2] -= 80;
                    break;
                default:
                    break;
            }
            // Objects with no animation (t[4] is -1) get a fixed 16 by 128 box instead of a frame
            // size.
            if (t[4] != -1 && t[0] != 0) {
                t[8] = anim[t[4]][0];
                t[9] = anim[t[4]][1];
                // Shift the object vertically so that its centre lies in a tile of kind 1.
                if (t[0] != 5 && t[0] != 16 && t[0] != 31) {
                    int centerX = t[1] + (t[8] >> 1);
                    int centerY = t[2] + (t[9] >> 1);
                    int tile = tileAt((centerY >> tileShift) * mapWidth + (centerX >> tileShift));
                    // The tile kind is bits 8 to 13 of the tile's shortTable entry.
                    if ((shortTable[tile] & 0x3f00) >> 8 != 1) {
                        // This moves the centre forward to the next multiple of 16, then steps
                        // down one 16-pixel row at a time. For example, centerY 37 first becomes
                        // 48.
                        if ((centerY & 0xf) != 0) {
                            t[2] += 16 - (centerY & 0xf);
                            centerY += 16 - (centerY & 0xf);
                        }
                        for (int below = tileAt((centerY >> tileShift) * mapWidth + (centerX >> tileShift));
                                (shortTable[below] & 0x3f00) >> 8 != 1;
                                below = tileAt((centerY >> tileShift) * mapWidth + (centerX >> tileShift))) {
                            t[2] += 16;
                            centerY += 16;
                        }
                    } else {
                        // The centre is already on a kind-1 tile, so move up to the top edge of
                        // its 16-pixel row. For example, centerY 37 moves up by 5 to 32.
                        t[2] -= centerY & 0xf;
                    }
                }
                // For t[0] 13 the box shrinks to zero height at its old bottom edge. For 16 only
                // the bottom 32 pixels are kept.
                if (t[0] == 13) {
                    t[3] = 3;
                    t[2] += t[9];
                    t[9] = 0;
                } else if (t[0] == 16) {
                    t[3] = 3;
                    t[2] += t[9] - 32;
                    t[9] = 32;
                }
            } else if (t[4] == -1) {
                t[8] = 16;
                t[9] = 128;
            }
            pos += 5;
            slot++;
        }
    }

    /**
     * Loads act id. It shows the loading state and reloads world resources only when the world
     * changes. Then it resets per-act counters and the timer, and loads the map and objects.
     */
    private void loadACT(int id) {
        loading2 = true;
        messageText = null;
        captionText = null;
        canvasState = 19;
        displayState = 19;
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
        touchOwner = 0;
        // Acts map to a world index: id 7 gives 2, id 10 gives 0, and any other id gives id / 4
        // (so 5 gives 1 and 8 gives 2). The world resources below are reloaded only when this
        // differs from actMachineIndex.
        int id2 = id == 7 ? 2 : id >> 2;
        if (id == 10) {
            id2 = 0;
        }
        if (id2 != actMachineIndex) {
            if (animImages != null) {
                animImages = null;
            }
            if (imgAnim != null) {
                imgAnim = null;
            }
            if (anim != null) {
                anim = null;
            }
            System.gc();
            System.gc();
            System.gc();
            System.gc();
            try {
                byte[] tmp = load_resource(new StringBuffer("/anim").append(id2).append(".cfg").toString(), -1);
                String path = "";
                configData = tmp;
                configOffset = 0;
                configBitOffset = 0;
                int last = 0;
                // The readFrame calls must stay in this order, because each one takes the next
                // array from configData.
                int[] imageIds = readFrame();
                imgAnim = new short[imageIds.length][][];
                anim = new short[imageIds.length][];
                animImages = new Image[imageIds.length];
                for (int i = 0; i < imageIds.length; i++) {
                    int imageId = imageIds[i];
                    if (imageId == 0) {
                        byte[] data;
                        // The player image is built once and kept across worlds; it is never
                        // released here.
                        if (playerImage == null && (data = load_resource("/joe.bin", -1)).length > 0) {
                            int xpos = (data[0] & 0xff) * 3;
                            playerImage = createRotatedImage(data, 1, xpos, ((data[xpos + 1] & 0xff) << 8) + (data[xpos + 2] & 0xff),
                                    ((data[xpos + 3] & 0xff) << 8) + (data[xpos + 4] & 0xff), data, xpos + 5, 15, 6);
                        }
                        animImages[0] = playerImage;
                    } else {
                        // The source file changes at image ids 1, 10 and 18, and at 25 and 28 in
                        // world 2. Other ids keep reading the last opened file, at index imageId
                        // minus the id where that file began. For example, in world 2, id 26 reads
                        // index 8 of /l2.bin and id 28 reads index 7 of /l3.bin.
                        if (imageId == 1) {
                            path = "/lall.bin";
                            last = imageId;
                            openDataFile(path);
                        } else if (imageId == 10) {
                            advanceProgress(10);
                            path = "/hero.bin";
                            last = imageId;
                            openDataFile(path);
                        } else if (imageId == 18) {
                            advanceProgress(10);
                            path = new StringBuffer("/l").append(id2 + 1).append(".bin").toString();
                            last = imageId;
                            openDataFile(path);
                        } else if (imageId == 25 && id2 == 2) {
                            path = "/l2.bin";
                            last = imageId - 7;
                            openDataFile(path);
                        } else if (imageId == 28 && id2 == 2) {
                            path = "/l3.bin";
                            last = 21;
                            openDataFile(path);
                        }
                        animImages[imageId] = loadImage(path, imageId - last);
                    }
                }
                closeDataFile();
                int[] frameCounts = readFrame();
                // Each anim entry holds width, height and one extra value, then an x,y pair per
                // frame, so n frames need 3 + 2n shorts. anim[0] belongs to the player and has one
                // pair. frameCounts[0] and sequenceLengths[0] are never read, so imgAnim[0] stays
                // null.
                anim[0] = new short[5];
                for (int i = 1; i < frameCounts.length; i++) {
                    anim[i] = new short[3 + (frameCounts[i] << 1)];
                }
                int[] extras = readFrame();
                for (int i = 0; i < extras.length; i++) {
                    anim[i][2] = (short) extras[i];
                }
                int[] sequenceLengths = readFrame();
                for (int i = 1; i < sequenceLengths.length; i++) {
                    imgAnim[i] = new short[sequenceLengths[i]][];
                }
                int[] widths = readFrame();
                for (int i = 0; i < widths.length; i++) {
                    anim[i][0] = (short) widths[i];
                }
                int[] heights = readFrame();
                for (int i = 0; i < heights.length; i++) {
                    anim[i][1] = (short) heights[i];
                }
                int frame = 0;
                int[] offsetsX = readFrame();
                int[] offsetsY = readFrame();
                anim[0][3] = 0;
                anim[0][4] = 0;
                // Both player sizes come from the image height, which gives a square frame.
                anim[0][0] = (short) playerImage.getHeight();
                anim[0][1] = (short) playerImage.getHeight();
                for (int i = 1; i < anim.length; i++) {
                    // Offsets are taken in one run across all entries. If anim[1] has 2 frames it
                    // takes offsets 0 and 1, and anim[2] starts at offset 2.
                    int pairs = anim[i].length - 3 >> 1;
                    for (int p = 0; p < pairs; p++) {
                        anim[i][(p << 1) + 3] = (short) offsetsX[frame];
                        anim[i][(p << 1) + 4] = (short) offsetsY[frame];
                        frame++;
                    }
                }
                // These are six parallel columns. Step k of each imgAnim entry takes the same
                // index from all six, counting on through the entries in order.
                int[][] columns = new int[6][];
                for (int i = 0; i < 6; i++) {
                    columns[i] = readFrame();
                }
                int entry = 0;
                for (int i = 1; i < imgAnim.length; i++) {
                    for (int k = 0; k < imgAnim[i].length; k++) {
                        imgAnim[i][k] = new short[6];
                        imgAnim[i][k][0] = (short) columns[0][entry];
                        imgAnim[i][k][1] = (short) columns[1][entry];
                        imgAnim[i][k][2] = (short) columns[2][entry];
                        imgAnim[i][k][3] = (short) columns[3][entry];
                        imgAnim[i][k][4] = (short) columns[4][entry];
                        imgAnim[i][k][5] = (short) columns[5][entry];
                        entry++;
                    }
                }
            } catch (Exception e) {}
        }
        try {
            if (id2 != actMachineIndex) {
                loopImage = null;
                loopImage = loadImage("/loop.bin", id2);
                openDataFile("/tile.bin");
                tileImage = loadImage("/tile.bin", id2 * 3);
            }
            advanceProgress(10);
            levelCounter = 0;
            levelSubCounter = 0;
            dx[0] = 0;
            dy[0] = 0;
            dx[1] = 0;
            dy[1] = 0;
            bonusCounter = 0;
            hitCounter = 0;
            panelStates[0] = 0;
            panelStates[1] = 0;
            panelOffsetsX[0] = -61;
            panelOffsetsX[1] = -61;
            panelOffsetsY[0] = -61;
            panelOffsetsY[1] = -61;
            stateFlags[11] &= ~2;
            stateFlags[11] &= ~0x20;
            stateFlags[11] &= ~4;
            stateFlags[11] &= ~0x100;
            collectCount = 0;
            defeatCount = 0;
            short[] player = objects[0];
            player[14] = 0;
            player[13] = 0;
            player[18] = 0;
            player[17] = 0;
            player[16] = 0;
            player[15] = 0;
            // Challenge types other than 2 count down: type 3 from two minutes, the others from 62
            // s while the text starts at 01:00. All other modes start from zero.
            if (challengeMode > 0 && challengeType != 2) {
                timerText = challengeType == 3 ? "02:00".toCharArray() : "01:00".toCharArray();
                timeLimitMillis = challengeType == 3 ? 120000 : 62000;
                timerMinutes = challengeType == 3 ? 2 : 1;
                timeLimitSeconds = challengeType == 3 ? 120 : 62;
            } else {
                timerText = "00:00".toCharArray();
                timeLimitMillis = 0L;
                timerMinutes = 0;
                timeLimitSeconds = 0;
            }
            if (id2 != actMachineIndex) {
                shortTable = null;
                int pos = 0;
                byte[] data = load_resource("/tile.bin", id2 * 3 + 1);
                pos++;
                byte count = data[0];
                shortTable = new short[count];
                // Each entry is two bytes, low byte first. For example, 0x34 then 0x01 gives
                // 0x0134, which is tile kind 1 under the 0x3f00 mask.
                for (int i = 0; i < count; i++) {
                    shortTable[i] = 0;
                    shortTable[i] |= (short) data[pos++] & 0xff;
                    shortTable[i] |= (short) data[pos++] << 8;
                }
            }
            advanceProgress(10);
            if (id2 != actMachineIndex) {
                int pos = 0;
                byte[] data = load_resource("/tile.bin", id2 * 3 + 2);
                pos++;
                tileCount = data[0];
                pos++;
                tilesPerRow = data[1];
                // This is 64 bytes per tile, rounded up to whole strips. For example, 20 tiles at
                // 8 per row take 3 strips, which is 1536 bytes.
                int total = 64 * tilesPerRow * ((tileCount + tilesPerRow - 1) / tilesPerRow);
                int offset = 0;
                tileBitmaps = null;
                byte[] row = new byte[8];
                tileBitmaps = new byte[tileCount][];
                for (int i = 0; i < tileCount; i++) {
                    tileBitmaps[i] = new byte[64];
                }
                // Pixel rows are stored strip by strip, each strip holding tilesPerRow tiles side by side.
                for (; offset != total; offset += 8) {
                    for (int i = 0; i < 8; i++) {
                        row[i] = data[pos++];
                    }
                    // Strip, tile column and pixel row all come from the byte offset. With 8 tiles
                    // per row, offset 72 is tile 1, pixel row 1, so it fills bytes 8 to 15 of that
                    // bitmap.
                    int stripStart = offset / (64 * tilesPerRow) * tilesPerRow;
                    int tile = stripStart + offset % (8 * tilesPerRow) / 8;
                    // Padding tiles at the end of the last strip are read and discarded.
                    if (tile < tileCount) {
                        System.arraycopy(row, 0, tileBitmaps[tile], offset % (64 * tilesPerRow) / (8 * tilesPerRow) << 3, 8);
                    }
                }
            }
            advanceProgress(10);
            int imageIndex = 0;
            // Acts 4 to 9, and acts above 10, load three layer images; the rest load five. The
            // layers are consecutive images starting at 0, at 5 for acts 4 to 6, or at 8 for act 7
            // and up (except 10). For example, act 5 loads images 5, 6 and 7.
            if (id > 3 && id != 10) {
                touchBlock = 3;
            } else {
                touchBlock = 5;
            }
            if (id > 3 && id != 10) {
                imageIndex = id > 6 ? 8 : 5;
            }
            txtCurTime = null;
            txtCurTime = new Image[touchBlock];
            openDataFile("/layer.bin");
            int layer = 1;
            while (layer <= touchBlock) {
                txtCurTime[layer - 1] = loadImage("/layer.bin", imageIndex);
                layer++;
                imageIndex++;
            }
            closeDataFile();
            advanceProgress(10);
            int pos = 0;
            byte[] mapData = load_resource("/mmap.bin", id);
            pos++;
            miniMapWidth = mapData[0];
            pos++;
            miniMapHeight = mapData[1];
            int cell = 0;
            BlockArr = null;
            BlockArr = new byte[miniMapWidth * miniMapHeight];
            while (cell != miniMapWidth * miniMapHeight) {
                BlockArr[cell++] = mapData[pos++];
            }
            // Each mini-map block covers 8 by 8 tiles, so a map 45 blocks wide is 360 tiles wide.
            mapWidth = miniMapWidth << 3;
            mapHeight = miniMapHeight << 3;
            advanceProgress(10);
            // Worlds 0 and 1 each keep their own alpha image and drop the other one; world 2 keeps
            // neither.
            if (id2 == 0) {
                if (firstWorldAlpha == null) {
                    firstWorldAlpha = loadImage("/alpha.bin", 0);
                }
                secondWorldAlpha = null;
            } else if (id2 == 1) {
                if (secondWorldAlpha == null) {
                    secondWorldAlpha = loadImage("/alpha.bin", 1);
                }
                firstWorldAlpha = null;
            } else {
                secondWorldAlpha = null;
                firstWorldAlpha = null;
            }
            advanceProgress(10);
        } catch (Exception e) {}
        if (id != 9) {
            spawnRangeMin = 1;
            spawnRangeMax = 20;
        } else {
            spawnRangeMin = 100;
            spawnRangeMax = 150;
        }
        effectCounter = 0;
        // This must run before actMachineIndex is updated below, because it compares against the
        // previous world. Kinds come from bits 8 to 11 of shortTable, primary ids first, then
        // secondary.
        if (actMachineIndex != id2) {
            tileKinds = null;
            tileKinds = new byte[primaryTileIds[id2].length + secondaryTileIds[id2].length];
            for (int i = 0; i < primaryTileIds[id2].length; i++) {
                tileKinds[i] = (byte) ((shortTable[primaryTileIds[id2][i]] & 0xf00) >> 8);
            }
            for (int i = 0; i < secondaryTileIds[id2].length; i++) {
                tileKinds[primaryTileIds[id2].length + i] = (byte) ((shortTable[secondaryTileIds[id2][i]] & 0xf00) >> 8);
            }
        }
        // This is set before loadBosses, which reads actMachineIndex for types 6 and 8.
        actMachineIndex = id2;
        for (int i = 1; i < objects.length; i++) {
            objects[i] = null;
        }
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        // loadBosses places the player from the type-15 record, so buildView has to follow it.
        loadBosses(id);
        advanceProgress(10);
        playerStatusBit = (objects[0][19] & 2) != 0;
        buildView(objects[0][1], objects[0][2]);
        noticeTime = 5000;
        enqueue(11, 100, 11, false, 1, -1, -1, -1);
        // This records when the act became playable, after all loading is done.
        engageAmount = System.currentTimeMillis();
        loading2 = false;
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
}
