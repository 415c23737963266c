import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Fullscreen game canvas. All game state is held in static fields, so everything shown runs
 * against one shared set of values.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    private static TheMidlet midlet;
    private static Display display;
    public static GameCanvas instance;
    private static volatile Thread thread = null;
    private static long startTime;
    private static boolean loading2;
    private static volatile int state;
    private static int currentScreen = -1, menuState = -1, frameCounter2 = 0, tick = 0, screenWidth, screenWidth2;
    private static int levelIndex, flags[], keyAction, idleTicks;
    private static int tilesPerRow = 45, mapCols = 0, mapRows = 0;
    private static byte[] colorA, colorB;
    private static int tileShift, viewTileX, viewTileY;
    private static byte[] blockIndex;
    /**
     * Each entry packs four byte-sized tile coordinates, and dirtyCount is the number in use.
     */
    private static int dirtyRects[], dirtyCount;
    private static Random random;
    private static short[][] sprites;
    /**
     * comboTimer and lastVisible bound the slot range scanned for contact each tick.
     */
    private static int playerIndex, comboTimer, lastVisible, cooldown;
    private static boolean loading;
    private static short[][] animTable;
    private static int lightX, lightY, hintTimeout, mapTileY, bossHits, blinkTimer;
    private static boolean hasKey, jumping, jumping2, blocked, hintShown, bossSeen, alertActive;
    private static int cameraMode, colorIndex;
    private static boolean airborne, isLoaded;
    /**
     * encodeIndex and decodeIndex hold the player's horizontal and vertical speed in sixteenths of
     * a pixel. 256 is 16 pixels per tick.
     */
    private static int encodeIndex, decodeIndex, bounceCount, contactType;
    private static byte[] codeBytes;
    private static int[] counters;
    private static int lastSecond, currentLevel;
    private static Image hudImage;
    private static int[] menuValues;
    private static int effectX, effectY;
    private static int alertX, alertY;
    private static int activeIcon, animTick;
    public static boolean soundEnabled;
    private static boolean sfxOn;
    public static boolean musicOn;
    private static boolean engineOff, autoEnable;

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
                        // A scripted pass of 36 steps, counted down in colorIndex. The first step
                        // moves x by +9 and y by 0. At 0 the tile attributes switch and cameraMode
                        // becomes 1.
                        if (cameraMode == 4) {
                            if (colorIndex > 0) {
                                sprite[17] = (short) (10 * colorIndex);
                                sprite[1] += colorIndex > 18 ? colorIndex - 27 : 9 - colorIndex;
                                if (colorIndex > 27) {
                                    sprite[2] -= 36 - colorIndex;
                                } else if (colorIndex > 9) {
                                    sprite[2] += 18 - colorIndex;
                                } else {
                                    sprite[2] += colorIndex;
                                }
                                if (colorIndex > 18) {
                                    sprite[17] -= 15;
                                }
                                colorIndex--;
                            } else {
                                setTileAttrs(false, 0);
                                setTileAttrs(true, 1);
                                cameraMode = 1;
                                addValue(1, 250, 1);
                            }
                        } else if (cameraMode == 3) {
                            // This is the same 36-step pass in the other direction, ending in
                            // cameraMode 2.
                            if (colorIndex > 0) {
                                sprite[17] = (short) (370 - 10 * colorIndex);
                                sprite[1] += colorIndex > 18 ? 27 - colorIndex : colorIndex - 9;
                                if (colorIndex > 27) {
                                    sprite[2] -= 36 - colorIndex;
                                } else if (colorIndex > 9) {
                                    sprite[2] += 18 - colorIndex;
                                } else {
                                    sprite[2] += colorIndex;
                                }
                                colorIndex--;
                            } else {
                                setTileAttrs(true, 0);
                                setTileAttrs(false, 1);
                                cameraMode = 2;
                                addValue(1, 250, 1);
                            }
                        } else {
                            int speed;
                            // A frame of 64 ms or more accelerates a little more per tick.
                            if (elapsed < 64) {
                                speed = 4;
                            } else {
                                speed = 5;
                            }
                            // Mode 2 in player[22] counts down player[23]. When it ends, a
                            // non-negative player[20] simply returns to mode 0. Otherwise the
                            // screen changes to 14 or 13, depending on frameCounter2.
                            if (player[22] == 2) {
                                player[23] -= elapsed;
                                if (player[23] <= 0) {
                                    if (player[20] >= 0) {
                                        player[22] = 0;
                                    } else if (frameCounter2 > 0) {
                                        playSound(6);
                                        currentScreen = 14;
                                        menuValues = new int[4];
                                        menuValues[0] = 0;
                                        menuValues[1] = 0;
                                        // 60 * 60 = 3600 is stored both here and in lastSecond.
                                        menuValues[2] = 60 * 60;
                                        menuValues[3] = 0;
                                        counters[1] = 0;
                                        counters[0] = 0;
                                        lastSecond = 60 * 60;
                                        decodeIndex = 0;
                                        encodeIndex = 0;
                                        animTick = 0;
                                        activeIcon = 0;
                                        effectY = 0;
                                        effectX = 0;
                                    } else {
                                        if (autoEnable) {
                                            sfxOn = true;
                                            musicOn = true;
                                        }
                                        showMessage(getTextChars(94), 0, 0, 0, true, true, true, 1);
                                        loading = true;
                                        repaintSafely();
                                        currentScreen = 13;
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
                            if (idleTicks == 1) {
                                // A special move needs the 0x10 ability bit and at least one
                                // charge. It fires only when the player is not already moving at
                                // full speed in that direction. Bit 4 instead allows an opposing
                                // dash to be cancelled to a stop.
                                if (encodeIndex <= 0 && (player[19] & 0x10) != 0 && charges > 0) {
                                    encodeIndex = -256;
                                    addShapeEntries(3, baseX + 38 - 6, baseY + 40, 6, 0);
                                    sprite[13] = (short) (encodeIndex >> 4);
                                    addValue(1, 30, 0);
                                    // engineOff keeps charges from being used up.
                                    if (!engineOff) player[20]--;
                                } else if (encodeIndex > 0 && (player[19] & 4) != 0) {
                                    encodeIndex = 0;
                                    addShapeEntries(4, baseX + 38 - 6, baseY + 40, 2, 0);
                                    sprite[13] = (short) (encodeIndex >> 4);
                                }
                            } else if (idleTicks == 2) {
                                if (encodeIndex >= 0 && (player[19] & 0x10) != 0 && charges > 0) {
                                    encodeIndex = 256;
                                    addShapeEntries(3, baseX + 6, baseY + 40, 2, 0);
                                    sprite[13] = (short) (encodeIndex >> 4);
                                    addValue(1, 30, 0);
                                    if (!engineOff) player[20]--;
                                } else if (encodeIndex < 0 && (player[19] & 4) != 0) {
                                    encodeIndex = 0;
                                    addShapeEntries(4, baseX + 6, baseY + 40, 6, 0);
                                    sprite[13] = (short) (encodeIndex >> 4);
                                }
                            } else if (idleTicks == 3 && charges > 0 && (player[19] & 1) != 0) {
                                // The vertical special needs ability bit 1 and a charge. It adds a
                                // further 16 pixels per tick upward.
                                airborne = true;
                                if (jumping2) jumping2 = false;
                                decodeIndex -= 256;
                                sprite[14] = (short) (decodeIndex >> 4);
                                addShapeEntries(2, baseX + 7, baseY + 50, 2, 0);  //left
                                addShapeEntries(2, baseX + 25, baseY + 40, 2, 0); //right
                                if (!engineOff) player[20]--;
                                setSpriteAction(12);
                                addValue(1, 30, 3);
                            }

                            // Clear the request here so each one is acted on at most once.
                            idleTicks = 0;

                            // Both speeds under one pixel counts as still. After hintTimeout
                            // passes 3000 the idle action replaces plain standing.
                            if ((encodeIndex < 0 ? -(Math.abs(encodeIndex) >> 4) : Math.abs(encodeIndex) >> 4) == 0
                                    && (decodeIndex < 0 ? -(Math.abs(decodeIndex) >> 4) : Math.abs(decodeIndex) >> 4) == 0) {
                                if (hintTimeout > 3000) {
                                    setSpriteAction(11);
                                } else {
                                    sprite[3] = 0;    // standing
                                }
                            } else if (!airborne && !jumping) {
                                sprite[3] = 1;    // running
                            }

                            if (keyAction == 1) {
                                // Acceleration doubles in the air. Action 6 plays while still
                                // moving the other way, action 5 otherwise.
                                encodeIndex -= airborne ? (speed << 1) : speed;
                                if (encodeIndex < -256) encodeIndex = -256;
                                if (encodeIndex > 0) {
                                    setSpriteAction(6);
                                } else {
                                    setSpriteAction(5);
                                }
                                sprite[13] = (short) (encodeIndex >> 4);
                            } else if (keyAction == 2) {
                                encodeIndex += airborne ? (speed << 1) : speed;
                                if (encodeIndex > 256) encodeIndex = 256;
                                if (encodeIndex < 0) {
                                    setSpriteAction(6);
                                } else {
                                    setSpriteAction(5);
                                }
                                sprite[13] = (short) (encodeIndex >> 4);
                            } else if (keyAction == 3 && !airborne) {
                                if (jumping) {
                                    jumping = false;
                                    jumping2 = true;
                                }
                                airborne = true;
                                bounceCount = 5;
                                cooldown = 300;
                                decodeIndex = -256;
                                sprite[14] = -16;
                                if (sprite[3] != 12) setSpriteAction(7); // mid air
                            }

                            // gravity
                            decodeIndex += airborne ? 24 : 48;
                            // Gravity is 24 per tick in the air and 48 on the ground, and falling
                            // is capped at 256, 16 pixels per tick.
                            if (decodeIndex > 256) decodeIndex = 256;
                            // Clamp the move so the sprite stops exactly at y 21. With sprite[2]
                            // 25 and a step of -16, decodeIndex becomes (21 - 25) << 4 = -64, a
                            // step of -4.
                            if (sprite[2] + (decodeIndex < 0 ? -(Math.abs(decodeIndex) >> 4) : Math.abs(decodeIndex) >> 4) < 21) {
                                decodeIndex = (21 - sprite[2]) << 4;
                            }

                            int keyX = encodeIndex;
                            int keyY = decodeIndex;
                            int velocityX = keyX;
                            byte checkBit = 0;
                            boolean inairClear = airborne;
                            boolean touching = false;
                            int deltaX = velocityX;
                            int deltaY = keyY;
                            int sumVelocity = Math.abs(velocityX) + Math.abs(keyY);
                            short[] playerX = sprites[playerIndex];
                            short fromX = playerX[1];
                            short fromY = playerX[2];
                            // playerX[15] and [16] are read after the resolveMove probes below.
                            // Clearing them first means only values written during this tick's
                            // probes count.
                            playerX[15] = 0;
                            playerX[16] = 0;
                            int bounceX = 0;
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
                                    if (playerX[15] != 0 || playerX[16] != 0 || (collision & 0xf) == 1 && contactType == 4) {
                                        inairClear = false;
                                        // A hard contact while falling more than 6 pixels in one
                                        // tick sets isLoaded. That lets pickups and stomps below
                                        // register.
                                        if (stepY > 6) {
                                            isLoaded = true;
                                        }
                                    }
                                    bounceX = deltaX;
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
                                            checkBit = collision;
                                        }
                                    }
                                    deltaX = lastX << 4;
                                    deltaY = lastY << 4;
                                } else {
                                    boolean slid = false;
                                    int correctionDeltaX = 0;
                                    int correctionDeltaY = 0;
                                    int riseY = keyY;
                                    // This runs only when the vertical speed is at least 48, the
                                    // grounded gravity step. The combined speed |vx| + |vy| minus
                                    // 48 becomes a horizontal offset: vx 64 and vy 48 give a sum
                                    // of 112 and an offset of 64.
                                    if (keyY >= 48) {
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
                                            // starting at half of keyY. The horizontal part is
                                            // whatever the combined speed has left after the drop,
                                            // and each free probe is kept in correctionDeltaX/Y.
                                            int step = keyY >> 1;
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
                                                    checkBit = probe;
                                                }
                                            }
                                            slid = true;
                                        } else {
                                            riseY = keyY;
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
                                                    checkBit = probe;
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
                                                    inairClear = true;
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
                            playerX[13] = (short) (deltaX < 0 ? -(Math.abs(deltaX) >> 4) : Math.abs(deltaX) >> 4);
                            playerX[14] = (short) (deltaY < 0 ? -(Math.abs(deltaY) >> 4) : Math.abs(deltaY) >> 4);

                            // keep contact with the ground, at most two pixels down
                            int settle = 2;
                            // Only when touching and not flagged as leaving the ground: step down
                            // while free, at most 2 pixels.
                            if (touching && !inairClear) {
                                while (resolveMove(fromX + playerX[13], fromY + 1 + playerX[14]) == 0) {
                                    playerX[14]++;
                                    if (--settle == 0) {
                                        break;
                                    }
                                }
                            }

                            // slope push
                            if ((checkBit & 0xf) > 1) {
                                int push;
                                // push is 8, 4, 2 or 1 sixteenths as playerX[16] falls from at
                                // least twice |playerX[15]| to under half of it. Its sign follows
                                // playerX[15].
                                if (playerX[16] >= Math.abs(playerX[15])) {
                                    push = 4;
                                    if (playerX[16] >= Math.abs(playerX[15]) << 1) {
                                        push = 8;
                                    }
                                } else {
                                    push = 2;
                                    if (playerX[16] << 1 < Math.abs(playerX[15])) {
                                        push = 1;
                                    }
                                }
                                if (playerX[15] < 0) {
                                    push = -push;
                                }
                                deltaX += push;
                            }

                            // landing
                            if (airborne && !inairClear) {
                                airborne = false;
                                touching = true;
                                // The original horizontal speed is kept only if the spot one move
                                // ahead and the combined speed upward is free.
                                if (resolveMove(fromX + (bounceX < 0 ? -(Math.abs(bounceX) >> 4) : Math.abs(bounceX) >> 4), fromY - (sumVelocity >> 4))
                                        == 0) {
                                    deltaX = bounceX;
                                }
                                // A jump or bounce sets bounceCount to 5, and otherwise it counts
                                // ticks without contact. A value under 5 therefore means a short
                                // drop that was not a jump: the horizontal speed is kept and a
                                // gravity step is taken off the vertical speed.
                                if (bounceCount < 5) {
                                    deltaY = keyY < 24 ? keyY - 24 : keyY - 48;
                                    deltaX = velocityX;
                                } else if ((checkBit & 0xf) > 1) {
                                    int shift = 2;
                                    // shift grows from 2 until playerX[16] reaches |playerX[15]|
                                    // >> shift. For [15] = 64 and [16] = 3 the loop ends at shift
                                    // 5, so a keyY of 256 adds 8 to the horizontal speed.
                                    if (playerX[15] != 0 && playerX[16] != 0) {
                                        for (; playerX[16] < Math.abs(playerX[15] < 0 ? -(Math.abs(playerX[15]) >> shift)
                                                : Math.abs(playerX[15]) >> shift); shift++) {}
                                    }
                                    // Moving right, or standing with playerX[15] >= 0, adds the
                                    // share of keyY. Every other case subtracts it.
                                    if (velocityX >= 0 && (velocityX != 0 || playerX[15] >= 0)) {
                                        deltaX += keyY < 0 ? -(Math.abs(keyY) >> shift) : Math.abs(keyY) >> shift;
                                    } else {
                                        deltaX -= keyY < 0 ? -(Math.abs(keyY) >> shift) : Math.abs(keyY) >> shift;
                                    }
                                    deltaY = keyY < 0 ? -(Math.abs(keyY) >> 2) : Math.abs(keyY) >> 2;
                                } else {
                                    deltaY = 0;
                                }
                                bounceCount = 0;
                            }

                            // blocked clears once the vertical speed is no longer rising faster
                            // than -24.
                            if (blocked && deltaY + 24 >= 0) {
                                blocked = false;
                                jumping2 = true;
                            }

                            if ((checkBit & 0x30) != 0) {
                                addValue(1, 1, 5);
                                int speedLevel = Math.abs(deltaX) >> 6;
                                // 128 >> speedLevel binds before &. speedLevel is |deltaX| / 64,
                                // so standing speed tests bit 128 of startTime and 256 (speedLevel
                                // 4) tests bit 8, and the test flips faster the quicker the player
                                // moves. Above speedLevel 7 the mask is 0 and no shape is added.
                                // hintShown limits the shape to the first tick of each set phase.
                                if ((startTime & 128 >> speedLevel) != 0L) {
                                    if (!hintShown) {
                                        addShapeEntries(1, sprites[0][1] + (deltaX > 0 ? -19 : 19), sprites[0][2] + 19, 6, 0);
                                    }
                                    hintShown = true;
                                } else {
                                    hintShown = false;
                                }
                                setSpriteAction(9);
                                if (!jumping) {
                                    jumping = true;
                                }
                                // Bit 16 alone holds the horizontal speed at 20 or more, and bit
                                // 32 alone at -20 or less. With both bits set neither limit
                                // applies.
                                if ((checkBit & 0x30) == 16) {
                                    if (deltaX <= 20) deltaX = 20;
                                } else if ((checkBit & 0x30) == 32 && deltaX >= -20) {
                                    deltaX = -20;
                                }
                            } else {
                                jumping = false;
                            }

                            if (inairClear && !airborne) airborne = true;
                            if (jumping2 && !airborne) jumping2 = false;
                            encodeIndex = deltaX;
                            decodeIndex = deltaY;

                            // Losing contact makes the player airborne and counts one more tick
                            // toward bounceCount.
                            if (touching) {
                                sprite[1] += sprite[13];
                                sprite[2] += sprite[14];
                            } else {
                                airborne = true;
                                bounceCount++;
                                sprite[1] += sprite[13];
                                sprite[2] += sprite[14];
                            }

                            if (sprite[1] < 38) {
                                sprite[1] = 38;
                                sprite[13] = 0;
                                encodeIndex = 0;
                            }

                            // The player stays at least 38 pixels inside both side edges of the
                            // map, which is mapCols << tileShift pixels wide.
                            if (sprite[1] > (mapCols << tileShift) - 38) {
                                sprite[1] = (short) ((mapCols << tileShift) - 38);
                                sprite[13] = 0;
                                encodeIndex = 0;
                            }

                            if (sprite[2] < 21) {
                                sprite[2] = 21;
                                sprite[14] = 0;
                                decodeIndex = 0;
                            }

                            // Fall and air animations start only after more than 5 ticks without
                            // contact, so short drops keep the ground animation.
                            if (airborne && bounceCount > 5) {
                                if (decodeIndex > 0) {
                                    setSpriteAction(8);
                                } else if (sprite[3] != 12) {
                                    setSpriteAction(7); // mid air
                                }
                            }
                        }
                        // move the first visible sprite along with the scroll direction
                        int kI = comboTimer;
                        // Only a non-zero horizontal speed moves the window start. Moving left
                        // walks down toward slot 1, taking in slots whose x is right of the view's
                        // left edge less 80. Moving right walks up toward slot 249, past slots
                        // left of that line. The walk stops at the first non-null slot that fails
                        // the test, and it never reaches slot 0.
                        while ((encodeIndex < 0 || kI != 249) && (encodeIndex >= 0 || kI > 1)) {
                            if (encodeIndex < 0) {
                                kI--;
                            } else {
                                kI++;
                            }
                            if (sprites[kI] == null) {
                                continue;
                            }
                            if (encodeIndex < 0 && sprites[kI][1] > (viewTileX << tileShift) - 80) {
                                comboTimer = kI;
                                continue;
                            }
                            if (encodeIndex <= 0 || sprites[kI][1] >= (viewTileX << tileShift) - 80) {
                                break;
                            }
                            comboTimer = kI;
                        }
                        // move the last visible sprite along with the scroll direction
                        kI = lastVisible;
                        // This mirrors the loop above for the window end, with the line at the
                        // view's right edge plus 80.
                        while ((encodeIndex < 0 || kI != 249) && (encodeIndex >= 0 || kI > 1)) {
                            if (encodeIndex < 0) {
                                kI--;
                            } else {
                                kI++;
                            }
                            if (sprites[kI] == null) {
                                continue;
                            }
                            if (encodeIndex > 0 && sprites[kI][1] < (viewTileX << tileShift) + screenWidth + 80) {
                                lastVisible = kI;
                                continue;
                            }
                            if (encodeIndex >= 0 || sprites[kI][1] <= (viewTileX << tileShift) + screenWidth + 80) {
                                break;
                            }
                            lastVisible = kI;
                        }
                        short[] playerXX = sprites[0];
                        short[][] anim = animTable;
                        // The array is sized from codeBytes and filled by updateHitFlags for each
                        // sprite. Cases 10 to 12 read entries 0-2 and 7-9.
                        int[] noBB = new int[codeBytes.length / 3];
                        // See all the visible sprites, and interact with the ones touched.
                        for (int slot = comboTimer; slot <= lastVisible; slot++) {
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
                                    // isLoaded from a hard landing this tick.
                                    if (playerXX[14] <= 6 && !isLoaded) {
                                        continue;
                                    }
                                    addShapeEntries(other[0] == 2 ? 5 : 0, other[1], other[2], 2, slot);
                                    short typ = other[0];
                                    sprites[slot] = null;
                                    airborne = true;
                                    decodeIndex = -128;
                                    playerXX[14] = -8;
                                    setSpriteAction(7);
                                    if (typ == 1) {
                                        char[] text = null;
                                        boolean addsLife = true;
                                        // A labelled break skips the life increase. Cases 3, 6, 8,
                                        // 9 and 10 fall out of the switch instead, show text 189
                                        // and may raise the maximum in playerXX[21].
                                        grantLife: {
                                            switch (currentLevel) {
                                                case 1:
                                                    text = getTextChars(187);
                                                    playerXX[19] |= 1;
                                                    break grantLife;
                                                case 2:
                                                    text = getTextChars(191);
                                                    playerXX[19] |= 2;
                                                    hasKey = true;
                                                    break grantLife;
                                                case 3:
                                                case 6:
                                                case 8:
                                                    // On levels 3, 6 and 8 the life is granted only the
                                                    // first time the level's bit in playerXX[19] is set.
                                                    // The message is still shown every time.
                                                    if (currentLevel == 3) {
                                                        if ((playerXX[19] & 0x20) != 0) {
                                                            addsLife = false;
                                                        }
                                                        playerXX[19] |= 0x20;
                                                    } else if (currentLevel == 6) {
                                                        if ((playerXX[19] & 0x40) != 0) {
                                                            addsLife = false;
                                                        }
                                                        playerXX[19] |= 0x40;
                                                    } else {
                                                        if ((playerXX[19] & 0x80) != 0) {
                                                            addsLife = false;
                                                        }
                                                        playerXX[19] |= 0x80;
                                                    }
                                                    break;
                                                case 4:
                                                    text = getTextChars(185);
                                                    playerXX[19] |= 4;
                                                    break grantLife;
                                                case 5:
                                                    text = getTextChars(193);
                                                    playerXX[19] |= 8;
                                                    break grantLife;
                                                case 7:
                                                    text = getTextChars(195);
                                                    playerXX[19] |= 0x10;
                                                    break grantLife;
                                                case 9:
                                                case 10:
                                                    break;
                                                default:
                                                    break grantLife;
                                            }
                                            text = getTextChars(189);
                                            // The maximum in playerXX[21] never goes above 5 here.
                                            if (addsLife && playerXX[21] < 5) {
                                                playerXX[21]++;
                                            }
                                        }
                                        // Every pickup of type 1 also refills one charge, but
                                        // never past the maximum.
                                        if (playerXX[20] < playerXX[21]) playerXX[20]++;
                                        showMessage(text, 0, 0, 0, true, true, true, 0);
                                        continue;
                                    }
                                    if (typ == 28) {
                                        if (currentLevel == 2) {
                                            if ((flags[11] & 1) == 0) {
                                                playScene(1);
                                            }
                                            continue;
                                        }
                                        if (currentLevel == 5) {
                                            if ((flags[11] & 0x10) == 0) {
                                                playScene(5);
                                            }
                                            continue;
                                        }
                                        if (currentLevel == 4) {
                                            if ((flags[11] & 8) == 0) {
                                                bossSeen = true;
                                                short[] guide;
                                                // Place the guide on the side the player faces, 40
                                                // pixels behind or 30 ahead.
                                                if (playerXX[5] == 6) {
                                                    guide = createSprite(2, playerXX[1] - 40, playerXX[2], slot);
                                                    guide[5] = 2;
                                                } else {
                                                    guide = createSprite(2, playerXX[1] + 30, playerXX[2], slot);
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
                                                setClipRect(slot, playerXX[1] - screenWidth2, 12);
                                                showMessage(getTextChars(41), 0, 0, 0, true, true, true, 1);
                                                sprites[slot] = null;
                                            }
                                            continue;
                                        }
                                        if (currentLevel == 8) {
                                            if ((flags[11] & 0x40) == 0) {
                                                playScene(7);
                                            }
                                            continue;
                                        }
                                        if (currentLevel == 9 && (flags[11] & 0x80) == 0) {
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
                                    encodeIndex = 256;
                                    playerXX[13] = (short) (encodeIndex >> 4);
                                    playerXX[14] = 0;
                                    continue;
                                case 4:
                                    addShapeEntries(5, other[1], other[2], 2, slot);
                                    sprites[slot] = null;
                                    addValue(0, 1, -1);
                                    continue;
                                case 5:
                                    addShapeEntries(0, other[1], other[2], 2, 0);
                                    sprites[slot] = null;
                                    addValue(0, 1, -1);
                                    continue;
                                case 6:
                                    // Bouncing needs a fall faster than 6 pixels per tick. It
                                    // launches at -384, 24 pixels per tick upward, and counts as a
                                    // jump.
                                    if (playerXX[14] > 6) {
                                        other[6] = 0;
                                        other[7] = anim[6][4];
                                        airborne = true;
                                        bounceCount = 5;
                                        decodeIndex = -384;
                                        playerXX[14] = -24;
                                        setSpriteAction(7); // mid air
                                        if (levelIndex == 1) {
                                            addShapeEntries(2, other[1], other[2], 2, slot);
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
                                    // isLoaded. Type 13 takes its remaining hit count from
                                    // other[13].
                                    if (findHitIndex(slot) >= 0 && (playerXX[14] > 4 || isLoaded)) {
                                        boolean armored = false;
                                        if (other[0] == 13) {
                                            hits = other[13];
                                            armored = true;
                                        }
                                        if (hits == 1) {
                                            addValue(1, 250, 4);
                                            airborne = true;
                                            decodeIndex = -128;
                                            playerXX[14] = -8;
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
                                                encodeIndex = 0;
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
                                            decodeIndex = -192;
                                            playerXX[14] = -12;
                                            encodeIndex = -80;
                                        }
                                        continue;
                                    }
                                    // Any other contact hurts, unless playerXX[22] is non-zero or
                                    // the foe is already in state 4.
                                    if (playerXX[22] == 0 && other[3] != 4) {
                                        updatePlayer();
                                    }
                                    continue;
                                }
                                case 10:
                                    updateHitFlags(slot, noBB);
                                    // Crossing rightward while cameraMode is 0 switches to mode 2.
                                    // Crossing back leftward while in mode 2 returns to mode 0.
                                    if (cameraMode == 0) {
                                        if (noBB[7] != 1 && noBB[8] != 1 && noBB[9] != 1 || encodeIndex <= 0) {
                                            continue;
                                        }
                                        lightX = other[1] + 128;
                                        lightY = other[2] + 32;
                                        cameraMode = 2;
                                        setTileAttrs(true, 0);
                                        continue;
                                    }
                                    if (noBB[0] != 1 && noBB[1] != 1 && noBB[2] != 1 || cameraMode != 2 || encodeIndex >= 0) {
                                        continue;
                                    }
                                    cameraMode = 0;
                                    setTileAttrs(false, 0);
                                    continue;
                                case 11:
                                    updateHitFlags(slot, noBB);
                                    if (noBB[7] != 1 && noBB[8] != 1 && noBB[9] != 1) {
                                        // The pass starts only from the ground and above 128, 8
                                        // pixels per tick, in the matching direction and mode.
                                        // colorIndex 36 sets its length.
                                        if (!airborne && encodeIndex < -128 && cameraMode == 1) {
                                            cameraMode = 3;
                                            playerXX[1] = (short) (other[1] + 8);
                                            playerXX[3] = 1; // running
                                            colorIndex = 36;
                                        }
                                        continue;
                                    }
                                    if (!airborne && encodeIndex > 128 && cameraMode == 2) {
                                        cameraMode = 4;
                                        playerXX[1] = other[1];
                                        playerXX[3] = 1; // running
                                        colorIndex = 36;
                                    }
                                    continue;
                                case 12:
                                    updateHitFlags(slot, noBB);
                                    // This mirrors case 10 for leftward motion, using mode 1.
                                    if (cameraMode == 0) {
                                        if (noBB[7] != 1 && noBB[8] != 1 && noBB[9] != 1 || encodeIndex >= 0) {
                                            continue;
                                        }
                                        lightX = other[1] - 88;
                                        lightY = other[2] + 32;
                                        cameraMode = 1;
                                        setTileAttrs(true, 1);
                                        continue;
                                    }
                                    if (noBB[7] != 1 && noBB[8] != 1 && noBB[9] != 1 || cameraMode != 1 || encodeIndex <= 0) {
                                        continue;
                                    }
                                    cameraMode = 0;
                                    setTileAttrs(false, 1);
                                    continue;
                                case 14:
                                    // On level 4 the exit stays shut until bossSeen, and shows its
                                    // message once. On level 8 it waits for the alert to clear.
                                    if (currentLevel == 4 && !bossSeen) {
                                        if ((flags[11] & 0x100) == 0) {
                                            showMessage(getTextChars(38), 0, 0, 0, true, true, true, 1);
                                            flags[11] |= 0x100;
                                        }
                                        continue;
                                    }
                                    if (currentLevel == 8 && alertActive) {
                                        continue;
                                    }
                                    finishLevel();
                                    // finishLevel is followed by the same icon and alert reset in
                                    // every place that ends a level.
                                    if (frameCounter2 > 0) {
                                        activeIcon = 0;
                                    } else {
                                        activeIcon = 5;
                                    }
                                    animTick = 0;
                                    alertX = screenWidth2;
                                    alertY = 20;
                                    effectY = 0;
                                    effectX = 0;
                                    continue;
                                case 16:
                                case 17:
                                    // While playerXX[22] is non-zero the player is pushed away
                                    // from the sprite at 3 pixels per tick.
                                    if (playerXX[22] != 0) {
                                        if (playerXX[1] > other[1]) {
                                            encodeIndex = 48;
                                        } else {
                                            encodeIndex = -48;
                                        }
                                        playerXX[13] = (short) (encodeIndex >> 4);
                                    }
                                    break;
                                case 18:
                                    // mapTileY counts triggers in state 7. When it reaches 2, case
                                    // 19 wakes the warning sprite. case 20 then spends the count
                                    // against sprite type 17.
                                    if (other[3] == 7) {
                                        mapTileY++;
                                        other[3] = 6;
                                        other[4] = 26;
                                    }
                                    continue;
                                case 19:
                                    if (currentLevel == 6 && (flags[11] & 0x20) == 0) {
                                        encodeIndex = 0;
                                        playScene(6);
                                        flags[11] |= 0x20;
                                    }
                                    if (mapTileY == 2) {
                                        mapTileY++;
                                        encodeIndex = 0;
                                        int touchPoint = findSprite(16, slot + 1);
                                        short[] warning = sprites[touchPoint];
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
                                    if (mapTileY > 0) {
                                        mapTileY = 0;
                                        encodeIndex = 0;
                                        int touchPoint = findSprite(17, 0);
                                        sprites[touchPoint][13]--;
                                        shake(500);
                                        playSound(7);
                                        // When sprite type 17 has no hits left it enters state 4,
                                        // and bossHits 10 sets how many bursts case 3 spawns.
                                        if (sprites[touchPoint][13] == 0) {
                                            sprites[touchPoint][3] = 4;
                                            bossHits = 10;
                                            continue;
                                        }
                                        int lift = findSprite(23, 0);
                                        sprites[lift][3] = 7;
                                        sprites[lift][4] = 25;
                                    }
                                    continue;
                                case 21:
                                case 22:
                                    break;
                                case 23:
                                    if (other[3] == 7) {
                                        // 60000 is far above what case 19 checks for, and any
                                        // value above 0 arms case 20.
                                        mapTileY = 60000;
                                        other[3] = 6;
                                        other[4] = 26;
                                    }
                                    continue;
                                case 24: {
                                    // Breaking needs more than 176, 11 pixels per tick, plus a
                                    // charge and ability bit 8.
                                    if (Math.abs(encodeIndex) > 176 && sprites[0][20] > 0 && (sprites[0][19] & 8) != 0) {
                                        int burstX = sprites[slot][1] + (encodeIndex > 0 ? 16 : -48);
                                        int burstY = sprites[slot][2] + 80;
                                        sprites[slot] = null;
                                        encodeIndex = 0;
                                        short[] burst = createSprite(30, burstX, burstY, slot);
                                        burst[4] = 8;
                                        burst[12] = 100;
                                        burst[11] = 100;
                                        burst[6] = 0;
                                        burst[8] = anim[burst[4]][0];
                                        burst[9] = anim[burst[4]][1];
                                        // The tile index uses tiles of 8 << tileShift pixels, in
                                        // rows of tilesPerRow. Only a block still in colorA for
                                        // this level is changed to colorB.
                                        int tile = (burstY >> tileShift) / 8 * tilesPerRow + (burstX >> tileShift) / 8;
                                        if (blockIndex[tile] == colorA[levelIndex]) {
                                            blockIndex[tile] = colorB[levelIndex];
                                        }
                                        // Dirty rectangles are queued only from levelIndex 1 up.
                                        if (levelIndex >= 1) {
                                            int dirtyX = (burstX >> tileShift) - viewTileX;
                                            int dirtyY = (burstY >> tileShift) - viewTileY - 2;
                                            // Four byte fields are packed as left x, top y, right
                                            // x and bottom y, in tiles relative to the view, so
                                            // each must lie in 0..255. dirtyX 3 and dirtyY 5 pack
                                            // to 0x03050408.
                                            dirtyRects[dirtyCount] = (dirtyX << 24) + (dirtyY << 16) + (dirtyX + 1 << 8) + dirtyY + 3;
                                            dirtyCount++;
                                        }
                                        renderView();
                                        if (!engineOff) {
                                            sprites[0][20]--;
                                        }
                                        addValue(1, 500, 6);
                                    }
                                    continue;
                                }
                                case 29:
                                    if (currentLevel == 3 && (flags[11] & 2) == 0) {
                                        encodeIndex = 0;
                                        playScene(2);
                                        flags[11] |= 2;
                                    }
                                    continue;
                                // one-time hint messages
                                case 35:
                                    if ((flags[11] & 0x200) == 0) {
                                        flags[11] |= 0x200;
                                        showMessage(getTextChars(71), 0, 0, 0, true, true, true, 0);
                                    }
                                    continue;
                                case 36:
                                    if ((flags[11] & 0x400) == 0) {
                                        flags[11] |= 0x400;
                                        showMessage(getTextChars(70), 0, 0, 0, true, true, true, 0);
                                        encodeIndex = 0;
                                    }
                                    continue;
                                case 37:
                                    if ((flags[11] & 0x800) == 0) {
                                        flags[11] |= 0x800;
                                        showMessage(getTextChars(69), 0, 0, 0, true, true, true, 0);
                                    }
                                    continue;
                                case 38:
                                    if ((flags[11] & 0x1000) == 0) {
                                        flags[11] |= 0x1000;
                                        showMessage(getTextChars(79), 0, 0, 0, true, true, true, 0);
                                        encodeIndex = 0;
                                    }
                                    continue;
                                case 40:
                                    if ((flags[11] & 0x4000) == 0) {
                                        flags[11] |= 0x4000;
                                        showMessage(getTextChars(78), 0, 0, 0, true, true, true, 0);
                                    }
                                    continue;
                                case 41:
                                    if ((flags[11] & 0x8000) == 0) {
                                        flags[11] |= 0x8000;
                                        showMessage(getTextChars(68), 0, 0, 0, true, true, true, 0);
                                    }
                                    continue;
                                case 42:
                                    if ((flags[11] & 0x10000) == 0) {
                                        flags[11] |= 0x10000;
                                        showMessage(getTextChars(77), 0, 0, 0, true, true, true, 1);
                                    }
                                    continue;
                                case 43:
                                    if ((flags[11] & 0x20000) == 0) {
                                        flags[11] |= 0x20000;
                                        showMessage(getTextChars(74), 0, 0, 0, true, true, true, 0);
                                    }
                                    continue;
                                case 44:
                                    // These two hints appear only while the matching ability bit
                                    // is still missing.
                                    if ((flags[11] & 0x40000) == 0 && (playerXX[19] & 1) == 0) {
                                        flags[11] |= 0x40000;
                                        showMessage(getTextChars(72), 0, 0, 0, true, true, true, 1);
                                    }
                                    continue;
                                case 45:
                                    if ((flags[11] & 0x80000) == 0 && (playerXX[19] & 8) == 0) {
                                        flags[11] |= 0x80000;
                                        showMessage(getTextChars(73), 0, 0, 0, true, true, true, 1);
                                    }
                                    continue;
                                case 46:
                                    if ((flags[11] & 0x100000) == 0) {
                                        flags[11] |= 0x100000;
                                        showMessage(getTextChars(75), 0, 0, 0, true, true, true, 0);
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                            // Only cases that break rather than continue reach this point (16, 17,
                            // 21 and 22). Touching them hurts the player unless playerXX[22] is
                            // non-zero or the sprite is in state 4.
                            if (playerXX[22] == 0 && other[3] != 4) {
                                updatePlayer();
                            }
                        }
                        // isLoaded lasts for a single scan.
                        if (isLoaded) {
                            isLoaded = false;
                        }
                        // The level 8 alert clears when the player is within a third of the HUD
                        // image's width and its full height.
                        if (currentLevel == 8 && alertActive && Math.abs(alertX - playerXX[1]) < hudImage.getWidth() / 3
                                && Math.abs(alertY - playerXX[2]) < hudImage.getHeight()) {
                            alertActive = false;
                            showMessage(getTextChars(39), 0, 0, 0, true, true, true, 1);
                        }
                        if (currentLevel == 6 && alertActive && Math.abs(alertX - playerXX[1]) < 20
                                && Math.abs(alertY - playerXX[2]) < 20) {
                            alertActive = false;
                            if (sprites[0][22] == 0) updatePlayer();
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
                                sprites[playerIndex] = null;
                                finishLevel();
                                if (frameCounter2 > 0) {
                                    activeIcon = 0;
                                } else {
                                    activeIcon = 5;
                                }
                                animTick = 0;
                                alertX = screenWidth2;
                                alertY = 20;
                                effectY = 0;
                                effectX = 0;
                            }
                        } else if (sprite[3] == 5) {
                            // The cycle runs 0 to 5 to 2 to 0, with delays of 3000, 1500 and 3000
                            // ms.
                            sprite[3] = 2;
                            addShapeEntries(0, sprite[1], sprite[2] - 30, 6, 0);
                            delay = 1500;
                        } else if (sprite[3] == 2) {
                            sprite[3] = 0;
                            delay = 3000;
                        } else if (sprite[3] == 0) {
                            sprite[3] = 5;
                            delay = 3000;
                            int eX = player[1] - 19, eY = player[2] - 19;
                            // The alert point wraps to the map size in pixels, so it stays within
                            // the map.
                            int wrappedY = eY % (mapRows << tileShift);
                            alertX = eX % (mapCols << tileShift);
                            alertY = wrappedY;
                        }
                        break;
                    }
                    case 2: {
                        if (sprite[3] == 4) {
                            sprite[2] += 4;
                            sprite[9] -= 4;
                            if (sprite[9] <= 20) {
                                sprites[playerIndex] = null;
                                finishLevel();
                                if (frameCounter2 > 0) {
                                    activeIcon = 0;
                                } else {
                                    activeIcon = 5;
                                }
                                animTick = 0;
                                alertX = screenWidth2;
                                alertY = 20;
                                effectY = 0;
                                effectX = 0;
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
                            bossHits--;
                            // The burst lands at a random offset of 0..31 pixels in x and 0..63 in
                            // y around the sprite, one per firing, until bossHits reaches 0.
                            short[] sprite1 = createSprite(30, sprite[1] - 30 + (random.nextInt() & 0x1f), sprite[2] - 40 + (random.nextInt() & 0x3f), playerIndex);
                            sprite1[4] = 8;
                            sprite1[12] = 100;
                            sprite1[11] = 100;
                            sprite1[6] = 0;
                            sprite1[8] = animTable[sprite1[4]][0];
                            sprite1[9] = animTable[sprite1[4]][1];
                            if (bossHits == 0) {
                                sprites[playerIndex] = null;
                                finishLevel();
                                if (frameCounter2 > 0) {
                                    activeIcon = 0;
                                } else {
                                    activeIcon = 5;
                                }
                                animTick = 0;
                                alertX = screenWidth2;
                                alertY = 20;
                                effectY = 0;
                                effectX = 0;
                            }
                        } else if (sprite[1] > player[1]) {
                            // The sprite moves 4 pixels toward the player, within
                            // sprite[14]..sprite[15], only while facing that way. Facing away
                            // starts blinkTimer once.
                            if (sprite[5] == 6) {
                                if (sprite[1] > sprite[14]) {
                                    sprite[1] -= 4;
                                }
                                blinkTimer = 0;
                            } else if (blinkTimer == 0) {
                                blinkTimer = 10000;
                            }
                        } else {
                            if (sprite[5] == 2) {
                                if (sprite[1] < sprite[15]) {
                                    sprite[1] += 4;
                                }
                                blinkTimer = 0;
                            } else if (blinkTimer == 0) {
                                blinkTimer = 10000;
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
}
