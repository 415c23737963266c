import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * This full-screen canvas runs the whole game as one state machine on its own thread. All fields
 * are static. state holds the running state and currentScreen a pending change, applied once per
 * frame.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    private static TheMidlet midlet;
    private static Display display;

    public static GameCanvas instance;
    private static volatile boolean running = true;
    private static volatile boolean paused = false;

    /**
     * The game loop runs only while this refers to its own thread; setting it to null stops the
     * loop.
     */
    private static volatile Thread thread = null;

    /**
     * Start time of the current frame, in ms.
     */
    private static long startTime;

    private static boolean loading;

    private static volatile boolean promptPending;

    private static boolean loading2 = false;

    private static volatile int state;
    /**
     * This is the pending state, -1 when none.
     */
    private static int currentScreen = -1;
    private static int menuState = -1;

    private static int timedMode = 0;
    private static int mode = 0;
    private static int tick = 0;

    private static String playerName;
    private static String statusText;
    private static int selectedIndex;
    private static int elapsed;
    private static int screenWidth;
    private static int screenHeight;
    private static int screenWidth2;
    private static int screenHeight2;

    private static int levelIndex;
    private static int[] flags;
    private static int[][] levelTable;
    private static int keyAction;
    private static int idleTicks;

    private static boolean frozen = false;

    private static int mapCols = 0;
    private static int mapRows = 0;
    private static int tileShift;
    private static int camOffsetX;
    private static int camOffsetY;
    private static int viewTileX;
    private static int viewTileY;
    private static int animFrame;
    private static byte[][] tileData;
    private static byte[] blockIndex;
    private static int animIndex;
    private static boolean animating;

    private static Image backBuffer;

    private static int phase;
    private static int layerCount;
    private static Image[] layerImages;
    private static Image logoImage;
    private static short[][] animMasks;
    private static int[] animCounters;
    private static long tickCount;
    private static int splashTicks;
    private static int[] actionQueue;
    private static int[] animCodes;
    private static boolean[] connectionReady;
    private static int loadStep;
    private static Image introImage;
    private static int autoAdvanceTimer;
    private static boolean busy;

    private static Random random;

    private static short[][] sprites;
    private static int playerIndex;

    private static int creditIndex;
    private static int creditTimer;
    private static int creditLayout;
    private static int creditX;
    private static int creditY;
    private static int bobPhase;

    private static Image alphaLayerA;
    private static Image alphaLayerB;
    private static int cooldown;
    private static boolean forceRedraw;
    private static Image[] creditFrames;

    private static short[][] animTable;

    private static short[][][] levelData;

    private static Image backdrop;
    private static int hintTimeout;
    private static int spawnTimer;
    private static int blinkTimer;

    private static boolean introPlayed;
    private static boolean alertActive;
    private static int inputMode;

    private static short[][] particles;
    private static int particleCount;
    private static byte[] fileBytes;
    private static int[] angleTable;
    private static boolean airborne;
    private static short[] shortTable;
    private static int speed;
    private static int contactType;

    private static boolean drawingText;
    private static int[] captionLayout;
    private static char[] captionText;
    private static char[] textBuffer;
    private static int creditTextX;
    private static int creditTextY;

    private static Image bombImage;
    private static int creditFrameIndex;
    private static int expPoints;
    /**
     * Clock text, with minute digits at 0 and 1 and second digits at 3 and 4.
     */
    private static char[] clockChars;

    private static int[] counters;
    private static int[] pending;
    private static int[] levels;
    private static int[] hitTimers;
    private static int[] flags2;
    private static int[] knockX;
    private static int[] knockY;
    private static int dirty2;
    private static int[] labelLengths;
    private static char[][] labelText;
    private static int alertState;
    private static int[] cardW;
    private static int[] cardH;
    private static int[] cardX;
    private static int[] cardY;
    private static int[] cloudSpeed;
    private static int activeSlot;
    private static long elapsedTime;
    private static int lastSecond;
    private static int lastMinute;

    private static Image backgroundImage;
    private static Image cloudImage;
    private static Image bushImage;
    private static Image emptyTileImage;
    private static Image highlightImage;
    private static Image fontSheet;
    private static Image carImage;
    private static int mapX;
    private static int mapY;
    private static int currentLevel;

    private static Image menuBackground;
    private static Image menuCursor;
    private static Image menuBorder;
    private static Image menuTitle;

    private static int alertTimer;

    private static Image menuPanelImage;
    private static Image menuButtonImage;
    private static Image outroBackground;
    private static Image outroForeground;
    private static Image outroSpriteSheet;
    private static Image outroOverlay;
    private static Image btnPauseImage;
    private static Image btnMenuImage;
    private static Image dialogBorder;
    private static Image dialogTail;
    private static Image barEmpty;
    private static Image barFull;
    private static Image barEdge;
    private static Image hudImage;
    private static Image lifeIcon;
    private static Image ammoIcon;
    private static Image selectorAltImage;
    private static int[] resultValues;
    private static int alertX;
    private static int alertY;
    private static int bulletTimer;
    private static int bombCount;

    private static Image bulletImage;
    private static Image titleImage;
    private static Image[] menuIcons;
    private static int animTimer;
    private static int menuStartRow;
    private static int focusIndex;
    private static int optionIndex;
    private static int activeIcon;
    private static int animTick;

    private static int gameMode;
    private static int activeMenu;
    public static boolean soundEnabled;
    private static boolean sfxOn;
    public static boolean musicOn;
    private static boolean vibrationOn;
    private static boolean hintsOn;
    private static boolean engineOff;
    private static boolean autoEnable;
    private static int borderSize;
    private static byte[] menuValues;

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
        Thread currentT = Thread.currentThread();
        try {
            // The loop runs only while thread refers to this thread. Setting it to null (menu
            // quit, or an exception) ends the loop after the current pass.
            while (currentT == thread) {
                int i;
                // i is the time since the previous frame started, and startTime then marks this
                // frame's start. Any mid-frame reset of startTime keeps that wait out of the next
                // i.
                elapsed = i = (int) (System.currentTimeMillis() - startTime);
                startTime = System.currentTimeMillis();
                switch (state) {
                    case 0:
                        initialize();
                        if (state == 0) {
                            player = (sprs = sprites)[0];
                            statusText = String.valueOf(getTextChars(196));
                            enqueue(2, 50, 13, true, 11, 0xff000000, -1, -1);
                            enqueue(1, 50, 14, true, 11, 0xff000000, -1, -1);

                            captionText = null;
                            textBuffer = null;
                        }
                        break;

                    case 1: { // 游戏运行状态
                        // While alertTimer runs, gameplay is held and no sprite or timer updates
                        // happen. Level 0 shows its message when introPlayed is set, clearing the
                        // flag. Level 4 shows hint 3 once, with bit 4 of flags[11] recording that
                        // it was shown. introPlayed is set again when the timer runs out.
                        if (alertTimer > 0) {
                            if (currentLevel == 0 && introPlayed) {
                                showMessage(getTextChars(22), 0, 0, 0, true, true, true, 1);
                                introPlayed = false;
                            } else if (currentLevel == 4 && (flags[11] & 4) == 0) {
                                showHint(3);
                                flags[11] |= 4;
                            }
                            if ((alertTimer -= i) <= 0) {
                                introPlayed = true;
                            }
                            idleTicks = 0;
                            break;
                        }
                        // In timed mode outside mode 2, elapsedTime counts down, and the level
                        // ends once 200 ms or less remain.
                        if (timedMode > 0 && mode != 2 && elapsedTime <= 200L) {
                            finishLevel();
                            animTick = 0;
                            activeIcon = 0;
                        }
                        // inputMode is a one-shot request consumed here. 4 asks through a dialog
                        // and, on result 0, goes to screen 13. 3 goes to the menu with gameMode
                        // set to 1, so the menu shows the first icon.
                        if (inputMode != 0) {
                            if (inputMode == 4) {
                                if (runDialog(getTextChars(95), null, 2) == 0) {
                                    forceRedraw = true;
                                    repaintSafely();
                                    if (autoEnable) {
                                        sfxOn = true;
                                        musicOn = true;
                                    }
                                    currentScreen = 13;
                                }
                            } else if (inputMode == 3) {
                                statusText = (new StringBuffer(String
                                        .valueOf(String.valueOf(getTextChars(198)))))
                                        .append(" - ").append(playerName)
                                        .toString();
                                forceRedraw = true;
                                repaintSafely();
                                currentScreen = 11;
                                gameMode = state;
                                if (state == 1 && soundEnabled
                                        && musicOn) {
                                    playMusic(true);
                                }
                            }
                            inputMode = 0;
                        }

                        // hintTimeout accumulates frame time only while player[3] is 0 or 11, and
                        // wraps to 0 after 5000 ms. Any other player[3] clears it.
                        if (player[3] != 0 && player[3] != 11
                                || (hintTimeout += i) > 5000) {
                            hintTimeout = 0;
                        }
                        // playerIndex is a field and holds the index being updated for the whole
                        // loop.
                        int i1 = sprs.length;
                        playerIndex = 0;
                        for (; playerIndex < i1; playerIndex++) {
                            short[] spr;
                            if ((spr = sprs[playerIndex]) != null) {
                                updateSprite(playerIndex, i);
                                int endTag = spr[4];
                                if (playerIndex == 0
                                        && spr[3] >= 5) {
                                    endTag = spr[3] + 5;
                                }
                                // Rows above 0 animate only while spr[6] is not -1; row 0 always
                                // animates. spr[6] of -1 marks an animation that has stopped and
                                // is no longer stepped. For the player, spr[3] of 5 or more
                                // selects row spr[3] + 5 instead of spr[4].
                                if ((endTag > 0 && spr[6] != -1)
                                        || endTag == 0) {
                                    short j1;
                                    // spr[7] is the time left on the current frame and is counted
                                    // down only while non-negative, so a negative value advances
                                    // the frame at once. The next duration is added to the
                                    // leftover rather than assigned, keeping the overshoot: 20 ms
                                    // past the end of a frame followed by a 100 ms frame leaves
                                    // 80.
                                    if ((j1 = spr[7]) >= 0) {
                                        j1 -= i;
                                    }
                                    if (j1 < 0) {
                                        spr[6]++;
                                        // In an animTable row the frame count is (length - 3) / 2,
                                        // and frame f's duration sits at 4 + 2f. A row of 11
                                        // entries has 4 frames, with durations at 4, 6, 8 and 10.
                                        if (spr[6] >= (animTable[endTag].length - 3 >> 1)) {
                                            // At the end of the row, sprites of type 6 or 3 in
                                            // levelIndex 0 stop with spr[6] = -1, type 30 is
                                            // removed from the array, and all others loop to frame
                                            // 0.
                                            if (spr[0] != 6 && spr[0] != 3
                                                    || levelIndex != 0) {
                                                if (spr[0] == 30) {
                                                    sprs[playerIndex] = null;
                                                } else {
                                                    spr[6] = 0;
                                                    j1 += animTable[endTag][4];
                                                }
                                            } else {
                                                spr[6] = -1;
                                            }
                                        } else {
                                            j1 += animTable[endTag][4 + (spr[6] << 1)];
                                        }
                                        if (playerIndex == 0) {
                                            int k = 0;
                                            // k2 takes the sign of spr[15] with the size of
                                            // spr[16], and i3 takes the sign of spr[16] with the
                                            // size of spr[15]. The target heading below is derived
                                            // from this pair.
                                            int k1 = spr[15] < 0 ? -1
                                                    : 1;
                                            int i2 = spr[16] < 0 ? -1
                                                    : 1;
                                            int k2 = k1
                                                    * Math
                                                            .abs(spr[16]);
                                            int i3 = i2
                                                    * Math
                                                            .abs(spr[15]);
                                            // The target heading is kept from spr[18] while
                                            // airborne with spr[13] at 0. It comes from the k2/i3
                                            // pair when spr[13] is non-zero and either is
                                            // non-zero, and it is 0 for the rest of that branch.
                                            // Otherwise it comes from the contact type: 4 gives 0,
                                            // 1 gives 270, 2 gives 90, and any other type leaves
                                            // 0.
                                            if (airborne
                                                    && spr[13] == 0) {
                                                k = spr[18];
                                            } else if (airborne || k2 != 0
                                                    || i3 != 0) {
                                                if (spr[13] != 0
                                                        && (k2 != 0 || i3 != 0)) {
                                                    if (k2 == 0) {
                                                        // With no k2 component the heading is 0 for i3 >= 0
                                                        // and 180 otherwise. With no i3 component it is 90
                                                        // for positive k2 and 270 for negative.
                                                        k = i3 >= 0 ? 0 : 180;
                                                    } else if (i3 == 0) {
                                                        k = 90 * (k2 <= 0 ? 3
                                                                : 1);
                                                    } else {
                                                        boolean flag1 = false;
                                                        boolean flag2 = false;
                                                        int ai[] = angleTable;
                                                        int j3 = k2;
                                                        int l3 = i3;
                                                        if (j3 < 0) {
                                                            flag1 = true;
                                                            j3 = -j3;
                                                        }
                                                        if (l3 < 0) {
                                                            flag2 = true;
                                                            l3 = -l3;
                                                        }
                                                        // This is the slope of the two magnitudes in 8.8
                                                        // fixed point: 3 and 2 give (3 << 8) / 2 = 384. l3
                                                        // is never 0 here because i3 == 0 took the branch
                                                        // above. The table is searched for the pair of
                                                        // entries that brackets the slope, and the pair's
                                                        // index gives the heading in 18 degree steps. If no
                                                        // pair brackets it, k stays 0.
                                                        int j4 = (j3 << 8)
                                                                / l3;
                                                        int k4 = ai.length - 1;
                                                        // Stopping one short of the end keeps ai[l4 + 1]
                                                        // inside the table.
                                                        for (int l4 = 0; l4 < k4; l4++) {
                                                            if (ai[l4] <= j4
                                                                    && ai[l4 + 1] > j4) {
                                                                k = l4 * 18;
                                                                if (j4
                                                                        - ai[l4] < ai[l4 + 1]
                                                                        - j4) {
                                                                    k += 18;
                                                                }
                                                                break;
                                                            }
                                                        }

                                                        // The lookup works on magnitudes. A negative k2
                                                        // mirrors the angle (54 becomes 306), and a negative
                                                        // i3 then adds half a circle (306 becomes 126).
                                                        if (flag1) {
                                                            k = (-k + 360) % 360;
                                                        }
                                                        if (flag2) {
                                                            k = (k + 180) % 360;
                                                        }
                                                    }
                                                } else {
                                                    k = 0;
                                                }
                                            } else if (contactType == 4) {
                                                k = 0;
                                            } else if (contactType == 1) {
                                                k = 270;
                                            } else if (contactType == 2) {
                                                k = 90;
                                            }
                                            // spr[18] holds the target heading and spr[17] the
                                            // heading being shown, which turns toward it step by
                                            // step.
                                            spr[18] = (short) k;
                                            short s4 = spr[17];
                                            // When the shown heading spr[17] differs from the
                                            // target, both are mapped into -179..180. The heading
                                            // then moves 20 degrees toward the target while the
                                            // gap is over 20, otherwise 5, and wraps back into
                                            // 0..359. Current 350 and target 30 become -10 and 30,
                                            // a gap of 40, so the heading moves to 10.
                                            if (k != s4) {
                                                // 朝向每帧向目标角度转动一步
                                                int k3 = s4 > 180 ? s4 - 360 : (int) s4;
                                                int target = k > 180 ? k - 360 : k;
                                                int l5 = target - k3;
                                                if (l5 < 0) {
                                                    l5 = -l5;
                                                }
                                                int j5 = l5 > 20 ? 20 : 5;
                                                if (target <= k3) {
                                                    j5 = -j5;
                                                }
                                                int next;
                                                if ((next = k3 + j5) < 0) {
                                                    next += 360;
                                                } else if (next >= 360) {
                                                    next -= 360;
                                                }
                                                // j2 is the gap left after the step. If its sign is
                                                // opposite to the step, the target was passed and
                                                // the heading snaps to it. From 28 toward 30 a step
                                                // of 5 gives 33, a gap of -3, so the heading becomes
                                                // 30.
                                                int j2 = target - (next > 180 ? next - 360 : next);
                                                if (j5 > 0 && j2 < 0
                                                        || j5 < 0 && j2 > 0) {
                                                    next = k;
                                                }
                                                spr[17] = (short) next;
                                            }
                                        }
                                    }
                                    // The frame timer is written back only for sprites that were
                                    // stepped above.
                                    spr[7] = j1;
                                }
                            }
                        }
                        // On levelIndex 2 the spawn timer fires once, setting sprite 23's fields 3
                        // and 4 to 7 and 25.
                        if (levelIndex == 2 && spawnTimer > 0
                                && (spawnTimer -= i) <= 0) {
                            int k1 = findSprite(23, 0);
                            sprs[k1][3] = 7;
                            sprs[k1][4] = 25;
                        }
                        // alertX is stepped by 4 per frame, not per millisecond. With flags[10] at
                        // 8 it climbs to 5000 (1250 frames from 0, about 62 s at the 50 ms pace)
                        // before the message and screen 13. With flags[10] at 6 it falls to 3300
                        // and stops.
                        if (flags[10] == 8 && alertActive
                                && (alertX += 4) >= 5000) {
                            char[] ac;
                            showMessage(ac = getTextChars(34), 0, 0, 0, true,
                                    true, true, 1);
                            forceRedraw = true;
                            repaintSafely();
                            alertActive = false;
                            alertX = 0;
                            currentScreen = 13;
                        }
                        if (flags[10] == 6 && alertActive
                                && (alertX -= 4) <= 3300) {
                            alertActive = false;
                            alertX = alertY = 0;
                        }
                        int l1;
                        // updatePlayer runs only when all of these hold: flags[10] is 3; sprite 13
                        // is in state 2, within a screen width horizontally and 160 pixels
                        // vertically of the player; the player is within 19 pixels of (alertX,
                        // alertY) on both axes; and player field 22 is 0.
                        if (flags[10] == 3 && (l1 = findSprite(13, 0)) != -1
                                && sprs[l1][3] == 2
                                && Math.abs(sprs[l1][1] - player[1]) < screenWidth
                                && Math.abs(sprs[l1][2] - player[2]) < 160
                                && Math.abs(player[1] - alertX) <= 19
                                && Math.abs(player[2] - alertY) <= 19
                                && sprs[0][22] == 0) {
                            updatePlayer();
                        }
                        // When blinkTimer runs out, sprite 17's field 5 flips once between 2 and
                        // 6.
                        if (blinkTimer > 0 && (blinkTimer -= i) <= 0) {
                            int k2 = findSprite(17, 0);
                            if (sprs[k2][5] == 2) {
                                sprs[k2][5] = 6;
                            } else {
                                sprs[k2][5] = 2;
                            }
                        }
                        if (cooldown > 0) {
                            cooldown -= i;
                        }
                        // bobPhase advances by (speed >> 4) + 1 per frame, e.g. 3 at speed 32. If
                        // that leaves it at 0 or below, it is bumped by one more.
                        if ((bobPhase += (speed >> 4) + 1) <= 0) {
                            bobPhase++;
                        }
                        // animIndex 0..7 picks scroll directions clockwise from up: 0 up, 2 right,
                        // 4 down, 6 left, with the odd values as the diagonals between. Each move
                        // is phase pixels. The flag tells scrollView that the sub-tile offset has
                        // reached 0 or 16.
                        if (animIndex >= 0) {
                            if (animIndex < 2 || animIndex == 7) {
                                scrollView(0, -phase, camOffsetY - phase <= 0);
                            }
                            if (animIndex > 0 && animIndex < 4) {
                                scrollView(phase, 0, camOffsetX + phase >= 16);
                            }
                            if (animIndex > 2 && animIndex < 6) {
                                scrollView(0, phase, camOffsetY + phase >= 16);
                            }
                            if (animIndex > 4) {
                                scrollView(-phase, 0, camOffsetX - phase <= 0);
                            }
                        }
                        // player[5] follows the sign of player[13] with a dead zone. It becomes 2
                        // at 1 or above and 6 at -1 or below, and 0 leaves it as is. animating
                        // mirrors which of the two was set last.
                        if (animating && player[13] >= 1) {
                            player[5] = 2;
                            animating = false;
                        } else if (!animating && player[13] <= -1) {
                            player[5] = 6;
                            animating = true;
                        }
                        tickCount += 1L;
                        // Per-layer counters step on frames where tickCount & mask is 0, so a mask
                        // of 3 steps every fourth frame and a mask of 0 disables the counter. They
                        // wrap to 0 at 240.
                        for (int n = 0; n < layerCount; n++) {
                            if (animMasks[levelIndex][n] != 0) {
                                if ((tickCount & animMasks[levelIndex][n]) == 0L) {
                                    animCounters[n]++;
                                }
                                if (animCounters[n] >= 240) {
                                    animCounters[n] = 0;
                                }
                            }
                        }

                        // i3 and l3 are the player's position relative to the view origin (tile
                        // index << tileShift plus the sub-tile offset), shifted by 19. panView
                        // runs only when either is non-zero.
                        int i3 = -19 + player[1]
                                - ((viewTileX << tileShift) + camOffsetX);
                        int l3 = -19 + player[2]
                                - ((viewTileY << tileShift) + camOffsetY);
                        // Both are reduced modulo the map size in pixels. Java's % keeps the sign,
                        // so each result lies strictly between minus and plus that size.
                        l3 %= mapRows << tileShift;
                        i3 %= mapCols << tileShift;
                        // The horizontal lead depends on facing, in 16 pixel steps of animFrame.
                        // With animFrame 8, facing with animating set gives 38 - 6 * 16 = -58,
                        // otherwise -2 * 16 = -32.
                        if (animating) {
                            i3 += 38 - ((animFrame - animFrame / 4) << 4);
                        } else {
                            i3 -= (animFrame / 4) << 4;
                        }
                        // The player is centred vertically in the height left after subtracting
                        // borderSize << (tileShift + 1), i.e. twice borderSize tile heights. With
                        // tileShift 4, borderSize 2 and a 208 pixel screen this is (208 - 64) / 2
                        // = 72.
                        l3 -= (screenHeight - (borderSize << tileShift + 1)) / 2;
                        // phase is the per-frame scroll step and adapts to the distance left. From
                        // 0 it restarts at 1. It shrinks (halving below 8, else minus 4) once it
                        // exceeds both distances. It grows (doubling below 8, else plus 4) while
                        // under 16 and either distance is more than four times phase. Growth runs
                        // 1, 2, 4, 8, 12, 16, so 16 is the largest step; shrinking runs 16, 12, 8,
                        // 4, 2, 1, 0.
                        if (phase == 0) {
                            phase++;
                        } else if (phase > Math.abs(i3)
                                && phase > Math.abs(l3)) {
                            if (phase < 8) {
                                phase >>= 1;
                            } else {
                                phase -= 4;
                            }
                        } else if (phase < 16
                                && (phase << 2 < Math.abs(i3) || phase << 2 < Math
                                .abs(l3))) {
                            if (phase < 8) {
                                phase <<= 1;
                            } else {
                                phase += 4;
                            }
                        }
                        if (i3 != 0 || l3 != 0) {
                            panView(i3, l3, 1, phase, phase);
                        }
                        int i4;
                        // expPoints follows |speed| by at most 10 per frame without overshooting:
                        // from 0 toward 35 it goes 10, 20, 30, 35.
                        if ((i4 = Math.abs(speed)) < expPoints) {
                            expPoints -= 10;
                            if (i4 > expPoints) {
                                expPoints = i4;
                            }
                        } else if (i4 > expPoints) {
                            expPoints += 10;
                            if (i4 < expPoints) {
                                expPoints = i4;
                            }
                        }
                        if (timedMode > 0 && mode != 2) {
                            elapsedTime -= (long) i;
                        } else {
                            elapsedTime += (long) i;
                        }
                        int seconds;
                        // elapsedTime is in milliseconds but is divided by 1024, so each shown
                        // second lasts 1.024 s: 61440 ms shows as 01:00. The seconds digits are
                        // rebuilt only when the shown second changes, and the minute digits only
                        // when the minute changes. Two digits hold minutes 0..99.
                        if ((seconds = (int) (elapsedTime >> 10)) != lastSecond) {
                            int minute = seconds / 60;
                            int second = seconds - minute * 60;
                            if (lastMinute != minute) {
                                clockChars[0] = (char) (48 + minute / 10);
                                clockChars[1] = (char) (48 + minute % 10);
                                lastMinute = minute;
                            }
                            clockChars[3] = (char) (48 + second / 10);
                            clockChars[4] = (char) (48 + second % 10);
                            lastSecond = seconds;
                        }
                        if (activeSlot > 0) {
                            activeSlot -= i;
                        }
                        // These are two score counters. While pending[j] is positive, up to
                        // levels[j] of it moves into counters[j] each frame and hitTimers[j] is
                        // held at 2000: pending 25 with levels 10 moves 10, 10, 5. When pending
                        // empties, flags2[j] becomes -1.
                        for (int j4 = 0; j4 < 2; j4++) {
                            int k4;
                            if (pending[j4] > 0) {
                                hitTimers[j4] = 2000;
                                if (knockX[j4] >= -1) {
                                    if (levels[j4] < pending[j4]) {
                                        counters[j4] += levels[j4];
                                        pending[j4] -= levels[j4];
                                    } else {
                                        counters[j4] += pending[j4];
                                        pending[j4] = 0;
                                        flags2[j4] = -1;
                                    }
                                    k4 = counters[j4];
                                    for (int l5 = labelLengths[j4] - 1;
                                         l5 >= 0;
                                         l5--) {
                                        if (k4 > 0) {
                                            // The counter is written right-aligned into the label
                                            // as letters from 'A', one per decimal digit, with 'A'
                                            // for 0. Leading positions are filled with 'A', so a
                                            // counter of 0 writes all 'A'. Digits beyond the label
                                            // length are dropped.
                                            labelText[j4][l5] = (char) (65 + k4 % 10);
                                            k4 /= 10;
                                        } else {
                                            labelText[j4][l5] = 'A';
                                        }
                                    }

                                } else {
                                    // While knockX[j] is below -1, it slides toward 0 by i / 4 per
                                    // frame (12 at 50 ms), and the transfer waits.
                                    knockX[j4] += i >> 2;
                                    if (knockX[j4] > 0) {
                                        knockX[j4] = 0;
                                    }
                                }
                                continue;
                            }
                            if (hitTimers[j4] > 0) {
                                hitTimers[j4] -= i;
                            }
                            if (hitTimers[j4] < 0) {
                                hitTimers[j4] = 0;
                            }
                            // Once pending is empty and hitTimers[j] has run out, knockX[j] slides
                            // down toward knockY[j] by i / 4 per frame, never below it.
                            if (hitTimers[j4] == 0 && knockX[j4] > knockY[j4]) {
                                knockX[j4] -= i >> 2;
                                if (knockX[j4] < knockY[j4]) {
                                    knockX[j4] = knockY[j4];
                                }
                            }
                            // This is checked on each pass that does not take the pending branch.
                            // It clears alertState once the second counter's timer is below 1000.
                            if (hitTimers[1] < 1000) {
                                alertState = 0;
                            }
                        }

                        // dirty2 runs only while knockX[0] is 0. Once non-zero it advances by
                        // frame time and returns to 0 at 512; at 0 it stays 0.
                        if (knockX[0] == 0) {
                            if (dirty2 > 0) {
                                dirty2 += i;
                            }
                            if (dirty2 >= 512) {
                                dirty2 = 0;
                            }
                        }

                        // Cards 0..2 slide right and wrap to -width once past the right edge. A
                        // card at or left of -width is parked and does not move. The step is i >>
                        // cloudSpeed, with a floor of 1 pixel per frame.
                        for (int k5 = 0; k5 < 3; k5++)
                            if (cardX[k5] > -cardW[k5]) {
                                // The shift grows near the centred position, so cards slow down
                                // there. A card exactly centred gets shift 8 and moves 1 pixel at
                                // a 50 ms frame; one 24 pixels away gets shift 2 and moves 12.
                                cloudSpeed[k5] = 8 - (Math
                                        .abs((screenWidth - cardW[k5] >> 1)
                                                - cardX[k5]) >> 2);
                                // The shift is held at 2, the fastest pace, whenever it would fall
                                // below 2. It is also held at 2 while the next card (card 3 for
                                // card 2) is still showing.
                                if (cloudSpeed[k5] < 2
                                        || (k5 < 2 && cardX[k5 + 1] > -cardW[k5 + 1])
                                        || (k5 == 2 && cardY[3] < screenHeight
                                        + cardH[3])) {
                                    cloudSpeed[k5] = 2;
                                }
                                int i6;
                                if ((i6 = i >> cloudSpeed[k5]) < 1) {
                                    i6 = 1;
                                }
                                cardX[k5] += i6;
                                if (cardX[k5] >= screenWidth + cardW[k5]) {
                                    cardX[k5] = -cardW[k5];
                                }
                            }
                        // Card 3 rises the same way, slowing near its resting height screenHeight
                        // - cardH - 12, with a floor shift of 3. It is parked while at or below
                        // screenHeight + cardH.
                        if (cardY[3] < screenHeight + cardH[3]) {
                            cloudSpeed[3] = 10 - (Math
                                    .abs((screenHeight - cardH[3] - 12) - cardY[3]) >> 2);
                            if (cloudSpeed[3] < 3) {
                                cloudSpeed[3] = 3;
                            }
                            int j6;
                            if ((j6 = i >> cloudSpeed[3]) < 1) {
                                j6 = 1;
                            }
                            cardY[3] -= j6;
                            // Once y reaches screenHeight - 4 * (cardH + 12), the card jumps back
                            // below the screen and stops.
                            if (cardY[3] <= screenHeight - (cardH[3] + 12 << 2)) {
                                cardY[3] = screenHeight + cardH[3];
                            }
                        }
                        break;
                    }

                    case 2: //主菜单
                        menuPanelImage = null;
                        menuButtonImage = null;

                        // Every 50 ms, animTick climbs by 10 until it is 5 or more, then holds at
                        // 5. This is paused while the exit animation on screen 12 is pending.
                        if ((animTimer -= i) <= 0
                                && currentScreen != 12) {
                            if (animTick < 5) {
                                animTick += 10;
                            } else {
                                animTick = 5;
                            }
                            animTimer = 50;
                        }
                        if (inputMode != 0) {
                            if (inputMode == 121) {
                                showMessage(getTextChars(121), 5, screenWidth2 - 10,
                                        screenHeight2 - 10, true, false, false, -1);
                            }
                            inputMode = 0;
                        }

                        // focusIndex is a one-shot selection, cleared after use. In the top menu
                        // (activeMenu 0), each entry starts the exit animation from icon 6 and
                        // sets menuState as the screen to enter afterwards. In the settings menu,
                        // menuValues maps the entry to an option code.
                        if (focusIndex != -1) {
                            if (activeMenu == 0) {
                                activeIcon = 6;
                                animTick = -30 + 28 * activeIcon;
                                currentScreen = 12;
                                switch (focusIndex + 11) {
                                    case 11:
                                        if (gameMode == 1) {
                                            menuState = 1;
                                        } else {
                                            if (levelTable[0][11] == 0) {
                                                menuState = 3;
                                            } else {
                                                menuState = 13;
                                            }
                                        }
                                        idleTicks = 0;
                                        keyAction = 0;
                                        break;

                                    case 12:
                                        timedMode = 0;
                                        flags[3]++;
                                        menuState = 3;
                                        break;

                                    case 13:
                                        try {
                                            ((MIDlet) TheMidlet.instance)
                                                    .platformRequest("http://portal.example/more");
                                        } catch (Exception _ex) {
                                        }
                                        // Clearing thread ends the loop after this pass, alongside
                                        // the midlet quitting.
                                        thread = null;
                                        midlet.quit();
                                        break;

                                    case 14:
                                        currentScreen = 2;
                                        activeMenu = 1;
                                        optionIndex = 0;
                                        break;

                                    case 15:
                                        menuState = 7;
                                        break;

                                    case 16:
                                        menuState = 8;
                                        break;

                                    case 17:
                                        menuState = 10;
                                        break;

                                    default:
                                        break;
                                }
                            } else {
                                switch (menuValues[focusIndex]) {
                                    case 21:
                                        musicOn = !musicOn;
                                        soundEnabled = true;
                                        autoEnable = false;
                                        if (musicOn) {
                                            playMusic(true);
                                        } else {
                                            stopMusic();
                                        }
                                        break;

                                    case 22:
                                        sfxOn = !sfxOn;
                                        soundEnabled = true;
                                        autoEnable = false;
                                        break;

                                    case 24:
                                        hintsOn = !hintsOn;
                                        break;

                                    case 25:
                                        vibrationOn = !vibrationOn;
                                        if (vibrationOn) {
                                            flashLights(100);
                                        } else {
                                            lightsOff();
                                        }
                                        break;

                                    case 26:
                                        // borderSize cycles 0..3. The back buffer is dropped and
                                        // then rebuilt around the player's position, unless
                                        // levelIndex is 20.
                                        if (++borderSize > 3) {
                                            borderSize = 0;
                                        }
                                        if (backBuffer != null) {
                                            backBuffer = null;
                                            System.gc();
                                            System.gc();
                                            System.gc();
                                            System.gc();
                                            if (levelIndex != 20) {
                                                buildView(sprites[0][1], sprites[0][2]);
                                            }
                                        }
                                        break;

                                    case 27:
                                        engineOff = !engineOff;
                                        break;

                                    case 28:
                                        activeMenu = 0;
                                        savePreferences();
                                        break;

                                    default:
                                        break;
                                }
                            }
                            focusIndex = -1;
                        }
                        break;

                    case 3: //新游戏
                        // A save exists when levelTable[0][11] is non-zero. A non-zero result from
                        // the first dialog returns to the menu, and result 0 from the second
                        // clears fields 0..3 of every level row. Field 11 is cleared for all rows
                        // either way.
                        if (levelTable[0][11] != 0) {
                            if (runDialog(getTextChars(96), null, 2) != 0) {
                                currentScreen = 11;
                                break;
                            }

                            if (runDialog(getTextChars(3), null, 2) == 0) {
                                for (int i2 = 0; i2 < levelTable.length; i2++) {
                                    levelTable[i2][1] = 0;
                                    levelTable[i2][3] = 0;
                                    levelTable[i2][0] = 0;
                                    levelTable[i2][2] = 0;
                                }

                            }
                        }
                        for (int j2 = 0; j2 < levelTable.length; j2++) {
                            levelTable[j2][11] = 0;
                        }

                        // With the engine option on, player fields 21 and 19 are set to 5 and 31;
                        // with it off, to 1 and 0.
                        sprites[0][21] = engineOff ? (short) 5 : (short) 1;
                        sprites[0][19] = engineOff ? (short) 31 : (short) 0;
                        flags[11] = 0;

                        currentLevel = 0;
                        flags[10] = 0;
                        currentScreen = 1;
                        break;

                    case 4: {
                        // loadStep packs a stage in the bits above the low 5 and a step in the low
                        // 5 bits. When the step reaches 30 and the stage is 0..2, images for stage
                        // + 2 are loaded: 0x5E is stage 2, step 30, so it loads 4. The menu images
                        // are dropped and collection requested first.
                        if (animCodes[0] == 13 && (loadStep & 0x1f) >= 30) {
                            menuPanelImage = null;
                            menuButtonImage = null;
                            System.gc();
                            System.gc();
                            System.gc();
                            System.gc();
                            if (loadStep >> 5 <= 2) {
                                loadIntroImages((loadStep >> 5) + 2);
                            }
                        }

                        int l3 = i;
                        // While loadStep is non-zero, animCodes[0] is not -3, and busy and
                        // connectionReady[0] are not both set, the loop only repaints and sleeps.
                        // The sleep tops the frame up to 60 ms when this frame took under 50.
                        if (loadStep != 0 && (!busy || !connectionReady[0])
                                && animCodes[0] != -3) {
                            repaintSafely();
                            if (60 - l3 > 10) {
                                try {
                                    Thread.sleep(60 - l3);
                                } catch (Exception ex) {
                                }
                            }
                            break;
                        }
                        boolean flag = false;
                        // The screen advances after 30000 ms without completion, or at once when
                        // busy and connectionReady[0] are both set. The timer restarts at 30000
                        // when it fires.
                        if ((autoAdvanceTimer -= l3) < 0) {
                            autoAdvanceTimer = 30000;
                            flag = true;
                        }
                        if (busy && connectionReady[0]) {
                            flag = true;
                        }
                        if (busy && actionQueue[0] == 1) {
                            forceRedraw = true;
                            repaintSafely();
                        }
                        // busy is cleared on every pass that reaches here, so each setting of it
                        // is acted on once.
                        busy = false;
                        if (flag) {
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
                        statusText = (new StringBuffer(String
                                .valueOf(String.valueOf(getTextChars(198)))))
                                .append(" - ").append(playerName).toString();
                        currentScreen = 2;
                        break;

                    case 8:
                        showMessage(
                                "示例游戏工作室\\客服邮箱：service@support.example\\客服电话：01000000000"
                                        .toCharArray(), 5, screenWidth2 - 10,
                                screenHeight2 - 10, true, false, false, -1);
                        statusText = (new StringBuffer(String
                                .valueOf(String.valueOf(getTextChars(198)))))
                                .append(" - ").append(playerName).toString();
                        currentScreen = 2;
                        break;

                    case 11:
                        titleImage = null;
                        introImage = null;
                        if ((animTimer -= i) <= 0) {
                            // The first icon is shown only when a save exists (levelTable[0][11]
                            // non-zero) or gameMode is 1. Otherwise the column starts at index 1
                            // and rows shift up by one.
                            boolean flag = (levelTable[0][11] != 0 || gameMode == 1);

                            animTimer = 50;
                            if (activeIcon == -1) {
                                if ((animTick += 10) >= 5) {
                                    activeIcon = !flag ? 1 : 0;
                                    animTick = -30
                                            + ((screenHeight2 - -30 - bulletImage
                                            .getHeight()) >> 1);
                                    animTick = (animTick / 28 & 1) == 0 ? screenWidth + 30
                                            : -30;
                                    menuStartRow = activeIcon;
                                }
                            } else {
                                // This is the left edge of the 83 pixel icon column: on a 176
                                // pixel screen, 176 - (16 >> 2) - 83 = 89.
                                int l2 = screenWidth2 - (screenWidth2 - 160 >> 2) - 83;
                                // This is the top row of the column, centred against the bullet
                                // image. For a 208 pixel screen and a 40 pixel image, -30 + (238 -
                                // 40) / 2 = 69. Rows are 28 pixels apart.
                                int k3 = -30 + ((screenHeight2 - -30 - bulletImage
                                        .getHeight()) >> 1);
                                int l3 = k3 + 28 * (activeIcon + (!flag ? -1 : 0));
                                // Row parity decides the side an icon enters from. Every 50 ms it
                                // moves 30 pixels until it reaches its target x. Then two shape
                                // entries are placed at its edges in map coordinates (screen
                                // position plus view origin) and the next icon starts. After icon
                                // 6, screen 2 takes over.
                                boolean flag1 = (l3 / 28 & 1) != 0;
                                int j4;
                                int l4 = j4 = l2 + (83 - menuIcons[activeIcon].getWidth() >> 1);
                                int i5 = l2 + (83 + menuIcons[activeIcon].getWidth() >> 1);
                                if ((flag1 && l4 > animTick)
                                        || (!flag1 && l4 < animTick)) {
                                    animTick += flag1 ? 30 : -30;
                                } else {
                                    addShapeEntries(0, (flag1 ? l4
                                                    : i5 - 10)
                                                    + ((viewTileX << tileShift) + camOffsetX),
                                            l3
                                                    + ((viewTileY << tileShift) + camOffsetY),
                                            6, 0);
                                    addShapeEntries(3, (flag1 ? i5 - 10
                                                    : l4)
                                                    + ((viewTileX << tileShift) + camOffsetX),
                                            l3
                                                    + ((viewTileY << tileShift) + camOffsetY),
                                            6, 0);
                                    if (!flag1) {
                                        animTick = -30;
                                    } else {
                                        animTick = screenWidth + 30;
                                    }
                                    if (activeIcon < 6) {
                                        activeIcon++;
                                    } else {
                                        menuPanelImage = null;
                                        menuButtonImage = null;
                                        currentScreen = 2;
                                        animTick = -60;
                                    }
                                }
                            }
                        }
                        break;

                    case 12:
                        if ((animTimer -= i) <= 0) {
                            animTimer = 50;
                            if (animTick < screenHeight) {
                                // During the exit animation, animTick advances every 50 ms by (7 +
                                // screenHeight2 / 32 - activeIcon) * 5, so higher indices move
                                // slower. For a 208 pixel screen and icon 6 that is 35. Once past
                                // the bottom, the next icon up starts from its own row.
                                animTick += (7 + (screenHeight2 >> 5) - activeIcon) * 5;
                            } else {
                                animTick = -30
                                        + ((screenHeight2 - -30 - bulletImage
                                        .getHeight()) >> 1) + 28 * activeIcon;
                                boolean flag3 = (levelTable[0][11] != 0 || gameMode == 1);
                                if (activeIcon > (!flag3 ? 1 : 0)) {
                                    activeIcon--;
                                } else {
                                    statusText = String
                                            .valueOf(getTextChars(196));
                                    activeIcon--;
                                    // After the last icon leaves, the chosen target is applied.
                                    // menuState 10 is written to state directly, so the release
                                    // and load step below is skipped for it.
                                    if (menuState == 10) {
                                        state = 10;
                                    } else {
                                        currentScreen = menuState;
                                    }
                                }
                            }
                        }
                        break;

                    case 13:
                        // inputMode 1 shows a message. inputMode 4 leaves for the menu, with
                        // gameMode taking the current state.
                        if (inputMode != 0) {
                            if (inputMode == 1) {
                                showMessage(getTextChars(81), 0, 0, 0, true, true, true, 0);
                            } else if (inputMode == 4) {
                                forceRedraw = true;
                                repaintSafely();
                                releaseGameImages();
                                statusText = (new StringBuffer(String.valueOf(String
                                        .valueOf(getTextChars(198)))))
                                        .append(" - ").append(playerName).toString();
                                currentScreen = 11;
                                gameMode = state;
                                if (state == 1 && soundEnabled && musicOn) {
                                    playMusic(true);
                                }
                            }
                            inputMode = 0;
                        }
                        break;

                    case 14: //游戏结算
                        // Level 0 records completion right away, without the tally. The play count
                        // goes in field 5 and accumulated seconds in field 4. Field 11 becomes 2
                        // if counters[0] reached 50, else 1, and a 2 is never lowered. The game is
                        // saved and screen 13 entered.
                        if (currentLevel == 0) {
                            if (introPlayed) {
                                introPlayed = false;
                                showMessage(getTextChars(53), 10, screenWidth2 - 20,
                                        screenHeight2 - 20, true, true, true, 0);
                                showMessage(getTextChars(46), 10, screenWidth2 - 20,
                                        screenHeight2 - 20, true, true, true, 1);
                            }
                            frozen = true;
                            selectedIndex = -1;
                            int i5 = flags[10];
                            levelTable[i5][5]++;
                            levelTable[i5][4] += lastSecond;
                            if (levelTable[i5][11] < 2) {
                                levelTable[i5][11] = counters[0] >= 50 ? 2
                                        : 1;
                            }
                            forceRedraw = true;
                            repaintSafely();
                            saveGame(1);
                            currentScreen = 13;
                            currentLevel++;
                            break;
                        }
                        // activeIcon 5 waits for alertX to reach -30 before the tally starts.
                        if (activeIcon == 5) {
                            if (alertX <= -30) {
                                activeIcon--;
                                animTick = 30;
                                if (counters[0] < 50) {
                                    showMessage(getTextChars(99), 0, 0, 0, true,
                                            true, true, 1);
                                }
                            }
                            break;
                        }
                        // activeIcon 7 ends the results without recording them, and currentLevel
                        // advances up to 10.
                        if (activeIcon == 7) {
                            String s = " ";
                            drawingText = true;
                            showMessage(s.toCharArray(), 4, screenWidth2 - 8,
                                    screenHeight2 - 8, true, true, false, -1);
                            drawingText = false;
                            forceRedraw = true;
                            repaintSafely();
                            currentScreen = 13;
                            if (currentLevel < 10) {
                                currentLevel++;
                            }
                            break;
                        }
                        if (animTick >= 0) {
                            animTick--;
                        }
                        if (activeIcon < 3 && animTick <= 0) {
                            animTick = 4;
                            // Every 4 frames, half the remaining value, rounded up, moves into the
                            // total. Entry 0 is weighted 1, entry 1 weighted 100 and entry 2
                            // weighted -10. A value of 9 moves as 5, 2, 1, 1, and the step that
                            // moves 0 advances to the next entry. The total is clamped so it never
                            // goes below 0.
                            int k5 = resultValues[activeIcon] + 1 >> 1;
                            resultValues[activeIcon] -= k5;
                            if (activeIcon == 1) {
                                k5 *= 100;
                            } else if (activeIcon == 2) {
                                k5 *= -10;
                            }
                            resultValues[3] += k5;
                            if (resultValues[3] < 0) {
                                resultValues[3] = 0;
                            }
                            if (k5 == 0) {
                                activeIcon++;
                            }
                            // Setting animTick to 30 gives a pause before the activeIcon 3 branch
                            // records the results.
                            if (activeIcon == 3) {
                                animTick = 30;
                            }
                        }
                        // activeIcon 4 restarts the tally at entry 0 when animTick reaches 0.
                        if (activeIcon == 4 && animTick == 0) {
                            activeIcon = 0;
                            animTick = 4;
                        }
                        if (activeIcon == 3) {
                            if (animTick > 1) {
                                animTick--;
                            }
                            if (animTick == 1) {
                                int j5 = flags[10];
                                resultValues[0] = counters[1];
                                resultValues[1] = counters[0];
                                resultValues[2] = lastSecond;
                                levelTable[j5][5]++;
                                levelTable[j5][4] += resultValues[2];
                                if (levelTable[j5][11] < 2) {
                                    levelTable[j5][11] = counters[0] >= 50 ? 2
                                            : 1;
                                }
                                // A level's best result (fields 0..3) is replaced only when the
                                // new total is higher and timedMode is 0. The play count, time and
                                // field 11 are updated regardless.
                                if (resultValues[3] > levelTable[j5][3]
                                        && timedMode == 0) {
                                    levelTable[j5][0] = resultValues[0];
                                    levelTable[j5][1] = resultValues[1];
                                    levelTable[j5][2] = resultValues[2];
                                    levelTable[j5][3] = resultValues[3];
                                }
                                if (autoEnable) {
                                    sfxOn = true;
                                    musicOn = true;
                                }
                                playMusic(true);
                                saveGame(1);
                                String s1 = " ";
                                drawingText = true;
                                showMessage(s1.toCharArray(), 4, screenWidth2 - 8,
                                        screenHeight2 - 8, true, true, false, -1);
                                drawingText = false;
                                bulletTimer = 0;
                                bombCount = 0;
                            }
                        }
                        break;

                    case 15:
                        System.out.println("GAME_STATE_MULTI");
                        if (gameMode == 1) {
                            if (runDialog(getTextChars(82), null, 2) != 0) {
                                currentScreen = 11;
                                break;
                            }
                            gameMode = 0;
                        }
                        break;

                    case 17: //片尾
                        // Captions advance every 3500 ms, and after index 7 the credits end with
                        // screen 13. Even captions use creditFrames[0], odd ones creditFrames[29].
                        if ((creditTimer -= i) < 0) {
                            creditTimer = 3500;
                            if (++creditIndex >= 8) {
                                creditIndex = 7;
                                creditTimer = 0;
                                forceRedraw = true;
                                repaintSafely();
                                currentScreen = 13;
                                break;
                            }
                            if ((creditIndex & 1) == 0) {
                                creditFrameIndex = 1;
                                bombImage = creditFrames[0];
                            } else {
                                creditFrameIndex = 0;
                                bombImage = creditFrames[29];
                            }
                            captionText = getTextChars(139 + creditIndex);
                            captionLayout = wrapText(captionText, '\0', 208, 50, 1);
                        }
                        // The flyer moves 6 pixels per frame with a random ±2 vertical wobble.
                        // Once 60 pixels past the right edge it restarts at -60, cycling layouts
                        // 6, 7, 19, 21, 26.
                        creditX += 6;
                        creditY += random.nextInt() > 0 ? 2 : -2;
                        if (creditX > screenWidth2 + 60) {
                            creditX = -60;
                            creditY = random.nextInt();
                            if (creditLayout == 6) {
                                creditLayout = 7;
                            } else if (creditLayout == 7) {
                                creditLayout = 19;
                            } else if (creditLayout == 19) {
                                creditLayout = 21;
                            } else if (creditLayout == 21) {
                                creditLayout = 26;
                            } else {
                                creditLayout = 6;
                            }
                            creditY = (screenHeight2 >> 1) + 30;
                        }
                        break;

                    case 100: //介绍
                        // Each of L0, L1 and L2 stays about 40 frames (about 2 s at the 50 ms
                        // pace) before state 0 starts.
                        if (++splashTicks < 40) {
                            if (introImage == null) {
                                introImage = Image.createImage("/L0.png");
                            }
                        } else {
                            introImage = Image.createImage("/L1.png");

                            splashTicks = 0;
                            currentScreen = 101;
                        }
                        break;

                    case 101:
                        if (++splashTicks > 40) {
                            introImage = Image.createImage("/L2.png");

                            splashTicks = 0;
                            currentScreen = 102;
                        }
                        break;

                    case 102:
                        if (++splashTicks > 40) {
                            splashTicks = 0;
                            currentScreen = 0;
                        }
                        break;

                    default:
                        break;
                }

                if (particles != null) {
                    for (int j = 0; j < particleCount; j++) {
                        short[] Spt;
                        if ((Spt = particles[j]) != null) {
                            // For particles, [5] is the remaining life in ms. [1]/[2] is the
                            // position, moved each frame by [3]/[4], with y falling for positive
                            // [4]. Mode 1 in [6] lowers [4] by one per frame. Mode 2 steps both
                            // velocities by one toward 0, and a zero velocity steps to -1. An
                            // expired type 5 particle leaves a type 5 sprite at its position, and
                            // the slot is cleared.
                            Spt[5] -= i;
                            if (Spt[5] <= 0) {
                                if (Spt[0] == 5) {
                                    short[] Sptl;
                                    (Sptl = createSprite(5, Spt[1],
                                            Spt[2], Spt[7]))[4] = 4;
                                    // The spawned sprite starts at frame 0 of row 4. Fields 11 and
                                    // 12 are set to 100, and fields 8 and 9 are copied from the
                                    // row's first two entries.
                                    Sptl[12] = Sptl[11] = 100;
                                    Sptl[8] = animTable[Sptl[4]][0];
                                    Sptl[9] = animTable[Sptl[4]][1];
                                    Sptl[6] = 0;
                                }
                                particles[j] = null;
                            } else {
                                Spt[1] += Spt[3];
                                Spt[2] -= Spt[4];
                                switch (Spt[6]) {
                                    case 1:
                                        Spt[4]--;
                                        break;

                                    case 2:
                                        if (Spt[6] == 2) {
                                            if (Spt[3] < 0) {
                                                Spt[3]++;
                                            } else {
                                                Spt[3]--;
                                            }
                                            if (Spt[4] < 0) {
                                                Spt[4]++;
                                            } else {
                                                Spt[4]--;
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

                if (currentScreen >= 0) {
                    // A pending state change first releases resources of the outgoing state.
                    // Leaving 13 or 3 drops the game images, and entering 1 from there loads the
                    // level and asks about sound.
                    if (state != 13 && state != 3) {
                        if (state == 12) {
                            if (currentScreen != 7 && currentScreen != 8 && currentScreen != 15 && currentScreen != 10 && currentScreen == 1 && soundEnabled
                                    && musicOn) {
                                playMusic(false);

                                forceRedraw = false;
                            }
                        } else if (state != 12 && state != 16 && state != 11 && state != 2 && state != 7 && state != 8) {
                            releaseMenuImages();
                        } else if (state != 14 && state != 15) {
                            if (state == 17) {
                                outroBackground = null;
                                outroForeground = null;
                                outroSpriteSheet = null;
                                outroOverlay = null;
                                System.gc();
                                System.gc();
                                System.gc();
                                System.gc();
                            }
                        } else {
                            btnPauseImage = null;
                            btnMenuImage = null;
                            dialogBorder = null;
                            dialogTail = null;
                            barEmpty = null;
                            barFull = null;
                            barEdge = null;
                            hudImage = null;
                            lifeIcon = null;
                            ammoIcon = null;
                            selectorAltImage = null;
                            System.gc();
                            System.gc();
                            System.gc();
                            System.gc();
                        }
                    } else {
                        releaseGameImages();

                        if (currentScreen == 1) {
                            loadStartImages();
                            loadScene(currentLevel);

                            autoEnable = false;
                            // With music and effects both on, the dialog keeps only one: result 0
                            // turns effects off, and anything else turns music off. autoEnable
                            // records that both were on, so later screens switch both back on.
                            if (soundEnabled && musicOn && sfxOn) {
                                autoEnable = true;

                                int[] ai7 = {128, 132};

                                if (runDialog(getTextChars(100), ai7, 2) == 0) {
                                    sfxOn = false;
                                } else {
                                    musicOn = false;
                                    stopMusic();
                                }
                            }
                            if (soundEnabled && musicOn) {
                                playMusic(false);
                            }

                            forceRedraw = false;
                        }
                    }
                    // currentScreen of -1 means no change is pending. Any case may set it, and it
                    // is applied at most once per frame here.
                    state = currentScreen;
                    currentScreen = -1;

                    switch (state) {
                        case 11:
                            statusText = (new StringBuffer(String
                                    .valueOf(String.valueOf(getTextChars(198)))))
                                    .append(" - ").append(playerName).toString();

                            loadMenuImages();

                            forceRedraw = false;
                            drawingText = false;
                            break;

                        case 13:
                            statusText = "";
                            creditFrames = null;
                            levelData = null;
                            animTable = null;
                            backdrop = null;
                            shortTable = null;
                            tileData = null;
                            layerImages = null;
                            logoImage = null;
                            blockIndex = null;
                            alphaLayerB = null;
                            alphaLayerA = null;
                            fileBytes = null;

                            // levelIndex 20 is set here, where all level data is dropped. The
                            // border option checks it before rebuilding the view.
                            levelIndex = 20;
                            System.gc();
                            System.gc();
                            System.gc();
                            System.gc();
                            System.gc();
                            System.gc();
                            System.gc();
                            System.gc();
                            loading = true;
                            try {
                                openDataFile("/map.bin");

                                backgroundImage = loadImage("/map.bin", 0);
                                highlightImage = loadImage("/map.bin", 1);
                                emptyTileImage = loadImage("/map.bin", 2);
                                cloudImage = loadImage("/map.bin", 3);
                                bushImage = loadImage("/map.bin", 4);
                                carImage = loadImage("/map.bin", 5);

                                closeDataFile();
                                openDataFile("/menuEx.bin");
                                fontSheet = loadImage("/menuEx.bin", 0);
                                closeDataFile();
                            } catch (Exception _ex) {
                            }
                            // The image loading above is likewise kept out of frame time.
                            startTime = System.currentTimeMillis();
                            loading = false;
                            // This centres the background horizontally: a 176 pixel screen with a
                            // 160 pixel image gives 8. mapY places it below the font sheet,
                            // centred in the height left after 67 pixels.
                            mapX = screenWidth2 - backgroundImage.getWidth() >> 1;
                            mapY = fontSheet.getHeight()
                                    + (screenHeight2 - backgroundImage.getHeight() - 67 >> 1);
                            if (autoEnable) {
                                sfxOn = true;
                                musicOn = true;
                            }
                            playMusic(true);
                            forceRedraw = false;
                            frozen = false;
                            break;

                        case 14:
                            menuBackground = null;
                            menuCursor = null;
                            menuBorder = null;
                            menuTitle = null;
                            System.gc();
                            System.gc();
                            System.gc();
                            System.gc();
                            loadWinImages();
                            lastSecond = resultValues[2];
                            break;

                        case 15:
                            animTick = 0;
                            activeIcon = 0;
                            loadWinImages();
                            break;

                        // Entering the credits resets to caption 0, with the flyer starting off
                        // the right edge.
                        case 17:
                            creditTimer = 3500;
                            creditIndex = 0;
                            creditTextX = 20;
                            creditTextY = 47;

                            creditX = screenWidth2 + 60;
                            creditY = screenHeight2 >> 1;
                            creditLayout = 2;
                            creditFrameIndex = 1;
                            bombImage = creditFrames[0];
                            captionText = getTextChars(139);
                            captionLayout = wrapText(captionText, '\0', 208, 50, 1);

                            try {
                                openDataFile("/outro.bin");

                                outroBackground = loadImage("/outro.bin", 0);
                                outroForeground = loadImage("/outro.bin", 1);
                                outroSpriteSheet = loadImage("/outro.bin", 2);
                                outroOverlay = loadImage("/outro.bin", 3);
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
                    // next frame's i, so timers do not jump.
                    startTime = System.currentTimeMillis();
                }

                repaintSafely();
                long l1;
                // The loop is paced to 50 ms from startTime, the start of this frame. A frame that
                // took 12 ms sleeps 38, and the sleep is never less than 1 ms.
                if ((l1 = 50L - (System.currentTimeMillis() - startTime)) <= 0L) {
                    l1 = 1L;
                }
                try {
                    Thread.sleep((int) l1);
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
            currentScreen = 2;
        }

    }

}
