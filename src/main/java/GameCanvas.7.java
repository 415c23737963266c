import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    private static TheMidlet midlet;
    private static Display display;
    public static GameCanvas instance;
    private static volatile Thread gameThread = null;
    private static long startTime;
    private static volatile int inputState;
    private static int currentScreen = -1;
    private static int timerMode = 0;
    private static int gameMode = 0;
    private static int screenWidth;
    private static int screenHeight;
    private static int screenWidth2;
    private static int screenHeight2;
    private static int levelIndex;
    private static int hudRows = 6;
    private static int mapRows = 0;
    private static int[] levelCosts = {56, 33, 28};
    private static int tileShift;
    private static int camOffsetX;
    private static int camOffsetY;
    private static int viewTileX;
    private static int viewTileY;
    private static int ammo;
    private static int ammoMax;
    private static int animFrame2;
    private static int burstCount;
    private static byte[][] tileCache;
    private static Image backBuffer;
    private static Image tileSheet;
    private static int cacheX;
    private static int cacheY;
    private static int[] dirtyRects;
    private static int dirtyCount;
    private static int layerCount;
    private static Image[] layerImages;
    private static Image logoImage;
    private static Graphics auxGraphics;
    private static short[][] enemyStats;
    private static short[][] enemyOffsets;
    private static int[] animCounters;
    private static Random random;
    private static short[][] sprites;
    private static int spriteIndex;
    private static int comboTimer;
    private static int lastVisible;
    private static int[] bobOffsets;
    private static int bobPhase;
    private static Image alphaLayerA;
    private static Image alphaLayerB;
    private static Image buttonImage;
    private static Image dropImageB;
    private static int cooldown;
    private static Image[] creditFrames;
    private static short[][] animTable;
    private static short[][][] levelData;
    private static Image backdrop;
    private static int lightX;
    private static int lightY;
    private static int mapTileY;
    private static int cameraMode;
    private static int encodeIndex;
    private static int integer;
    private static int[] glyphIdx;
    private static char[][] dialogLines;
    private static Image dialogImage;
    private static Image arrowImage;
    private static Image coinImage;
    private static Image[] cardImages;
    private static Image counterIcons;
    private static Image chestImage;
    private static Image hudIconJ;
    private static Image gateImage;
    private static int[] barWidths;
    private static int clockPanelX;
    private static int mpCurrent;
    private static int expPoints;
    private static char[] clockChars;
    private static int clockX;
    private static int[] counters;
    private static int[] pending;
    private static int[] flags2;
    private static int[] knockX;
    private static int[] knockY;
    private static int dirty2;
    private static int[] labelLengths;
    private static char[][] labelText;
    private static int[] cardW;
    private static int[] cardH;
    private static int[] cardOffX;
    private static int[] cardOffY;
    private static int[] cardX;
    private static int[] cardY;
    private static int activeSlot;
    private static long timeLeft;
    private static int lastSecond;
    private static int currentLevel;
    private static int[] menuValues;
    private static int alertX;
    private static int alertY;
    public static boolean soundOn;
    public static boolean musicOn;
    private static boolean vibrationOn;
    private static int borderSize;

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
            g.drawLine(x - 5, y, x + 5, y + 10);
            g.drawLine(x + 5, y, x - 5, y + 10);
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
        // Distance from the view's left edge to the wrap seam of the back buffer: ammo minus the
        // cached column in pixels minus camOffsetX. For example, 176 - 3 * 16 - 5 = 123.
        int splitX = ammo - (cacheX << 4) - camOffsetX;
        int splitY = ammoMax - (cacheY << 4) - camOffsetY;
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
                    border - (cacheY << 4) - camOffsetY, 20);
        }
        if (splitX > 0 && restY > 0) {
            setClipClamped(g, border, border + splitY, splitX, restY);
            g.drawImage(backBuffer,
                    border - (cacheX << 4) - camOffsetX,
                    border + splitY, 20);
        }
        if (restX > 0 && splitY > 0) {
            setClipClamped(g, border + splitX, border, restX, splitY);
            g.drawImage(backBuffer, border + splitX,
                    border - (cacheY << 4) - camOffsetY, 20);
        }
        if (restX > 0 && restY > 0) {
            setClipClamped(g, border + splitX, border + splitY, restX, restY);
            g.drawImage(backBuffer, border + splitX, border + splitY, 20);
        }
        setClipClamped(g, border, border,
                screenWidth2 - (border << 1),
                screenHeight2 - (border << 1));

        short[] data = sprites[0];

        // Any levelIndex other than 0 or 1 gets the third colour.
        if (levelIndex == 0) {
            auxGraphics.setColor(0x0083ECFF);
        } else if (levelIndex == 1) {
            auxGraphics.setColor(0x00562640);
        } else {
            auxGraphics.setColor(0x00C5C4B4);
        }

        auxGraphics.fillRect(0, 0, screenWidth - (border << 1),
                screenHeight - (border << 1));
        // Layers are drawn from last to first, so layer 0 ends up on top.
        for (int i = layerCount - 1; i >= 0; i--) {
            // The layer's vertical offset scales with the view's share of the map height. For
            // example, 10 + 40 * 5 / 20 = 20. The multiplication comes before the division to keep
            // precision. mapRows must be non-zero here, or the division throws.
            int layerY = enemyStats[levelIndex][i] + enemyOffsets[levelIndex][i]
                    * (viewTileY << tileShift) / (mapRows << tileShift);
            auxGraphics.drawImage(layerImages[i], -animCounters[i], layerY, 20);

            // Layer images repeat every 240 pixels. Once the scroll moves the first copy far
            // enough left to leave a gap, a second copy fills it.
            if (animCounters[i] > 240 - screenWidth + (border << 1)) {
                auxGraphics.drawImage(layerImages[i], 240 - animCounters[i], layerY, 20);
            }
            // Wider screens need further copies at 480, 720 and so on. extra drops by 240 each
            // pass, so the loop ends.
            if (screenWidth > 240) {
                int extra = screenWidth - (border << 1) - 240;
                int wrapX = 480;
                while (animCounters[i] > 240 - extra) {
                    auxGraphics.drawImage(layerImages[i], wrapX - animCounters[i],
                            layerY, 20);
                    extra -= 240;
                    wrapX += 240;
                }
            }
        }

        // Redraw the overlay image inside each listed tile rectangle.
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
                g.drawImage(logoImage, border, border, 20);
            }
        }
        // Any exception thrown while drawing these tiles is caught and ignored, and drawing goes
        // on with the sprites.
        try {
            int tilesPerRow = tileSheet.getWidth() / 16;
            setClipRect(g, border, border,
                    screenWidth2 - (border << 1),
                    screenHeight2 - (border << 1));
            // Both bounds are inclusive: burstCount + 1 rows and animFrame2 + 1 columns.
            for (int i = 0; i <= burstCount; i++) {
                for (int k = 0; k <= animFrame2; k++) {
                    byte tile;
                    // The cache is a ring of animFrame2 + 1 columns by burstCount + 1 rows. An
                    // index past the last slot wraps by subtracting that count: with animFrame2 =
                    // 15, cacheX = 10 and k = 8, 18 becomes 2. Only tiles from 1 up to
                    // levelCosts[levelIndex] are drawn.
                    if ((tile = tileCache[cacheX + k > animFrame2 ? cacheX + k - animFrame2 - 1
                            : cacheX + k][cacheY + i > burstCount
                            ? cacheY + i - burstCount - 1 : cacheY + i]) <= levelCosts[levelIndex]
                            && tile != 0) {
                        intersectClip(g, (k << 4) - camOffsetX + border,
                                (i << 4) - camOffsetY + border, 16, 16);
                        // Precedence makes this (k - column) << 4. The source column is tile %
                        // tilesPerRow and the row is tile / tilesPerRow. With 8 per row, tile 11
                        // is column 3, row 1.
                        g.drawImage(tileSheet,
                                (k - tile % tilesPerRow << 4) - camOffsetX + border,
                                (i - tile / tilesPerRow << 4) - camOffsetY + border, 20);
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
        spriteIndex = 0;
        while (spriteIndex <= lastVisible) {
            short[] dynamic;
            if ((dynamic = sprites[spriteIndex]) != null) {
                int offsetX = 0;
                int offsetY = 0;
                int rotation = 0;
                int animIndex = dynamic[4];
                // The player uses animation dynamic[3] + 5 once dynamic[3] reaches 5.
                if (spriteIndex == 0 && dynamic[3] >= 5) {
                    animIndex = dynamic[3] + 5;
                }
                // The player blinks while dynamic[22] == 2.
                if (spriteIndex != 0 || dynamic[22] != 2 || (startTime & 0x80L) != 0L) {
                    if (animIndex >= 0) {
                        Image animImage = creditFrames[animIndex];
                        short[][] animFrames = levelData[animIndex];
                        short[] animState = animTable[animIndex];
                        short frameIndex = 0;
                        int frameOffsetX = 0;
                        short frameOffsetY = 0;
                        boolean mirror = dynamic[5] == 6;
                        short frameWidth;
                        short frameHeight;
                        int srcX;
                        int srcY;
                        if (spriteIndex == 0 && animIndex == 0) {
                            frameWidth = dynamic[8];
                            frameHeight = dynamic[9];
                            srcY = 0;
                            srcX = 0;
                        } else {
                            // Frame indices sit in pairs from animState[3]. With dynamic[6] = 2
                            // the index is read from animState[7]. A negative value uses the first
                            // pair.
                            if (dynamic[6] >= 0) {
                                frameIndex = animState[3 + (dynamic[6] << 1)];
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
                        int drawX = dynamic[1] - (animState[0] >> 1)
                                - ((viewTileX << tileShift) + camOffsetX) + border;
                        int drawY = dynamic[2] - (animState[1] >> 1)
                                - ((viewTileY << tileShift) + camOffsetY) + border;
                        if (dynamic.length > 17 && animIndex == 0) {
                            int rotationDegrees = dynamic[17];
                            // The angle tilts by 15 degrees when dynamic[15] and encodeIndex have
                            // the same sign.
                            if (dynamic[15] < 0 && encodeIndex < 0) {
                                rotationDegrees += 15;
                            }
                            if (dynamic[15] > 0 && encodeIndex > 0) {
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
                        // Types 13 and 16 take their height from dynamic[9], which cuts the frame
                        // vertically.
                        if (dynamic[0] == 13 || dynamic[0] == 16) {
                            frameHeight = dynamic[9];
                        }
                        intersectClip(g, drawX + frameOffsetX, drawY + frameOffsetY, frameWidth,
                                frameHeight);
                        // 8192 is DirectGraphics.FLIP_HORIZONTAL, and 90, 180 and 270 are its
                        // rotation values. Anchor 20 is TOP | LEFT.
                        DirectUtils.getDirectGraphics(g).drawImage(animImage,
                                drawX + offsetX - srcX + frameOffsetX,
                                drawY + offsetY - srcY + frameOffsetY, 20,
                                (mirror ? 8192 : 0) | rotation);
                        if (spriteIndex == 0) {
                            intersectClip(g, border, border,
                                    screenWidth2 - (border << 1),
                                    screenHeight2 - (border << 1));
                        }
                        // Type 13 draws its lines only within a screen width horizontally and 160
                        // pixels vertically of sprite 0.
                        if (dynamic[0] == 13 && Math.abs(dynamic[1] - data[1])
                                < screenWidth
                                && Math.abs(dynamic[2] - data[2]) < 160) {
                            int screenX = dynamic[1]
                                    - ((viewTileX << tileShift) + camOffsetX);
                            int screenY = dynamic[2]
                                    - ((viewTileY << tileShift) + camOffsetY);
                            if (dynamic[3] == 5 || dynamic[3] == 2) {
                                drawJaggedLine(g, screenX - 47, screenY + 2, screenX,
                                        screenY - 30);
                                drawJaggedLine(g, screenX + 46, screenY, screenX,
                                        screenY - 30);
                                if (dynamic[3] == 2) {
                                    drawJaggedLine(g, screenX, screenY - 30,
                                            alertX
                                            - ((viewTileX << tileShift) + camOffsetX),
                                            alertY
                                            - ((viewTileY << tileShift) + camOffsetY));
                                }
                            }
                        }
                    }
                    // After sprite 0 the loop goes on at index comboTimer, so sprites 1 to
                    // comboTimer - 1 are not drawn. This jump sits inside the blink test and only
                    // happens on frames where the player is drawn.
                    if (spriteIndex == 0) {
                        spriteIndex = comboTimer - 1;
                    }
                }
            }
            spriteIndex++;
        }
        setClipRect(g, border, border,
                screenWidth2 - (border << 1),
                screenHeight2 - (border << 1));
        // Bit 7 of cooldown alternates the two images every 128 counts. Facing 6 swaps which mark
        // sits lower.
        if (cooldown > 0) {
            int markX = data[1] - 19
                    - ((viewTileX << tileShift) + camOffsetX);
            int markY = data[2] - 21
                    - ((viewTileY << tileShift) + camOffsetY);
            if (data[5] == 6) {
                markX -= 7;
                g.drawImage((cooldown & 0x80) != 0 ? buttonImage
                        : dropImageB, markX + 7 + border,
                        markY + 40 + border, 20);
                g.drawImage((cooldown & 0x80) != 0 ? buttonImage
                        : dropImageB, markX + 25 + border,
                        markY + 50 + border, 20);
            } else {
                g.drawImage((cooldown & 0x80) != 0 ? buttonImage
                        : dropImageB, markX + 7 + border,
                        markY + 50 + border, 20);
                g.drawImage((cooldown & 0x80) != 0 ? buttonImage
                        : dropImageB, markX + 25 + border,
                        markY + 40 + border, 20);
            }
        }

        int layerTop;
        if ((layerTop = (viewTileY << tileShift) + camOffsetY
                + screenHeight - (hudRows << 3 << tileShift)
                + bobOffsets[currentLevel] - (borderSize << tileShift)) > 0
                && (currentLevel <= 6 || currentLevel == 10)) {
            int layerWidth = currentLevel > 3 && currentLevel != 10
                    ? alphaLayerB.getWidth() : alphaLayerA.getWidth();

            // The phase is reduced modulo the layer width and kept non-negative. For example, 130
            // with width 64 becomes 2, and -10 becomes 54.
            if ((bobPhase += -layerWidth * (bobPhase / layerWidth)) < 0) {
                bobPhase += layerWidth;
            }
            for (int x = -bobPhase; x < screenWidth; x += layerWidth) {
                g.drawImage(currentLevel > 3 && currentLevel != 10
                        ? alphaLayerB : alphaLayerA, x,
                        screenHeight - layerTop, 20);
            }
        }
        if (cameraMode == 1) {
            int backdropX = lightX - ((viewTileX << tileShift) + camOffsetX)
                    + (borderSize << tileShift);
            int backdropY = lightY - ((viewTileY << tileShift) + camOffsetY)
                    + (borderSize << tileShift);
            g.drawImage(backdrop, backdropX, backdropY, 20);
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
        g.drawImage(dialogImage, clockPanelX, 0, 0);
        // The clock background blinks while less than 10000 is left, except in gameMode 2.
        if (timerMode > 0 && gameMode != 2 && timeLeft < 10000L && (startTime & 0x100L) != 0L) {
            g.setColor(0x00F08080);
            g.fillRect(clockX - 2, 6, 30, 12);
        }
        drawText(g, 2, clockChars, 0, clockChars.length, clockX, 8);
        int barLevel;
        // Values below 64 show no bar. Otherwise the level is expPoints / 64 - 1, capped at 4: 200
        // gives 2.
        if ((barLevel = expPoints >> 6) > 0) {
            if (--barLevel > 4) {
                barLevel = 4;
            }
            setClipClamped(g, (screenWidth >> 1) - barWidths[barLevel], 1,
                    barWidths[barLevel] << 1, 4);
            g.drawImage(coinImage, mpCurrent, 1, 0);
            setClipClamped(g, 0, 0, screenWidth, screenHeight);
        }
        short filled = data[20];
        short slots = data[21];
        // Precedence centres the column of slots: (208 - 4 * 16) >> 1 = 72.
        int slotY = screenHeight - slots * chestImage.getHeight() >> 1;
        for (int i = 1; i <= slots; i++) {
            // Slots below filled are drawn full. The filled slot blinks while activeSlot > 0, and
            // later slots are drawn empty. If filled is 0 or less, every slot is empty.
            if (i < filled) {
                g.drawImage(chestImage, 2, slotY, 0);
            } else if (filled == i && i > 0) {
                if (activeSlot > 0 && (startTime & 0x80L) > 0L) {
                    g.drawImage(gateImage, 2, slotY, 0);
                } else {
                    g.drawImage(chestImage, 2, slotY, 0);
                }
            } else {
                g.drawImage(hudIconJ, 2, slotY, 0);
            }

            slotY += chestImage.getHeight();
        }
        if (levelIndex == 2 && mapTileY > 0) {
            // Shifting by 10 shows whole units of 1024: 5120 shows 5.
            String digits = String.valueOf(mapTileY >> 10);

            g.setColor(0x004B58B8);
            char[] digitChars = digits.toCharArray();
            int digitsWidth = textWidth(2, digitChars, 0, digitChars.length);
            g.fillRect(screenWidth - 17, 38, digitsWidth + 4, 16);
            drawText(g, 2, digits.toCharArray(), 0, digits.length(),
                    screenWidth - 15, 41);
        }
        if (knockX[1] > knockY[1]) {
            g.drawImage(arrowImage,
                    screenWidth - 61 - knockX[1] + 1, 3, 0);
            drawText(g, 2, labelText[1], 0, labelLengths[1],
                    screenWidth - 61 - knockX[1] + 19, 5);
            if (flags2[1] != -1) {
                g.setColor(0x004B58B8);
                // Entries of glyphIdx are offset by 103 from the index into dialogLines.
                char[] dialogLine = dialogLines[glyphIdx[flags2[1]] - 103];
                int lineWidth = textWidth(1, dialogLine, 0, dialogLine.length);
                g.fillRect(screenWidth - lineWidth - 4, 17, lineWidth + 4, 20);
                drawText(g, 1, dialogLine, 0, dialogLine.length,
                        screenWidth - lineWidth - 2, 18);
            }
        }
        if (knockX[0] > knockY[0]) {
            g.drawImage(arrowImage, knockX[0] - 18 - 1, 3, 0);
            setClipClamped(g, knockX[0] + 1, 3, 19, 16);
            // counterIcons is a strip of 19-pixel cells, and dirty2 / 64 picks the cell. For
            // example, 130 selects cell 2, 38 pixels in.
            g.drawImage(counterIcons,
                    knockX[0] + 1 - (dirty2 >> 6) * 19,
                    3, 0);
            setClipClamped(g, 0, 0, screenWidth, screenHeight);
            drawText(g, 2, labelText[0], 0, labelLengths[0],
                    knockX[0] + 19, 5);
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
                        yPixel + 0 - 8 * (index / cols), 20);
                xPixel += 8;
            }
            yPixel += 8;
        }
        intersectClip(g, 0, 0, screenWidth2, screenHeight2);
    }

    // Switch the device lights on when enabled.
    private static void flashLights(int brightness) {
        // Nothing happens when vibrationOn is false. Exceptions from DeviceControl are ignored.
        if (!vibrationOn) {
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
        currentScreen = 14;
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
        menuValues = new int[4];
        // The order is swapped: slot 0 takes counters[1] and slot 1 takes counters[0].
        menuValues[0] = counters[1];
        menuValues[1] = counters[0];
        menuValues[2] = lastSecond;
        menuValues[3] = 0;
        encodeIndex = 0;
        integer = 0;
        playTrack(5);
    }

}
