import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
  implements Runnable, CommandListener
{
  public static GameCanvas instance;
  /**
   * These fields are volatile so that polling loops see writes made by other threads.
   */
  private static volatile boolean paused = false;
  private static long startTime;
  private static boolean loading2;
  private static volatile boolean busy;
  private static boolean busy2;
  private static boolean busy3 = false;
  private static volatile int state;
  private static int currentScreen = -1;
  private static int menuState = -1;
  private static String playerName;
  private static int command2;
  private static int elapsed;
  private static int screenWidth2;
  private static int screenHeight2;
  private static int levelIndex;
  private static boolean loading;
  private static Image[] creditFrames;
  private static int baseSpacing;
  private static int lineHeight;
  private static boolean fromIntro;
  private static boolean showScore;
  private static boolean drawingText;
  private static int[] captionLayout;
  private static char[] captionText;
  private static int dialogType;
  private static int creditTextX;
  private static int creditTextY;
  private static int[] cachedData;
  private static Image bombImage;
  private static int creditFrameIndex;
  public static boolean musicOn;
  private static int[] sinTable;
  private static int angle;
  private static int chunkStart;
  private static int bitByte;
  private static int bitIndex;
  private static int colorMask;
  private static int[] crcTable;
  private static byte[] animScript;
  private static int animOffset;
  private static int animLength2;

  /**
   * Line entries start at layout[14], each packed as start << 16 | length, with bit 15 masked off.
   * layout[12] is the font, and layout[5] and layout[7] are the block width and height.
   */
  private static void drawWrappedText(Graphics g, int x, int y, int maxWidth, int align, char[] text, int[] layout, boolean bgDark, boolean hiLight) {
    int lineH = getFontWidth(layout[12]);
    int idx = 14 + layout[3];
    int w = layout[5];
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
    while (idx < layout.length && y + lineH <= yEnd) {
      int xx = 0;
      int lOff = layout[idx] >>> 16;
      int lLen = layout[idx] & 0xFFFF;
      if (lLen >>> 15 == 1) lLen &= 32767;

      int tw = measureText(layout[12], text, lOff, lLen);
      switch (align & 0x3) {
      case 1:
        xx = w - tw >> 1; break;
      case 2:
        xx = w - tw;
      }

      // A line wider than the block is drawn from the block's left edge.
      if (xx < 0) xx = 0;
      drawText(g, layout[12], text, lOff, lLen, x + xx, y);
      y += lineH;
      idx++;
      // layout[4] records the next undrawn line, counted from layout[14]. A '~' or '_' after a
      // line ends the page.
      layout[4] = idx - 14;
      char ch;
      if (text.length > lOff + lLen && ((ch = text[(lOff + lLen)]) == '~' || ch == '_')) {
        break;
      }
    }
  }

  /**
   * Modal loop on screen 9. It returns 0 for command 0, command - 100 for commands of 100 and over
   * (102 gives 2), and otherwise -1. Other commands are dropped, and loading2 is restored on exit.
   */
  private static int runDialog(char[] msg, int[] layout, int durationMs)
  {
    boolean lastLoading = loading2;
    loading2 = false;
    int result = -1;
    try {
      int prev = currentScreen != -1 ? currentScreen : state;
      fromIntro = (prev == 1);
      cachedData = layout;
      captionText = msg;
      captionLayout = wrapText(msg, '\0', screenWidth2 - 10, screenHeight2 - 10, 1);

      currentScreen = 9;
      state = 9;

      dialogType = 2;
      command2 = -1;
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

        if (elapsed > 8000) busy = true;

        if (busy) {
          showContinuePrompt();
          startTime = System.currentTimeMillis();
          command2 = -1;
          captionText = msg;
          // The prompt may replace the caption, so the text is wrapped again and any command given
          // meanwhile is dropped.
          captionLayout = wrapText(msg, '\0', screenWidth2 - 10, screenHeight2 - 10, 1);
        }

        if (command2 != -1) {
          if (command2 >= 100 || command2 == 0) {
            result = command2 == 0 ? 0 : command2 - 100;
            repaintSafely();
            currentScreen = prev;
            state = prev;
          }

          command2 = -1;
        }
      }
    }
    catch (Exception ignored) {
    }
    startTime = System.currentTimeMillis();
    loading2 = lastLoading;
    return result;
  }

  private static int showMessage(char[] msg, int textY, int maxWidth, int maxHeight, boolean centered, boolean autoClose, boolean creditMode, int creditCharIndex)
  {
    int result = 0;
    try {
      int prev = currentScreen != -1 ? currentScreen : state;
      fromIntro = (prev == 1) || (prev == 14);
      showScore = creditMode;
      creditFrameIndex = creditCharIndex;
      loading = true;

      currentScreen = 16;
      state = 16;
      captionText = null;
      captionLayout = null;
      repaintSafely();

      if (creditMode) {
        captionText = msg;
        captionLayout = wrapText(msg, '\0', 208, 50, 1);
        // Marking every line as shown makes the first accepted key or timeout close a credit
        // message, except in menu states 7 and 8.
        captionLayout[4] = captionLayout[0];
        // The shift applies after the subtraction. A 100-pixel caption gives 16 + 54 = 70.
        creditTextX = (16 + (208 - captionLayout[5] >> 1));
        creditTextY = 47;
        switch (creditCharIndex) {
        case 0:
          if (levelIndex == 2) bombImage = creditFrames[29];
          else
            bombImage = loadImage("/l3.bin", 8); break;
        case 1:
          bombImage = creditFrames[0]; break;
        case 2:
          bombImage = creditFrames[28]; break;
        case 3:
          bombImage = creditFrames[24];
        }
      }
      else
      {
        captionText = msg;
        captionLayout = wrapText(msg, '\0', maxWidth, maxHeight, 1);
        creditTextX = ((screenWidth2 - captionLayout[5] >> 1));
        creditTextY = textY;
      }

      // layout[13] is the page's display time in ms.
      int timer = captionLayout[13];
      if (drawingText) timer = 500;
      command2 = -1;

      paused = false;
      loading = false;
      repaintSafely();
      long last = System.currentTimeMillis();

      while (state == 16) {
        try { Thread.sleep(1L); } catch (Exception ignored) {
        }
        Thread.yield();

        if (busy2) repaintSafely();

        if (timer >= 0) {
          timer = (int)(timer - (System.currentTimeMillis() - last));
          last = System.currentTimeMillis();
        }

        if ((busy) && (!busy2)) {
          // The prompt may replace the caption state, so it is saved, restored and repositioned.
          int[] tmpLayout = captionLayout;
          char[] tmpText = captionText;
          Image tmpImg = bombImage;
          showContinuePrompt();
          startTime = System.currentTimeMillis();
          captionLayout = tmpLayout;
          captionText = tmpText;
          bombImage = tmpImg;
          fromIntro = ((prev == 1) || (prev == 14));
          showScore = creditMode;
          creditFrameIndex = creditCharIndex;

          last = System.currentTimeMillis();
          startTime = System.currentTimeMillis();
          if (creditMode) {
            creditTextX = (16 + (208 - captionLayout[5] >> 1));
            creditTextY = 47;
          } else {
            creditTextX = ((screenWidth2 - captionLayout[5] >> 1));
            creditTextY = textY;
          }
          repaintSafely();
        }

        System.out.println(command2);
        // A key counts only after the page has shown for more than 350 ms. command2 is cleared on
        // every pass, so earlier keys are lost.
        if (((autoClose) && (timer <= 0)) || ((command2 != -1) && (captionLayout[13] - timer > 350)))
        {
          // Menu states 7 and 8 page manually: 101 closes with -10240, 2 goes forward and 1 goes
          // back.
          if ((menuState == 7) || (menuState == 8))
          {
            if (command2 == 101) {
              currentScreen = prev;
              state = prev;
              captionText = null;
              captionLayout = null;
              result = -10240;
              command2 = -1;
              break;
            }if (command2 == 2) {
              command2 = -1;
              if (layoutLines(captionText, captionLayout)) {
                timer = captionLayout[13];
                if (creditMode) {
                  creditTextX = (16 + (208 - captionLayout[5] >> 1));
                  creditTextY = 47;
                } else {
                  creditTextX = ((screenWidth2 - captionLayout[5] >> 1));
                  creditTextY = textY;
                }
                repaintSafely();
              }
            }
            else if (command2 == 1) {
              command2 = -1;

              char[] cTxt = captionText;
              int[] layout = captionLayout;

              // step back to the previous page of lines
              boolean ret = false;
              if (layout[3] > 0) {
                // Walks back from the line before the current page, taking at most layout[1] lines
                // and never going past the first line.
                int sIdx = layout[3] - 1;
                int lEnd = layout[1];
                if (lEnd > sIdx + 1) lEnd = sIdx + 1;
                ret = true;
                int lines = 0;
                int extraH = 0;
                layout[13] = baseSpacing;
                int maxW = 0;
                while (lines < lEnd) {
                  int l = sIdx + 14 - lines;
                  int oPos = layout[l] >>> 16;
                  int lLen = layout[l] & 0x7FFF;

                  int idx = oPos;
                  int w = measureText(layout[12], cTxt, oPos, lLen);
                  if (w > maxW) maxW = w;
                  for (int cIdx = oPos; cIdx < oPos + lLen; cIdx++) {
                    char ch;
                    if ((ch = cTxt[cIdx]) == ' ') {
                      // Each space-separated run longer than 3 characters adds lineHeight to the
                      // display time. A '_' after a line clears that extra time.
                      if (cIdx - idx > 3) extraH++;
                      idx = cIdx;
                    }
                  }

                  if (oPos + lLen - idx > 3) {
                    extraH++;
                  }

                  lines++;
                  if ((cTxt.length <= oPos + lLen)) continue;
                  char ch;
                  if ((ch = cTxt[(oPos + lLen)]) == '_') {
                    extraH = 0;
                  }
                  if ((ch == '~') || (ch == '_')) {
                    break;
                  }
                }

                layout[2] = lines;
                layout[13] += extraH * lineHeight;
                layout[7] = (lines * getFontWidth(layout[12]));
                layout[5] = maxW;
                layout[9] -= 1;
                layout[3] -= lines;
              }

              if (ret) {
                timer = captionLayout[13];
                if (creditMode) {
                  creditTextX = (16 + (208 - captionLayout[5] >> 1));
                  creditTextY = 47;
                } else {
                  creditTextX = ((screenWidth2 - captionLayout[5] >> 1));
                  creditTextY = textY;
                }
                repaintSafely();
              }
            }
          }
          else if ((captionLayout[4] == captionLayout[0]) || (busy2))
          {
            currentScreen = prev;
            state = prev;
            captionText = null;
            captionLayout = null;
            command2 = -1;

            // If prev was 16, the loop condition would still hold, so the loop is left explicitly.
            if (state == 16) {
              break;
            }
          } else {
            layoutLines(captionText, captionLayout);
            timer = captionLayout[13];
            if (creditMode) {
              creditTextX = (16 + (208 - captionLayout[5] >> 1));
              creditTextY = 47;
            } else {
              creditTextX = ((screenWidth2 - captionLayout[5] >> 1));
              creditTextY = textY;
            }
            repaintSafely();
          }
        }
        repaintSafely();
        command2 = -1;
      }

    }
    catch (Exception ignored)
    {
    }
    bombImage = null;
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
    colorMask = 65535;
    if (dataLen > 65535) {
      // A stored deflate block holds at most 65535 bytes, rounded down to whole rows. For example,
      // side 110 gives stride 661 and dataLen 72710, so blocks are 65439 bytes and one extra
      // header gives pad 5.
      colorMask = 65535 / stride * stride;
      for (int rem = dataLen - colorMask; rem > 0; rem -= colorMask) {
        pad += 5;
      }
    }

    // Fixed PNG overhead is 80 bytes: 8 signature, 25 IHDR, 12 PLTE framing, 12 IDAT framing, 2
    // zlib header, 5 first block header, 4 Adler-32 and 12 IEND. Each extra stored block adds 5
    // bytes (pad), and tRNS adds 13.
    int totalLen = paletteSize + 37 + 8 + 4 + 11 + dataLen + pad + 8 + 4 + 8;

    int transparent = -1;
    // Palette bytes start at offset 1. The first entry with RGB 255,0,255 becomes the transparent
    // index; for example, lb 4 gives index 1.
    for (int lb = 1; lb < 1 + paletteSize; lb += 3) {
      if (((palette[lb] & 0xFF) == 255) && (palette[(lb + 1)] == 0) && ((palette[(lb + 2)] & 0xFF) == 255))
      {
        transparent = lb / 3;
        break;
      }
    }
    if (transparent >= 0) {
      totalLen += 13;
    }
    byte[] rawImage = new byte[totalLen];
    angle = 0;

    angle = writeInt(rawImage, angle, -1991225785);
    angle = writeInt(rawImage, angle, 218765834);

    // chunkStart points past the length word, because the PNG CRC covers the chunk type and data
    // but not the length.
    chunkStart = angle = writeInt(rawImage, angle, 13);
    angle = writeInt(rawImage, angle, 1229472850);
    // The width is six squares: frame 0 plus five rotations.
    angle = writeInt(rawImage, angle, rowBytes);
    angle = writeInt(rawImage, angle, side);
    // Bit depth 8, colour type 3 (palette), compression 0 and filter 0. The byte below sets
    // interlace to 0.
    angle = writeInt(rawImage, angle, 134414336);

    rawImage[(angle++)] = 0;
    int crc = crc32(rawImage, chunkStart, angle - chunkStart);
    angle = writeInt(rawImage, angle, crc);

    chunkStart = angle = writeInt(rawImage, angle, paletteSize);
    angle = writeInt(rawImage, angle, 1347179589);
    System.arraycopy(palette, 1, rawImage, angle, paletteSize);
    angle += paletteSize;
    crc = crc32(rawImage, chunkStart, angle - chunkStart);
    angle = writeInt(rawImage, angle, crc);

    if (transparent >= 0) {
      chunkStart = angle = writeInt(rawImage, angle, 1);
      angle = writeInt(rawImage, angle, 1951551059);
      rawImage[(angle++)] = (byte)transparent;
      crc = crc32(rawImage, chunkStart, angle - chunkStart);
      angle = writeInt(rawImage, angle, crc);
    }

    chunkStart = angle = writeInt(rawImage, angle, dataLen + 11 + pad);
    angle = writeInt(rawImage, angle, 1229209940);
    rawImage[(angle++)] = 120;
    rawImage[(angle++)] = 1;

    // stored (uncompressed) deflate block headers
    int dWrote = dataLen;
    // Each stored block header is a final flag, then LEN and its complement NLEN, both
    // little-endian. The cursor then jumps over the block body.
    int blockPos = angle;
    while (dWrote > 0) {
      int wrote = Math.min(dWrote, colorMask);
      rawImage[(blockPos++)] = (byte)(dWrote < colorMask ? 1 : 0);
      rawImage[(blockPos++)] = (byte)wrote;
      rawImage[(blockPos++)] = (byte)(wrote >>> 8);
      rawImage[(blockPos++)] = (byte)~(wrote & 0xFF);
      rawImage[(blockPos++)] = (byte)~(wrote >>> 8 & 0xFF);
      dWrote -= wrote;
      blockPos += wrote;
    }
    // Skips the first block header so pixel rows start at dBaseIndex.
    angle += 5;
    int dBaseIndex = angle;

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
      int pos = j * stride + dBaseIndex;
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
          int frameIndex = 0;
          for (int bit = bitsPerPixel - 1; bit >= 0; bit--) {
            frameIndex += (pixels[bitByte] >> bitIndex & 0x1) << bit;
            if (--bitIndex == -1) {
              bitIndex = 7;
              bitByte++;
            }
          }

          rawImage[pos] = (byte)frameIndex;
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
      int tl = -center * cosA;
      int tr = -center * sinA;
      for (int i = 0; i < side; i++) {
        int sx = -center * cosA;
        int sy = -center * sinA;
        // The +1 skips the row's filter byte. Frame f starts at column f*side.
        int pos = i * stride + frame * side + 1 + dBaseIndex;
        for (int k = 0; k < side; k++) {
          // Each destination pixel is mapped back about the centre and sampled nearest-neighbour
          // from frame 0, so frame 0 must be complete first. Points outside the image get index 0.
          int rx = (sx - tr >> 16) + imgCenterX;
          int ry = (tl + sy >> 16) + imgCenterY;
          if ((rx >= 0) && (ry >= 0) && (rx < w) && (ry < h))
          {
            rawImage[pos] = rawImage[((ry + offY) * stride + (rx + offX) + dBaseIndex + 1)];
          }
          else {
            rawImage[pos] = 0;
          }
          sx += cosA;
          sy += sinA;
          pos++;
        }
        tl += cosA;
        tr += sinA;
      }
      step += 15;
    }
    // Pixel rows were written at fixed offsets, so the cursor is moved past them here.
    angle += stride * side;

    // Adler-32 of the image data
    int sumA = 1;
    int sumB = 0;
    for (int i = dBaseIndex; i < angle; i++) {
      // 65521 is the Adler-32 modulus. Reducing on every byte keeps both sums inside int range.
      sumA = (sumA + (rawImage[i] & 0xFF)) % 65521;
      sumB = (sumB + sumA) % 65521;
    }
    angle = writeInt(rawImage, angle, sumB << 16 | sumA);

    crc = crc32(rawImage, chunkStart, angle - chunkStart);
    angle = writeInt(rawImage, angle, crc);

    chunkStart = angle = writeInt(rawImage, angle, 0);
    angle = writeInt(rawImage, angle, 1229278788);
    crc = crc32(rawImage, chunkStart, angle - chunkStart);
    angle = writeInt(rawImage, angle, crc);

    return Image.createImage(rawImage, 0, rawImage.length);
  }

  /**
   * Reduces to 0..90 with a sign, so sinTable needs entries 0 to 90. Only values of 360 and over
   * are wrapped, so angle must not be negative.
   */
  private static int sinFixed(int angle) {
    while (angle >= 360) angle -= 360;
    byte b = 1;
    if (angle > 270) {
      angle = 360 - angle; b = -1;
    } else if (angle > 180) {
      angle -= 180; b = -1;
    } else if (angle > 90) {
      angle = 180 - angle;
    }
    return b * sinTable[angle];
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
    int field = animLength2;
    if (startOffset > script.length) return null;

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
      animLength2 = 0;
      animOffset = pos;
    } else {
      animLength2++;
    }
    return data;
  }
}
