import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布主类 GameCanvas，负责画面渲染。
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    /** 游戏入口 MIDlet */
    private static TheMidlet midlet;
    /** GameCanvas 单例实例 */
    public static GameCanvas instance;
    /** 为 true 时 paint 不绘制 */
    private static volatile boolean running = true;
    /** paint 已执行的标志 */
    private static volatile boolean paused = false;
    /** 动画时钟 (用位掩码做闪烁) */
    private static long clock;
    private static boolean fromIntro;
    /** 显示"按确定键继续"提示 */
    private static boolean busy2;

    /**
     * Selects the paint branch. Values with no case fall through to the world view.
     */
    private static volatile int state;

    private static int currentScreen = -1;
    private static int menuState = -1;

    private static int frameCounter2 = 0;

    // 当前选择的属性项
    private static int mode = 0;
    // 比较前的属性值
    private static int tick = 0;

    /** 关卡标题文本 */
    private static String levelTitle;
    /** 对话阶段，-1 时显示对话 */
    private static int dialogPhase;

    private static int screenWidth;
    private static int screenHeight;
    private static int screenWidth2;
    private static int screenHeight2;

    // 标志
    private static int[] flags;

    // 关卡数据
    private static int[][] levelTable;

    // 游戏进度
    private static int mapCols = 0;  // 地图列数
    private static int mapRows = 0;  // 地图行数
    private static int tileShift;    // 图块位移 (用于乘2的幂来计算，如1<<4 = 16)

    /**
     * World to screen: subtract (viewTile << tileShift) + camOffset.
     */
    private static int camOffsetX;
    private static int camOffsetY;
    private static int viewTileX;
    private static int viewTileY;

    private static int fadeLevel;
    private static int[] animCodes;
    private static int[] animColors;

    // 过场动画
    private static int sceneFrame;
    private static int sceneX;
    private static int sceneY;
    private static int sceneWidth;
    private static int sceneHeight;
    private static Image introImage;
    /** 加载进度 (0-100) */
    private static int loadProgress;
    private static int sceneLength;
    private static int sweepStepX;
    private static int sweepStepY;
    private static Random random;

    // 精灵数据
    private static short[][] sprites;

    // 标题画面
    private static int titlePhase;
    private static int titleTimer;
    private static int titleFrame;
    private static int titleSpriteX;
    private static int titleSpriteY;

    /** 加载图标 */
    private static Image diskIcon;
    /** 是否显示加载图标 */
    private static boolean loading;
    private static Image[] creditFrames;
    private static boolean doorOpen;
    private static int[] fadeValues;
    private static boolean alertActive;
    private static boolean arrowVisible;

    private static short[][] particles;
    private static Image particleImage;
    private static Image objectImage;
    private static Image glowImage;
    private static int particleCount;

    private static boolean worldBackground;
    private static boolean portraitVisible;
    private static boolean drawingText;
    private static int[] captionLayout;
    private static int[] hintLayout;
    private static char[] captionText;
    private static char[] textBuffer;
    private static int dialogType;
    private static int captionX;
    private static int captionY;
    private static int[] cachedData;

    // 头像
    private static Image frameImage;
    private static byte[] glyphData;
    private static Image faceImage;
    private static int faceIndex;
    private static int[][] faceOffsets;

    private static int[] counters;

    // 世界地图
    private static Image backgroundImage;
    private static Image cloudImage;
    private static Image bushImage;
    private static Image emptyTileImage;
    private static Image highlightImage;
    private static Image carImage;
    private static Image fontSheet;
    private static int fadeStep;
    private static int fadeLimit;
    private static int currentLevel;
    private static byte[] spriteCodes;

    // 倒计时图片
    private static Image menuBackground;
    private static Image menuCursor;
    private static Image menuBorder;
    private static Image menuTitle;
    private static int alertTimer;

    private static Image sceneImage;
    private static Image sceneImageAlt;
    private static Image titleImage;
    private static Image titleImageAlt;
    private static Image titleBarImage;
    private static Image titleBarImageAlt;

    private static Image btnPause;
    private static Image btnMenu;
    private static Image btnRight;
    private static Image dialogTail;
    private static Image barEmpty;
    private static Image barFull;
    private static Image barEdge;
    private static Image backgroundTile;
    private static Image hudImage;
    private static Image lifeIcon;
    private static Image ammoIcon;
    private static Image selectorAltImage;
    private static Image exitImage;
    private static Image lastImage;

    private static int[] menuValues;

    private static int effectX;
    private static int effectY;

    private static int alertX;
    private static int alertY;
    private static int bulletTimer;
    private static int bombCount;

    private static Image cursorHighlight;

    private static Image[] labelImages;

    private static int activeIcon;
    private static int animTick;
    private static int gameMode;

    /** 音效开关 */
    public static boolean soundEnabled;
    /** 音乐开关 */
    public static boolean musicOn;

    /**
     * Border width in tiles; it is shifted by tileShift to get pixels.
     */
    private static int borderSize;

    /**
     * paint - 绘制游戏画面，根据当前游戏状态选择不同的绘图逻辑
     */
    public final void paint(Graphics graphics) {
        // While running is true nothing is drawn. A call that draws sets it back to true, so each
        // later paint is skipped until running is cleared again; paused records that a paint got
        // through.
        if (running) {
            return;
        }
        paused = true;
        running = true;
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
                if (sceneFrame == 0) {
                    setClipClamped(graphics, sceneX, sceneY, sceneWidth, sceneHeight);
                }
                if (sceneFrame != 0) {
                    graphics.setColor(animColors[0]);
                    switch (animCodes[0]) {
                        case -3:
                            // Restarting at frame 0 with length 2 means the increment below leaves
                            // sceneFrame at 1, so the scene is redrawn once per cycle.
                            sceneLength = 2;
                            sceneFrame = 0;
                            drawScene(graphics, sceneX, sceneY);
                            break;
                        case 11: {
                            if (sweepStepX == 0) {
                                graphics.fillRect(graphics.getClipX(), graphics.getClipY(),
                                        graphics.getClipWidth(), graphics.getClipHeight());
                                drawScene(graphics, sceneX, sceneY);
                            }
                            int sweepX;
                            // The sweep grows by 2 * sweepStepX pixels per frame and is clamped to
                            // the screen. Example: clip x 0, step 3, frame 10 gives 60.
                            if ((sweepX = graphics.getClipX() + sceneFrame * (sweepStepX << 1)) > screenWidth2) {
                                sweepX = screenWidth2;
                            }
                            int sweepY;
                            if ((sweepY = graphics.getClipY() + sceneFrame * (sweepStepY << 1)) > screenHeight2) {
                                sweepY = screenHeight2;
                            }
                            int sweepColor = 15767680 + (sceneFrame << 10) + (sceneFrame << 2);
                            // From frame 25 on, a fixed colour replaces the value that rises with
                            // sceneFrame.
                            if (sceneFrame >= 25) {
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
                            sceneFrame++;
                            // In the first pass (sweepStepX == 1), reaching sceneLength - 1
                            // restarts at frame 1 with sweepStepX 0. The next paint then fills the
                            // clip and redraws the scene under the sweep.
                            if (sweepStepX == 1 && sceneFrame >= sceneLength - 1) {
                                sceneFrame = 1;
                                sweepStepX = 0;
                            }
                            break;
                        }
                        case 12:
                            // fadeLevel rises 16 per frame before frame 60 and falls 16 per frame
                            // after.
                            fadeLevel += sceneFrame < 60 ? 16 : -16;
                            drawFade(graphics);
                            break;
                        case 13:
                            // 抖动画面
                            graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                            // The clip is inset by sceneX + 3 on each side, so the 0..3 pixel
                            // jitter stays inside the frame.
                            graphics.setClip(sceneX + 3, sceneY + 3, screenWidth2 - (sceneX + 3 << 1),
                                    screenHeight2 - (sceneY + 3 << 1));
                            // Only frames 30 and 31 of every 32 skip the image, giving a short
                            // blink. Bit 2 switches between the two images every 2 frames.
                            if ((sceneFrame & 0x1f) < 30) {
                                if ((sceneFrame & 2) != 0) {
                                    graphics.drawImage(sceneImage, sceneX + (random.nextInt() & 3),
                                            sceneY + (random.nextInt() & 3), 20);
                                } else {
                                    graphics.drawImage(sceneImageAlt, sceneX + (random.nextInt() & 3),
                                            sceneY + (random.nextInt() & 3), 20);
                                }
                            }
                            graphics.setClip(0, 0, screenWidth2, screenHeight2);
                            break;
                        case 14:
                            // Timeline: frames 0-11 drop by a tenth of the screen per frame,
                            // frames 12-18 rise with jitter, and frame 20 re-centres. Frames 61-65
                            // rise by 5 px. From 66 on, the image drops an eighth of the screen
                            // per frame, and from 74 on the loading icon is shown.
                            if (sceneFrame < 12) {
                                sceneY += screenHeight2 / 10;
                            } else if (sceneFrame < 19) {
                                sceneY -= screenHeight2 / 40;
                                // Shift binds looser than minus, so this is (screenWidth2 -
                                // imageWidth) >> 1, the centred x. Example: 240 - 200 gives 20.
                                // The added random & 3 is a 0..3 pixel jitter, never negative.
                                sceneX = (screenWidth2 - sceneImage.getWidth() >> 1) + (random.nextInt() & 3);
                            } else if (sceneFrame == 20) {
                                sceneY = 0;
                                sceneX = screenWidth2 - sceneImage.getWidth() >> 1;
                                sceneWidth = 0;
                                if (screenHeight <= 320) {
                                    sceneHeight = -100;
                                } else {
                                    sceneHeight = -200;
                                }
                            }
                            if (sceneFrame > 65) {
                                sceneHeight += screenHeight2 >> 3;
                                sceneY += screenHeight2 >> 3;
                                if (sceneFrame >= 74) {
                                    loading = true;
                                }
                            } else if (sceneFrame > 60) {
                                sceneHeight -= 5;
                                sceneY -= 5;
                            }
                            graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                            graphics.drawImage(sceneImage, sceneX, sceneY, 20);
                            // A second timeline runs after the image is drawn: frames 21-30 grow
                            // sceneHeight, 31-39 jitter, and 40 re-centres.
                            if (sceneFrame > 20) {
                                if (sceneFrame <= 30) {
                                    sceneHeight += screenHeight2 / 10;
                                } else if (sceneFrame <= 39) {
                                    sceneWidth = random.nextInt() & 3;
                                    sceneX = (screenWidth2 - sceneImage.getWidth() >> 1) + (random.nextInt() & 3);
                                } else if (sceneFrame == 40) {
                                    sceneY = 0;
                                    sceneX = screenWidth2 - sceneImage.getWidth() >> 1;
                                    sceneWidth = 0;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // The post-increment compares the old value, so sceneFrame runs 1..sceneLength
                    // and then wraps to 0, which ends the effect. Case 11 also increments
                    // sceneFrame, so it advances by 2 per paint there.
                    if (sceneFrame++ >= sceneLength) {
                        sceneFrame = 0;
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
                // This depends on textBuffer and hintLayout already being built; hintLayout[5] is
                // used as the text width.
                drawWrappedText(graphics, 5 + (screenWidth2 - 10 - hintLayout[5] >> 1), 8, -1, 1, textBuffer, hintLayout, true, false);
                break;
            }
            case 9:
                if (dialogType <= 2 && captionLayout != null && captionText != null) {
                    graphics.setColor(880533);
                    graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                    if (dialogPhase == -1) {
                        setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
                        // 对话文本
                        drawWrappedText(graphics, 5 + (screenWidth2 - 10 - captionLayout[5] >> 1),
                                screenHeight2 - 4 - captionLayout[6] >> 2, -1, 1, captionText, captionLayout, false, false);
                        graphics.setColor(16777215);
                        int hintY = screenHeight2 - getFontWidth(captionLayout[12]);
                        if (dialogType == 2) {
                            // 左侧名称
                            char[] charsLine;
                            if (cachedData == null) {
                                charsLine = getTextChars(2);
                            } else {
                                charsLine = getTextChars(cachedData[0]);
                            }
                            drawWrappedText(graphics, 4, hintY, -1, 0, charsLine, wrapText(charsLine, (char) 0, 50, 30, 1), false, false);
                            // 右侧名称
                            char[] charsRight;
                            if (cachedData == null) {
                                charsRight = getTextChars(0);
                            } else {
                                charsRight = getTextChars(cachedData[1]);
                            }
                            int[] expected = wrapText(charsRight, (char) 0, 50, 30, 1);
                            drawWrappedText(graphics, screenWidth2 - expected[5] - 4, hintY, -1, 0, charsRight, expected, false, false);
                            // This break leaves the switch, so the single-name path below runs
                            // only when dialogType is not 2.
                            break;
                        }
                        char[] charsLine = getTextChars(1);
                        int[] expected = wrapText(charsLine, (char) 0, 50, 30, 1);
                        drawWrappedText(graphics, 4, hintY, -1, 0, charsLine, expected, false, false);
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
                    // In MIDP an anchor of 0 is treated as TOP|LEFT; 20 elsewhere is the same
                    // anchor spelled TOP|LEFT.
                    graphics.drawImage(exitImage, 0, 0, 0);
                }
                break;
            case 11:
                drawMenu(graphics, 1);
                break;
            case 12: {
                // 如果没有进度(levelTable[0][11]为0)且 gameMode 不为 1，则需 activeIcon >= 1 才绘制
                int k = (levelTable[0][11] == 0 && gameMode != 1) ? 0 : 1;
                if (activeIcon >= (k != 0 ? 0 : 1)) {
                    drawMenu(graphics, 2);
                }
                break;
            }
            case 13: {
                // 世界地图
                drawScrollingBackground(graphics);
                graphics.drawImage(carImage, screenWidth2 - carImage.getWidth(), 0, 20);
                graphics.drawImage(backgroundImage, fadeStep, fadeLimit, 20);

                int level = 1;
                int x1 = fadeStep + 18;
                int y1 = fadeLimit + 17;
                int x2 = x1; // 高亮的位置
                int y2 = y1;

                // Each byte is one move on the map. Bit 0x10 means horizontal, and bit 0x20 flips
                // the direction (left, or down). The low nibble is the number of 15 px path dots;
                // 15 marks a level node, which takes one step and draws that level's icon.
                for (int m5 = 1; m5 <= spriteCodes.length; m5++) {
                    byte m6 = spriteCodes[m5 - 1];
                    int m7 = 0; // 垂直步长
                    int m8 = 0; // 水平步长
                    if ((m6 & 0x10) != 0) {
                        m8 = (m6 & 0x20) != 0 ? -15 : 15;
                    } else {
                        m7 = (m6 & 0x20) != 0 ? 15 : -15;
                    }
                    if ((m6 & 0xF) != 15) {
                        // 路径点
                        for (int m9 = 0; m9 < (m6 & 0xF); m9++) {
                            x1 += m8;
                            y1 += m7;
                            graphics.drawImage(fontSheet, x1 + 2, y1 + 2, 20);
                        }
                    } else {
                        x1 += m8;
                        y1 += m7;
                        // 当前关卡闪烁显示
                        if (level != currentLevel || level == currentLevel && (clock & 0x100L) != 0L) {
                            // levelTable[level][11]: 1 selects cloudImage, above 1 bushImage, and
                            // 0 or less the empty tile. Level rows start at 1, so levelTable needs
                            // one row per node plus row 0.
                            if (levelTable[level][11] > 0) {
                                graphics.drawImage(levelTable[level][11] == 1 ? cloudImage : bushImage, x1, y1, 20);
                            } else {
                                graphics.drawImage(emptyTileImage, x1, y1, 20);
                            }
                        }
                        if (level == currentLevel) {
                            x2 = x1 - 10;
                            y2 = y1 - 22;
                        }
                        level++;
                    }
                }
                // If currentLevel matches no node, the highlight stays at the path's start point.
                graphics.drawImage(highlightImage, x2, y2, 20);

                // 关卡标题
                if (levelTitle == "") {
                    // Levels 1-9 form three groups of three numbered 1-3. Example: level 5 gives
                    // text 113, two spaces, text 111, then " 2". Levels above 9 show text 115
                    // alone.
                    if (currentLevel <= 3) {
                        levelTitle = String.valueOf(getTextChars(112)) + "  " + String.valueOf(getTextChars(111)) + " " + currentLevel;
                    } else if (currentLevel <= 6) {
                        levelTitle = String.valueOf(getTextChars(113)) + "  " + String.valueOf(getTextChars(111)) + " " + (currentLevel - 3);
                    } else if (currentLevel <= 9) {
                        levelTitle = String.valueOf(getTextChars(114)) + "  " + String.valueOf(getTextChars(111)) + " " + (currentLevel - 6);
                    } else {
                        levelTitle = String.valueOf(getTextChars(115));
                    }
                }
                drawText(graphics, 1, levelTitle.toCharArray(), 0, levelTitle.length(), 5, screenHeight2 - getFontWidth(1));
                break;
            }
            case 15: {
                if (activeIcon == 0) {
                    if (currentScreen == -1) {
                        drawScrollingBackground(graphics);
                        char[] textArr = getTextChars(8);
                        int[] expected = wrapText(textArr, (char) 0, screenWidth - 8, screenHeight, 1);
                        graphics.setColor(4210816);
                        graphics.fillRect(3, 3, screenWidth - 6, expected[6] + 6);
                        drawWrappedText(graphics, screenWidth2 - expected[5] >> 1, 4, -1, 0, textArr, expected, false, false);
                    }
                    break;
                }
                drawScrollingBackground(graphics);

                // 选中项的左边界
                int menuX;
                // animTick is the highlighted row, 0..4. Row n sits at y = 30 * (n + 1), matching
                // the items drawn at 30, 60, ..., 150.
                if (animTick == 0) {
                    menuX = screenWidth2 - dialogTail.getWidth() >> 1;
                } else if (animTick == 1) {
                    menuX = screenWidth2 - barEmpty.getWidth() >> 1;
                } else if (animTick == 2) {
                    menuX = screenWidth2 - barFull.getWidth() >> 1;
                } else if (animTick == 3) {
                    menuX = screenWidth2 - barEdge.getWidth() >> 1;
                } else {
                    menuX = screenWidth2 - labelImages[7].getWidth() >> 1;
                }
                // The right edge mirrors menuX about the screen centre.
                int menuRightX = screenWidth2 - menuX;

                // 显示上下水平边框
                drawJaggedLine(graphics, menuX - 5, 30 * (animTick + 1) - 3, menuRightX + 3, 30 * (animTick + 1) - 3);
                drawJaggedLine(graphics, menuX - 5, 30 * (animTick + 1) + 18, menuRightX + 3, 30 * (animTick + 1) + 18);

                // 选择指示器：左边正常，右边水平翻转
                graphics.drawImage(cursorHighlight, menuX - 5, 30 * (animTick + 1) - 5, 20);
                DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
                // The right cursor is the same image mirrored through Nokia DirectGraphics.
                dg.drawImage(cursorHighlight, menuRightX, 30 * (animTick + 1) - 5, 20, DirectGraphics.FLIP_HORIZONTAL);

                // 菜单选项：居中
                graphics.drawImage(dialogTail, screenWidth2 - dialogTail.getWidth() >> 1, 30, 20);
                graphics.drawImage(barEmpty, screenWidth2 - barEmpty.getWidth() >> 1, 60, 20);
                graphics.drawImage(barFull, screenWidth2 - barFull.getWidth() >> 1, 90, 20);
                graphics.drawImage(barEdge, screenWidth2 - barEdge.getWidth() >> 1, 120, 20);
                graphics.drawImage(labelImages[7], screenWidth2 - labelImages[7].getWidth() >> 1, 150, 20);
                break;
            }
            case 16:
                setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
                if (!drawingText) {
                    if (worldBackground) {
                        drawWorld(graphics);
                    } else {
                        drawScrollingBackground(graphics);
                    }
                }
                if (portraitVisible) {
                    drawTiledImage(graphics, 0, 0, frameImage, 8, glyphData, 0, glyphData.length, 30);
                    setClipClamped(graphics, 0, 0, screenWidth2, screenHeight2);
                    if (captionText != null) {
                        // 头像
                        graphics.setColor(16777215);
                        graphics.fillRect(14, 18, 27, 19);
                        setClipClamped(graphics, 14, 18, 27, 19);
                        // The face sheet is shifted by faceOffsets[faceIndex], so the 27x19 clip
                        // shows a single face.
                        graphics.drawImage(faceImage, 14 - faceOffsets[faceIndex][0], 18 - faceOffsets[faceIndex][1], 20);
                    }
                    setClipClamped(graphics, 0, 0, screenWidth2, screenHeight2);
                } else if (!drawingText) {
                    // The upper bound is inclusive, so a partial 16 px tile at the right and
                    // bottom edges is still covered.
                    for (int tx = 0; tx <= screenWidth2 >> 4; tx++) {
                        for (int ty = 0; ty <= screenHeight2 >> 4; ty++) {
                            graphics.drawImage(backgroundTile, tx << 4, ty << 4, 20);
                        }
                    }
                }
                if (captionText != null && captionText.length > 0 && captionLayout != null) {
                    drawWrappedText(graphics, captionX, captionY + 2, -1, 1, captionText, captionLayout, false, false);
                }
                graphics.setColor(16777215);
                if (menuState != 7 && menuState != 8) {
                    break;
                }
                // Anchor 40 is BOTTOM|RIGHT, pinning the label to the lower-right corner. It is
                // shown only in menuState 7 or 8.
                graphics.drawString("\u8fd4\u56de", screenWidth2 - 2, screenHeight2 - 2, 40);
                break;
            case 17: {
                // 标题画面
                int width = titleBarImage.getWidth();
                for (int x = 0; x < screenWidth2; x += width) {
                    // Clock bit 0x80 alternates the title bar, and bit 0x100 alternates the title,
                    // at half the rate.
                    graphics.drawImage((clock & 0x80L) != 0L ? titleBarImage : titleBarImageAlt, x, 0, 20);
                }
                int titleX = screenWidth2 - titleImage.getWidth() >> 1;
                if (titlePhase == 7) {
                    // In phase 7 the title slides left as titleTimer falls. Example: width 176 and
                    // titleTimer 1750 shift it 88 px; at 0 it is a full screen width left.
                    titleX -= screenWidth2 * (3500 - titleTimer) / 3500;
                }
                graphics.drawImage(creditFrames[titleFrame], titleSpriteX, titleSpriteY, 20);
                graphics.drawImage((clock & 0x100L) != 0L ? titleImage : titleImageAlt, titleX,
                        (screenHeight2 - titleImage.getHeight() >> 1) + 30, 20);
                drawTiledImage(graphics, 0, 0, frameImage, 8, glyphData, 0, glyphData.length, 30);
                setClipClamped(graphics, 0, 0, screenWidth2, screenHeight2);
                if (captionText != null) {
                    graphics.setColor(16777215);
                    graphics.fillRect(14, 18, 27, 19);
                    setClipClamped(graphics, 14, 18, 27, 19);
                    graphics.drawImage(faceImage, 14 - faceOffsets[faceIndex][0], 18 - faceOffsets[faceIndex][1], 20);
                    setClipClamped(graphics, 0, 0, screenWidth2, screenHeight2);
                }
                if (captionText != null) {
                    drawWrappedText(graphics, captionX, captionY + 2, -1, 1, captionText, captionLayout, false, false);
                }
                break;
            }
            case 19:
                drawSummary(graphics);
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
                int mx = player[1] - 19 - ((viewTileX << tileShift) + camOffsetX) + (borderSize << tileShift);
                int playerY = player[2] - 19 - ((viewTileY << tileShift) + camOffsetY) + (borderSize << tileShift);

                // 处理地图折叠
                int my = playerY % (mapRows << tileShift);
                // Java % keeps the sign of the dividend, so a negative offset stays negative here.
                // mapCols and mapRows must be nonzero, or this throws ArithmeticException.
                mx = mx % (mapCols << tileShift);

                // 倒计时覆盖层
                if (alertTimer > 0) {
                    // The countdown shows one image per 1000 units of alertTimer.
                    if (alertTimer > 3000) {
                        graphics.drawImage(menuBackground, (screenWidth2 >> 1) - 10, (screenHeight2 >> 1) - 8, 20);
                    } else if (alertTimer > 2000) {
                        graphics.drawImage(menuCursor, (screenWidth2 >> 1) - 10, (screenHeight2 >> 1) - 8, 20);
                    } else if (alertTimer > 1000) {
                        graphics.drawImage(menuBorder, (screenWidth2 >> 1) - 10, (screenHeight2 >> 1) - 8, 20);
                    } else {
                        graphics.drawImage(menuTitle, (screenWidth2 >> 1) - 16, (screenHeight2 >> 1) - 8, 20);
                    }
                }

                // 类型 8 的指示器 (水平翻转)
                if (flags[10] == 8 && alertActive) {
                    int shapeIndX = alertX - 19 - ((viewTileX << tileShift) + camOffsetX);
                    int shapeIndY = alertY - 19 - ((viewTileY << tileShift) + camOffsetY);

                    // hudImage is a strip of 33 px frames. The clip shows one frame, and shifting
                    // by 33 or 66 picks the frame on clock bit 0x80.
                    setClipClamped(graphics, shapeIndX, shapeIndY, 33, hudImage.getHeight());
                    DirectGraphics dg4 = DirectUtils.getDirectGraphics(graphics);
                    dg4.drawImage(hudImage, shapeIndX - ((clock & 0x80L) != 0L ? 33 : 66), shapeIndY, 20, DirectGraphics.FLIP_HORIZONTAL);
                    setClipClamped(graphics, 0, 0, screenWidth2, screenHeight2);

                    if (arrowVisible) {
                        animTick = alertY + 18;
                        graphics.drawImage(lifeIcon, shapeIndX + 22, shapeIndY + 18, 20);
                    }
                }

                // 类型 6 的指示器 (旋转 90 度)
                if (flags[10] == 6 && alertActive) {
                    int doorX = alertX - 19 - ((viewTileX << tileShift) + camOffsetX);
                    int doorY = alertY - 19 - ((viewTileY << tileShift) + camOffsetY);
                    DirectGraphics dg6 = DirectUtils.getDirectGraphics(graphics);
                    // 90 is the DirectGraphics ROTATE_90 manipulation value.
                    dg6.drawImage(creditFrames[21], doorX, doorY, 20, 90);
                }

                // 门
                if (doorOpen) {
                    // fadeValues holds two world points (x, y, x, y) that are converted to screen
                    // coordinates here.
                    int dx1 = fadeValues[0] - ((viewTileX << tileShift) + camOffsetX);
                    int dx2 = fadeValues[2] - ((viewTileX << tileShift) + camOffsetX);
                    drawJaggedLine(graphics, dx1,
                            fadeValues[1] - ((viewTileY << tileShift) + camOffsetY), dx2,
                            fadeValues[3] - ((viewTileY << tileShift) + camOffsetY));
                }

                // The default branch also serves state 14, which draws on top of the world.
                if (state == 14) {
                    if (!drawingText && frameCounter2 <= 0) {
                        if (activeIcon == 5) {
                            boolean moving = true;

                            if (bulletTimer == 0) {
                                // 水平分 4 步，求出每步的垂直位移
                                bulletTimer = 4;
                                // The step is computed only while bulletTimer is 0; it stays at 4
                                // afterwards, so the step is kept until bulletTimer is cleared.
                                // (alertX - mx + 19) must be at least 4 in magnitude, or
                                // horizontalSpeed is 0 and the next division throws
                                // ArithmeticException. Example: alertX 100, mx 39 gives (100 - 39
                                // + 19) / 4 = 20; with my 61 and alertY 40, bombCount is (61 + 19
                                // - 40) / 20 = 2.
                                int horizontalSpeed = (alertX - mx + 19) / bulletTimer;
                                bombCount = (my + 19 - alertY) / horizontalSpeed;
                            }

                            if (counters[0] >= 50) {
                                setClipClamped(graphics, alertX, alertY, 33, hudImage.getHeight());
                                graphics.drawImage(hudImage, alertX + ((clock & 0x80L) != 0L ? 0 : -33), alertY, 20);
                                setClipClamped(graphics, 0, 0, screenWidth2, screenHeight2);

                                if (alertX > screenWidth2 >> 2) {
                                    animTick = alertY + 18;
                                    graphics.drawImage(lifeIcon, alertX + 22, alertY + 18, 20);
                                } else {
                                    graphics.drawImage(lifeIcon, (screenWidth2 >> 2) + 15, animTick, 20);
                                    if (animTick < my + 19) {
                                        animTick += 4;
                                    }
                                }

                                // The sprite moves 4 px left per paint. Its vertical step applies
                                // only on paints where clock bit 0x80 is set.
                                alertX -= 4;

                                if ((clock & 0x80L) != 0L) {
                                    alertY += alertX > screenWidth2 >> 2 ? bombCount : -bombCount;
                                }
                                // break leaves the whole switch, skipping the stats screens for
                                // this frame.
                                break;
                            }

                            if (alertX > mx + 10) {
                                animTick = 15;
                                // Stops exactly at mx + 10 so the equality test below can match.
                                if ((alertX -= 4) < mx + 10) {
                                    alertX = mx + 10;
                                }
                                if ((clock & 0x80L) != 0L) {
                                    alertY += bombCount;
                                }
                            } else if (alertX == mx + 10 && alertY < my - 19) {
                                if ((clock & 0x80L) != 0L) {
                                    alertY += bombCount;
                                }
                            } else if (animTick > 0) {
                                setClipClamped(graphics, alertX, alertY, 33, hudImage.getHeight());
                                graphics.drawImage(hudImage, alertX - ((animTick & 4) == 0 ? 33 : 66), alertY, 20);
                                setClipClamped(graphics, 0, 0, screenWidth2, screenHeight2);

                                moving = false;

                                // Spawns one shape entry every 8 ticks, when the low three bits
                                // equal 3.
                                if ((animTick & 7) == 3) {
                                    addShapeEntries(0, player[1], player[2] - 19, 6, 0);
                                }

                                animTick--;
                            } else {
                                moving = true;

                                // 反向移动
                                alertX--;

                                if ((clock & 0x80L) != 0L) {
                                    alertY -= bombCount;
                                }
                            }

                            // 绘制精灵图像
                            if (moving) {
                                setClipClamped(graphics, alertX, alertY, 33, hudImage.getHeight());
                                graphics.drawImage(hudImage, alertX + ((clock & 0x80L) != 0L ? 0 : -33), alertY, 20);
                                setClipClamped(graphics, 0, 0, screenWidth2, screenHeight2);
                            }
                            break;
                        }

                        // 属性对比画面
                        for (int tx = 0; tx < screenWidth + 15 >> 4; tx++) {
                            for (int ty = 0; ty < screenHeight + 15 >> 4; ty++) {
                                graphics.drawImage(backgroundTile, tx << 4, ty << 4, 20);
                            }
                        }

                        graphics.drawImage(btnPause, screenWidth2 - btnPause.getWidth() >> 1, effectY + 40, 20);

                        graphics.drawImage(btnMenu, effectX + 75, effectY + 80, 20);
                        graphics.drawImage(btnRight, effectX + 75 + 5 + 55, effectY + 80, 20);
                        // 绘制栏的标签
                        graphics.drawImage(dialogTail, effectX + 10, effectY + 120 + 2, 20);
                        graphics.drawImage(barEmpty, effectX + 10, effectY + 120 + 2 + 20, 20);
                        graphics.drawImage(barFull, effectX + 10, effectY + 120 + 2 + 40, 20);
                        graphics.drawImage(barEdge, effectX + 10, effectY + 120 + 2 + 60, 20);

                        // 绘制栏的选择框
                        if (activeIcon < 3) {
                            graphics.setColor(8405120);
                            if (activeIcon == 0) {
                                graphics.fillRect(effectX + 75 - 2, effectY + 120 - 2, 55, 18);
                            } else if (activeIcon == 1) {
                                graphics.fillRect(effectX + 75 - 2, effectY + 120 - 2 + 20, 55, 18);
                            } else if (activeIcon == 2) {
                                graphics.fillRect(effectX + 75 - 2, effectY + 120 - 2 + 40, 55, 18);
                            }
                            graphics.fillRect(effectX + 75 - 2, effectY + 120 - 2 + 60, 55, 18);
                        }
                        if (activeIcon == 3) {
                            graphics.setColor(8405120);
                            graphics.fillRect(effectX + 75 - 2, effectY + 120 - 2 + 60, 55, 18);
                        }
                        // 绘制栏的数值
                        for (int i = 0; i < 4; i++) {
                            String valueText = String.valueOf(menuValues[i]);
                            int[] expected = wrapText(valueText.toCharArray(), (char) 0, 55, 30, 1);
                            drawWrappedText(graphics, effectX + 75, effectY + 120 + i * 20, -1, 1, valueText.toCharArray(), expected, false, false);
                        }
                        // The monster's stats come from the levelTable row selected by flags[10].
                        // Entries 7-10 form a third column shown only when entry 10 is positive.
                        int index = flags[10];
                        // 绘制怪物的数值
                        for (int i = 0; i < 4; i++) {
                            String valueText = String.valueOf(levelTable[index][i]);
                            int[] expected = wrapText(valueText.toCharArray(), (char) 0, 55, 30, 1);
                            drawWrappedText(graphics, effectX + 75 + 55, effectY + 120 + i * 20, -1, 1, valueText.toCharArray(), expected, false, false);
                        }
                        if (levelTable[index][10] > 0) {
                            for (int i = 7; i < 11; i++) {
                                String valueText = String.valueOf(levelTable[index][i]);
                                int[] expected = wrapText(valueText.toCharArray(), (char) 0, 55, 30, 1);
                                drawWrappedText(graphics, effectX + 75 + 110, effectY + 120 + (i - 7) * 20, -1, 1, valueText.toCharArray(), expected,
                                        false, false);
                            }
                        }

                        // 屏幕较窄时绘制水平滚动条
                        if (screenWidth2 <= 176) {
                            graphics.setColor(128);
                            graphics.fillRect(6, screenHeight2 - 6, screenWidth2 - 12, 6);
                            graphics.setColor(15790080);
                            graphics.fillRect(7, screenHeight2 - 4, screenWidth2 - 14, 2);
                            // The thumb maps effectX from 0 down to -(192 - w) onto the track.
                            // Example: w 176, effectX -16 gives (-154)(-16) / 16 + 7 = 161, so the
                            // 8 px thumb ends at 169, the track's end. The condition w <= 176
                            // keeps the divisor at least 16.
                            graphics.fillRect((22 - screenWidth2) * effectX / (192 - screenWidth2) + 7, screenHeight2 - 5, 8, 4);
                        }

                        // 屏幕较矮时绘制垂直滚动条
                        if (screenHeight2 < 160) {
                            graphics.setColor(128);
                            graphics.fillRect(screenWidth2 - 6, 6, 6, screenHeight2 - 12);
                            graphics.setColor(15790080);
                            graphics.fillRect(screenWidth2 - 4, 7, 2, screenHeight2 - 14);
                            // Same mapping vertically: effectY runs from 0 down to -(160 - h), and
                            // the condition h < 160 keeps the divisor positive.
                            int barPos = (22 - screenHeight2) * effectY / (160 - screenHeight2);
                            graphics.fillRect(screenWidth2 - 5, barPos + 7, 4, 8);
                        }
                        break;
                    }
                    if (activeIcon == 6) {
                        drawScrollingBackground(graphics);
                        char[] textChars = getTextChars(5);
                        int[] expected = wrapText(textChars, (char) 0, screenWidth2 - 10, 60, 1);
                        graphics.setColor(4210816);
                        graphics.fillRect(5, 45, screenWidth - 10, expected[6] + 10);
                        drawWrappedText(graphics, screenWidth2 - expected[5] >> 1, 50, -1, 1, textChars, expected, false, false);
                        break;
                    }

                    // 单项属性画面
                    for (int tx = 0; tx < screenWidth + 15 >> 4; tx++) {
                        for (int ty = 0; ty < screenHeight + 15 >> 4; ty++) {
                            graphics.drawImage(backgroundTile, tx << 4, ty << 4, 20);
                        }
                    }

                    graphics.drawImage(btnPause, screenWidth2 - btnPause.getWidth() >> 1, effectY + 40, 20);

                    if (mode == 0) {
                        graphics.drawImage(dialogTail, effectX + 10, effectY + 120 + 2, 20);
                    } else if (mode == 1) {
                        graphics.drawImage(barEmpty, effectX + 10, effectY + 120 + 2, 20);
                    } else if (mode == 2) {
                        graphics.drawImage(barFull, effectX + 10, effectY + 120 + 2, 20);
                    } else {
                        graphics.drawImage(barEdge, effectX + 10, effectY + 120 + 2, 20);
                    }
                    // On frameCounter2 1, tick captures the current value. Later frames show tick
                    // beside the new menuValues[mode].
                    if (frameCounter2 == 1) {
                        graphics.drawImage(ammoIcon, effectX + 75, effectY + 80, 20);
                        char[] valueStr = String.valueOf(menuValues[mode]).toCharArray();
                        int[] wrapped = wrapText(valueStr, (char) 0, 55, 30, 1);
                        drawWrappedText(graphics, effectX + 75 + 8, effectY + 120, -1, 1, valueStr, wrapped, false, false);
                        tick = menuValues[mode];
                    } else {
                        graphics.drawImage(ammoIcon, effectX + 75, effectY + 80, 20);
                        graphics.drawImage(selectorAltImage, effectX + 75 + 55, effectY + 80, 20);

                        char[] valueStr = String.valueOf(tick).toCharArray();
                        int[] wrapped = wrapText(valueStr, (char) 0, 55, 30, 1);
                        drawWrappedText(graphics, effectX + 75 + 8, effectY + 120, -1, 1, valueStr, wrapped, false, false);

                        char[] valueStrNext = String.valueOf(menuValues[mode]).toCharArray();
                        int[] wrappedNext = wrapText(valueStrNext, (char) 0, 55, 30, 1);
                        drawWrappedText(graphics, effectX + 75 + 55 + 8, effectY + 120, -1, 1, valueStrNext, wrappedNext, false, false);

                        // 标出较优的一侧 (mode 为 2 时数值越小越优)
                        if (activeIcon == 3 && animTick <= 0) {
                            char[] directionStr = getTextChars(9);
                            int[] directionWrapped = wrapText(directionStr, (char) 0, 85, 30, 1);

                            // Equal values mark neither side.
                            if (tick > menuValues[mode] && mode != 2 || tick < menuValues[mode] && mode == 2) {
                                drawWrappedText(graphics, effectX + 75, effectY + 120 + 20, -1, 1, directionStr, directionWrapped, false, false);
                            } else if (tick < menuValues[mode] && mode != 2 || tick > menuValues[mode] && mode == 2) {
                                drawWrappedText(graphics, effectX + 75 + 55, effectY + 120 + 20, -1, 1, directionStr, directionWrapped, false, false);
                            }
                        }

                        // 屏幕较窄时绘制水平滚动条
                        if (screenWidth2 <= 160) {
                            graphics.setColor(128);
                            graphics.fillRect(6, screenHeight2 - 6, screenWidth2 - 12, 6);
                            graphics.setColor(15790080);
                            graphics.fillRect(7, screenHeight2 - 4, screenWidth2 - 14, 2);
                            // Here the range is 176 - w, so effectX runs from 0 down to -(176 -
                            // w); the condition w <= 160 keeps the divisor positive.
                            graphics.fillRect((22 - screenWidth2) * effectX / (176 - screenWidth2) + 7, screenHeight2 - 5, 8, 4);
                        }
                    }
                }
                break;
            }
        }

        // 绘制特效层
        if (state != 16) {
            // particleCount must not exceed particles.length. Null rows or a null array are
            // skipped.
            for (int i = 0; i < particleCount; i++) {
                short[] shapeData = null;
                if (particles != null) {
                    shapeData = particles[i];
                }
                if (shapeData != null) {
                    // 计算屏幕坐标
                    int sx = shapeData[1] - ((viewTileX << tileShift) + camOffsetX);
                    int sy = shapeData[2] - ((viewTileY << tileShift) + camOffsetY);

                    // 加上边框偏移
                    if (state == 1) {
                        sx += borderSize << tileShift;
                        sy += borderSize << tileShift;
                    }

                    switch (shapeData[0]) {
                        case 0:
                        case 1:
                            graphics.drawImage(particleImage, sx, sy, 20);
                            break;
                        case 5:
                            graphics.drawImage(glowImage, sx, sy, 20);
                            break;
                        default:
                            graphics.drawImage(objectImage, sx, sy, 20);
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

            if (dialogPhase != -1) {
                return;
            }

            setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);

            // 对话文本
            drawWrappedText(graphics, 5 + (screenWidth2 - 10 - captionLayout[5] >> 1),
                    screenHeight2 - 4 - captionLayout[6] >> 2, -1, 1,
                    captionText, captionLayout, false, false);

            graphics.setColor(16777215);

            int hintY = screenHeight2 - getFontWidth(captionLayout[12]);

            if (dialogType == 2) {
                // 左侧名称
                char[] charsLine = (cachedData == null) ? getTextChars(2) : getTextChars(cachedData[0]);
                drawWrappedText(graphics, 4, hintY, -1, 0, charsLine, wrapText(charsLine, (char) 0, 50, 30, 1), false, false);

                // 右侧名称
                charsLine = (cachedData == null) ? getTextChars(0) : getTextChars(cachedData[1]);
                int[] expected = wrapText(charsLine, (char) 0, 50, 30, 1);
                drawWrappedText(graphics, screenWidth2 - expected[5] - 4, hintY, -1, 0, charsLine, expected, false, false);
            } else {
                char[] charsLine = getTextChars(1);
                int[] expected = wrapText(charsLine, (char) 0, 50, 30, 1);
                drawWrappedText(graphics, 4, hintY, -1, 0, charsLine, expected, false, false);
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
            graphics.drawImage(diskIcon, screenWidth2 - diskIcon.getWidth() >> 1,
                    screenHeight2 - diskIcon.getHeight() >> 1, 20);
        }

        // "按确定键继续"提示
        if (busy2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth2, screenHeight2);

            if (textBuffer == null) {
                hintLayout = wrapText(textBuffer = "\u6309\u786e\u5b9a\u952e\u7ee7\u7eed".toCharArray(), (char) 0, screenWidth2, 40, 1);
            }

            drawWrappedText(graphics, screenWidth2 - hintLayout[5] >> 1, screenHeight2 >> 1, -1, 1, textBuffer, hintLayout, false, false);
        }
    }
}
