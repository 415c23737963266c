import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    private static TheMidlet midlet;
    public static GameCanvas instance;
    private static volatile Thread thread = null;
    private static volatile boolean running = true;
    private static volatile boolean paused = false;
    private static volatile boolean busy;
    private static boolean busy2;
    private static int currentScreen = -1;
    private static String statusText2;
    private static int screenWidth2;
    private static int screenHeight2;
    private static int levelIndex;
    private static int mapCols = 0;
    private static int mapRows = 0;
    private static int[] levelCosts = {56, 33, 28};
    private static int animFrame2;
    private static int burstCount;
    private static int[] dirtyRects;
    private static int dirtyCount;
    private static int queueCapacity;
    private static int fadeCounter;
    private static int scrollX;
    private static int[] actionQueue;
    private static int[] slotTimers;
    private static int[] animCodes;
    private static int[] animColors;
    private static int[] extraQueueA;
    private static int[] extraQueueB;
    private static boolean[] connectionReady;
    private static int menuIndex;
    private static int animFrame;
    private static int cursorX;
    private static int cursorY;
    private static int fadeAlpha;
    private static int fadeTimer;
    private static int screenType;
    private static Image introImage;
    private static int frame;
    private static int animLength;
    private static int bossPhase;
    private static int bossTimer;
    private static Random random;
    private static long frameStart;
    private static int lastKey;
    private static byte[][] musicData;
    private static int[] soundRates;
    private static Player musicPlayer;
    private static Player musicPlayer2;
    public static int currentMusic;
    private static String[] musicPaths;
    private static int[] captionLayout;
    private static int[] hintLayout;
    private static char[] captionText;
    private static int[] routeIdsA;
    private static int[] routeIdsB;
    private static String statusText;
    private static long clockTime;
    private static Image arrowUpImage;
    private static Image arrowDownImage;
    private static Image barLeft;
    private static Image barRight;
    private static Image barMiddle;
    private static Image footerImage;
    private static Image logoImage2;
    public static boolean soundEnabled;
    public static boolean musicOn;
    private static int volume;

    // Segments are packed as (x0 << 24) | (y0 << 16) | (x1 << 8) | y1; shifts them by one tile
    // as the wrapping map scrolls and adds the newly exposed walkable runs.
    private static void updateSegments(int dx, int dy, int startTile) {
        int extraD = 0;
        int extraC = 0;
        int extraF = 0;
        int extraG = 0;
        int[] rects = dirtyRects;
        byte[] covered = new byte[(burstCount > animFrame2 ? burstCount : animFrame2) + 2];
        byte[] freeSlots = new byte[20];
        int freeCount = 0;
        int extraH = 0;
        int reused = 0;
        if (dx > 0) {
            for (int k = 0; k < dirtyCount; k++) {
                int dlo = rects[k] >> 24;
                int dhi = rects[k] >> 8 & 255;
                if (dhi == animFrame2 || dlo == 0) {
                    if (dlo == 0) {
                        if (dlo == dhi) { freeSlots[freeCount] = (byte) k; freeCount++; }
                        else if (dhi != animFrame2) { rects[k] &= 16711935; rects[k] |= dhi - 1 << 8; }
                    }
                    if (dhi == animFrame2) {
                        int anyBlock = 1;
                        int s0 = rects[k] >> 16 & 255;
                        int s1 = rects[k] & 255;
                        int probe = startTile;
                        if ((probe += s0 * mapCols) >= mapCols * mapRows) probe -= mapCols * mapRows;
                        for (int s = s0; s <= s1; s++) {
                            if (tileAt(probe) > levelCosts[levelIndex]) anyBlock = 0;
                            if ((probe += mapCols) >= mapCols * mapRows) probe -= mapCols * mapRows;
                        }
                        if (anyBlock != 0) {
                            for (int s = s0; s <= s1; s++) covered[s] = 1;
                            if (dlo > 0) { rects[k] &= 16777215; rects[k] |= dlo - 1 << 24; }
                        } else {
                            rects[k] &= 16711935;
                            rects[k] |= (dlo > 0 ? dlo - 1 : dlo) << 24;
                            rects[k] |= dhi - 1 << 8;
                        }
                    }
                } else {
                    rects[k] &= 16711935;
                    rects[k] |= dlo - 1 << 24;
                    rects[k] |= dhi - 1 << 8;
                }
            }
            int runStart = -1;
            extraD = 0;
            covered[burstCount + 1] = 1;
            int probe = startTile;
            for (int i = 0; i <= burstCount + 1; i++) {
                if (covered[i] == 0 && tileAt(probe) <= levelCosts[levelIndex]) {
                    if (runStart < 0) runStart = i;
                } else if (runStart >= 0) {
                    int k = (animFrame2 << 24) + (runStart << 16) + (animFrame2 << 8) + i - 1;
                    if (reused < freeCount) rects[freeSlots[reused++]] = k;
                    else { rects[dirtyCount] = k; dirtyCount++; }
                    runStart = -1;
                }
                if ((probe += mapCols) >= mapCols * mapRows) probe -= mapCols * mapRows;
            }
        } else if (dx < 0) {
            for (int k = 0; k < dirtyCount; k++) {
                int dlo = rects[k] >> 24;
                int dhi = rects[k] >> 8 & 255;
                if (dhi == animFrame2 || dlo == 0) {
                    if (dhi == animFrame2) {
                        if (dlo == dhi) { freeSlots[freeCount] = (byte) k; freeCount++; }
                        else if (dlo != 0) { rects[k] &= 16777215; rects[k] |= dlo + 1 << 24; }
                    }
                    if (dlo == 0) {
                        int anyBlock = 1;
                        int s0 = rects[k] >> 16 & 255;
                        int s1 = rects[k] & 255;
                        int probe = startTile;
                        if ((probe += s0 * mapCols) >= mapCols * mapRows) probe -= mapCols * mapRows;
                        for (int s = s0; s <= s1; s++) {
                            if (tileAt(probe) > levelCosts[levelIndex]) anyBlock = 0;
                            if ((probe += mapCols) >= mapCols * mapRows) probe -= mapCols * mapRows;
                        }
                        if (anyBlock != 0) {
                            for (int s = s0; s <= s1; s++) covered[s] = 1;
                            if (dhi < animFrame2) { rects[k] &= -65281; rects[k] |= dhi + 1 << 8; }
                        } else {
                            rects[k] &= 16711935;
                            rects[k] |= dlo + 1 << 24;
                            rects[k] |= (dhi < animFrame2 ? dhi + 1 : dhi) << 8;
                        }
                    }
                } else {
                    rects[k] &= 16711935;
                    rects[k] |= dlo + 1 << 24;
                    rects[k] |= dhi + 1 << 8;
                }
            }
            int runStart = -1;
            extraD = 0;
            covered[burstCount + 1] = 1;
            int probe = startTile;
            for (int i = 0; i <= burstCount + 1; i++) {
                if (covered[i] == 0 && tileAt(probe) <= levelCosts[levelIndex]) {
                    if (runStart < 0) runStart = i;
                } else if (runStart >= 0) {
                    int k = (runStart << 16) + i - 1;
                    if (reused < freeCount) rects[freeSlots[reused++]] = k;
                    else { rects[dirtyCount] = k; dirtyCount++; }
                    runStart = -1;
                }
                if ((probe += mapCols) >= mapCols * mapRows) probe -= mapCols * mapRows;
            }
        } else if (dy > 0) {
            for (int k = 0; k < dirtyCount; k++) {
                int elo = rects[k] >> 16 & 255;
                int ehi = rects[k] & 255;
                if (ehi == burstCount || elo == 0) {
                    if (elo == 0) {
                        if (elo == ehi) { freeSlots[freeCount] = (byte) k; freeCount++; }
                        else if (ehi != burstCount) { rects[k] &= -16711936; rects[k] |= ehi - 1; }
                    }
                    if (ehi == burstCount) {
                        int anyBlock = 1;
                        int s0 = rects[k] >> 24;
                        int s1 = rects[k] >> 8 & 255;
                        int probe = startTile;
                        if ((probe += s0) % mapCols < s0) probe -= mapCols;
                        for (int s = s0; s <= s1; s++) {
                            if (tileAt(probe) > levelCosts[levelIndex]) anyBlock = 0;
                            probe++;
                            if (probe % mapCols == 0) probe -= mapCols;
                        }
                        if (anyBlock != 0) {
                            for (int s = s0; s <= s1; s++) covered[s] = 1;
                            if (elo > 0) { rects[k] &= -16711681; rects[k] |= elo - 1 << 16; }
                        } else {
                            rects[k] &= -16711936;
                            rects[k] |= (elo > 0 ? elo - 1 : elo) << 16;
                            rects[k] |= ehi - 1;
                        }
                    }
                } else {
                    rects[k] &= -16711936;
                    rects[k] |= elo - 1 << 16;
                    rects[k] |= ehi - 1;
                }
            }
            int runStart = -1;
            extraD = 0;
            covered[animFrame2 + 1] = 1;
            int probe = startTile;
            for (int i = 0; i <= animFrame2 + 1; i++) {
                if (covered[i] == 0 && tileAt(probe) <= levelCosts[levelIndex]) {
                    if (runStart < 0) runStart = i;
                } else if (runStart >= 0) {
                    int k = (runStart << 24) + (burstCount << 16) + (i - 1 << 8) + burstCount;
                    if (reused < freeCount) rects[freeSlots[reused++]] = k;
                    else { rects[dirtyCount] = k; dirtyCount++; }
                    runStart = -1;
                }
                if (++probe % mapCols == 0) probe -= mapCols;
            }
        } else {
            for (int k = 0; k < dirtyCount; k++) {
                int elo = rects[k] >> 16 & 255;
                int ehi = rects[k] & 255;
                if (ehi == burstCount || elo == 0) {
                    if (ehi == burstCount) {
                        if (elo == ehi) { freeSlots[freeCount] = (byte) k; freeCount++; }
                        else if (elo != 0) { rects[k] &= -16711681; rects[k] |= elo + 1 << 16; }
                    }
                    if (elo == 0) {
                        int anyBlock = 1;
                        int s0 = rects[k] >> 24;
                        int s1 = rects[k] >> 8 & 255;
                        int probe = startTile;
                        if ((probe += s0) % mapCols < s0) probe -= mapCols;
                        for (int s = s0; s <= s1; s++) {
                            if (tileAt(probe) > levelCosts[levelIndex]) anyBlock = 0;
                            probe++;
                            if (probe % mapCols == 0) probe -= mapCols;
                        }
                        if (anyBlock != 0) {
                            for (int s = s0; s <= s1; s++) covered[s] = 1;
                            if (ehi < burstCount) { rects[k] &= -256; rects[k] |= ehi + 1; }
                        } else {
                            rects[k] &= -16711936;
                            rects[k] |= elo + 1 << 16;
                            rects[k] |= ehi < burstCount ? ehi + 1 : ehi;
                        }
                    }
                } else {
                    rects[k] &= -16711936;
                    rects[k] |= elo + 1 << 16;
                    rects[k] |= ehi + 1;
                }
            }
            int runStart = -1;
            extraD = 0;
            covered[animFrame2 + 1] = 1;
            int probe = startTile;
            for (int i = 0; i <= animFrame2 + 1; i++) {
                if (covered[i] == 0 && tileAt(probe) <= levelCosts[levelIndex]) {
                    if (runStart < 0) runStart = i;
                } else if (runStart >= 0) {
                    int k = (runStart << 24) + (i - 1 << 8);
                    if (reused < freeCount) rects[freeSlots[reused++]] = k;
                    else { rects[dirtyCount] = k; dirtyCount++; }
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
    private static void enqueue(int type, int duration, int param1, boolean param2, int nextMenu, int param4, int param5, int param6) {
        if (fadeCounter < queueCapacity) {
            actionQueue[fadeCounter] = type;
            animCodes[fadeCounter] = param1;
            slotTimers[fadeCounter] = duration;
            animColors[fadeCounter] = param4;
            extraQueueA[fadeCounter] = -1;
            extraQueueB[fadeCounter] = -1;
            connectionReady[fadeCounter] = param2;
            fadeCounter++;
            if (fadeCounter == 1) advanceScreen(true);
        }
        currentScreen = 4;
        menuIndex = nextMenu;
    }
    private static void advanceScreen(boolean init) {
        animFrame = 0;
        repaintSafely();
        if (!init) {
            for (int k = 0; k < fadeCounter - 1; k++) {
                actionQueue[k] = actionQueue[k + 1];
                animCodes[k] = animCodes[k + 1];
                slotTimers[k] = slotTimers[k + 1];
                animColors[k] = animColors[k + 1];
                extraQueueA[k] = extraQueueA[k + 1];
                extraQueueB[k] = extraQueueB[k + 1];
                connectionReady[k] = connectionReady[k + 1];
            }
            fadeCounter--;
        }
        if (fadeCounter > 0) {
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
                    animLength = 120;
                    break;
                case 1:
                    loadIntroImages(5);
                    closeDataFile();
                    cursorX = screenWidth2 - logoImage2.getWidth() >> 1;
                    cursorY = screenHeight2 / 10 - screenHeight2;
                    animLength = 75;
                    break;
                case 2:
                    openDataFile("/intro.bin");
                    loadIntroImages(1);
                    cursorX = screenWidth2 - logoImage2.getWidth() >> 1;
                    cursorY = screenHeight2 - logoImage2.getHeight() >> 1;
                    animLength = 127;
                    break;
                case 11:
                    animLength = Math.min(screenWidth2 >> 3, screenHeight2 >> 3);
                    bossPhase = ((screenWidth2 >> 1) + animLength - 1) / animLength;
                    bossTimer = ((screenHeight2 >> 1) + animLength - 1) / animLength;
                    animLength = Math.max(screenWidth2 >> 3, screenHeight2 >> 3);
                    break;
            }
            if (introImage != null) {
                fadeAlpha = introImage.getWidth();
                fadeTimer = introImage.getHeight();
                cursorX = screenWidth2 - fadeAlpha >> 1;
                cursorY = screenHeight2 - fadeTimer >> 1;
            }
            frame = slotTimers[0];
            animFrame = 1;
        }
        if (fadeCounter == 0) {
            animFrame = 0;
            fadeCounter = 0;
            currentScreen = menuIndex;
            menuIndex = -1;
            repaintSafely();
        }
    }
    private static void advanceProgress(int amount) {
        frame += 10;
        repaintSafely();
    }
    private static void paintMenu(Graphics g) {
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
            g.drawImage(arrowUpImage, 8, 10, 20);
        } else {
            g.drawImage(arrowDownImage, 8, 10, 20);
        }
        // Pick a new random hint every three seconds
        if (now - clockTime > 3000L) {
            statusText = null;
            clockTime = now;
            int idx = random.nextInt() % routeIdsA.length;
            if (idx < 0) idx += routeIdsA.length;
            statusText = String.valueOf(getTextChars(routeIdsA[idx])) + " ";
            idx = random.nextInt() % routeIdsB.length;
            if (idx < 0) idx += routeIdsB.length;
            statusText += String.valueOf(getTextChars(routeIdsB[idx]));
            hintLayout = wrapText(statusText.toCharArray(), '\u0000', 120, 70, 1);
        }
        drawWrappedText(g, screenWidth2 >> 1, centerY + 15, -1, 9, statusText.toCharArray(), hintLayout, false, false);
        int footerX = screenWidth2 - footerImage.getWidth();
        int footerY = screenHeight2 - footerImage.getHeight() - 3;
        g.drawImage(footerImage, footerX, footerY, 20);
        // Progress bar: middle tiles fill up to the current percentage in frame
        footerY = screenHeight2 - 4;
        footerX = (screenWidth2 - footerImage.getWidth() - barLeft.getWidth() - barRight.getWidth() - 3) * frame / 100;
        int startX = barLeft.getWidth() - barMiddle.getWidth() + footerX % barMiddle.getWidth();
        footerX = barLeft.getWidth() + footerX;
        centerY = barLeft.getHeight() + barMiddle.getHeight() >> 1;
        while (startX < footerX) {
            g.drawImage(barMiddle, startX, footerY - centerY, 20);
            startX += barMiddle.getWidth();
        }
        g.drawImage(barLeft, 3, footerY - barLeft.getHeight(), 20);
        g.drawImage(barRight, footerX, footerY - barRight.getHeight(), 20);
    }
    private static void paintLogo(Graphics g) {
        try {
            int width = introImage.getWidth() + 20;
            int height = introImage.getHeight();
            int centerX = screenWidth2 - width >> 1;
            int centerY = screenHeight2 - height >> 1;
            drawScrollingBackground(g);
            int limit = scrollX;
            g.getFont().stringWidth(statusText2);
            if (centerX < limit) {
                int bandW = limit - centerX < width ? limit - centerX : width;
                setClipClamped(g, centerX, centerY - 10, bandW, height + 50);
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth2, screenHeight2);
                g.drawImage(introImage, centerX + 10, centerY, 20);
            }
            for (int i = 0; i < 6; i++) {
                if (limit >= centerX && limit < centerX + width) {
                    int stripeW = 5 - i << 1;
                    setClipClamped(g, limit, centerY - 10, 2 + stripeW, height + 50);
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth2, screenHeight2);
                    g.drawImage(introImage, centerX + 10, centerY, 20);
                }
                limit += 16;
            }
            setClipClamped(g, 0, 0, screenWidth2, screenHeight2);
        } catch (Exception ex) {}
    }
    private static void paintScreen(Graphics g, int dx, int dy) {
        switch (screenType) {
            case -3:
                paintMenu(g);
                break;
            case -2:
                if (introImage != null) {
                    g.drawImage(introImage, dx, dy, 20);
                    return;
                }
                break;
        }
    }
    public static final void playMusic(boolean earlyStart) {
        if (!musicOn) return;
        repaintSafely();
        int track = earlyStart ? 3 : levelIndex;
        if (currentMusic == track) return;
        stopMusic();
        byte[] data = Startup.logoPhase ? loadResource("/logo/sound1.mid", -1) : loadResource(musicPaths[track], -1);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try {
            musicPlayer2 = Manager.createPlayer(stream, "audio/midi");
            musicPlayer2.realize();
            musicPlayer2.prefetch();
            musicPlayer2.setLoopCount(Startup.logoPhase ? 1 : -1);
            VolumeControl vc = (VolumeControl) ((Controllable) musicPlayer2).getControl("VolumeControl");
            vc.setLevel(volume);
            musicPlayer2.start();
            vc.setLevel(volume);
            currentMusic = track;
        } catch (Exception e) {
            currentMusic = -1;
        }
    }
    private static void stopMusic() {
        stopTrack();
        if (musicPlayer2 != null) {
            try {
                Player p = musicPlayer2;
                if (p.getState() == 400) p.stop();
                if (p.getState() == 300) p.deallocate();
                p.close();
            } catch (Exception e) {}
            musicPlayer2 = null;
            System.gc(); System.gc(); System.gc(); System.gc();
        }
        currentMusic = -1;
    }
    private static void stopTrack() {
        if (musicPlayer != null) {
            Player p = musicPlayer;
            try {
                if (p.getState() == 400) p.stop();
                if (p.getState() == 300) p.deallocate();
            } catch (Exception e) {}
            try { p.close(); } catch (Exception e) {}
        }
        lastKey = -1;
        musicPlayer = null;
    }
    private static void playTrack(int index) {
        if (!musicOn) return;
        if (lastKey >= 0) {
            if (System.currentTimeMillis() - frameStart < soundRates[lastKey] && index <= lastKey) return;
            stopTrack();
        }
        stopMusic();
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(musicData[index]);
            musicPlayer = Manager.createPlayer(stream, "audio/midi");
            musicPlayer.realize();
            if (musicPlayer.getState() == 200) musicPlayer.prefetch();
            VolumeControl vc = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
            vc.setLevel(volume);
            musicPlayer.setLoopCount(1);
            musicPlayer.start();
            vc.setLevel(volume);
        } catch (Exception e) {}
        lastKey = index;
        frameStart = System.currentTimeMillis();
    }
}
