import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
   public static GameCanvas instance;
   private static volatile boolean running = true;
   private static long startTime;
   private static boolean loading2;
   private static int currentScreen = -1;
   private static int tick = 0;
   private static int levelIndex;
   private static int mapCols = 0;
   private static int tileShift;
   private static int viewTileX;
   private static int viewTileY;
   private static int animFrame2;
   private static int burstCount;
   private static byte[][] tileCache;
   private static int cacheX;
   private static int cacheY;
   private static short[][] sprites;
   private static int playerIndex;
   private static int[][] blockTiles;
   private static boolean hasKey;
   private static boolean jumping2;
   private static boolean blocked;
   private static byte[][] paletteA;
   private static byte[][] paletteB;
   private static byte[] fileBytes;
   private static short[] shortTable;
   private static int encodeIndex;
   private static int decodeIndex;
   private static int contactType;
   private static byte[] codeBytes;
   private static int baseSpacing;
   private static int lineHeight;
   private static Image[] glyphImages;
   private static String[] glyphChars;
   private static int[][] glyphCodes;
   private static short[] glyphMetrics;
   private static boolean[] glyphFlags;
   private static int[][] glyphWidths;
   private static short[] fontMetrics;
   public static boolean soundEnabled;
   public static boolean musicOn;
   private static boolean engineOff;
   private static Font font;
   private static int fontHeight;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;

   /**
    * Returns the index of the first probe triplet (tested from the last) that falls strictly
    * inside the target's box, or -1. The cheap bounding test runs first so the per-point loop only
    * runs when the boxes can overlap.
    */
   private static int findHitIndex(int spriteIndex) {
      byte[] points = codeBytes;
      short[] target = sprites[spriteIndex];
      short[] player = sprites[0];
      int height = target[9];
      short width = target[8];
      int top = target[2];
      short left = target[1];
      // These target types get a box reaching 8 pixels higher, with the bottom edge unchanged.
      if (target[0] == 8 && levelIndex == 0 || target[0] == 2 || target[0] == 1) {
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
    * least 11 entries, and the indices line up with triplets only when codeBytes holds exactly 11
    * of them.
    */
   private static void updateHitFlags(int spriteIndex, int[] flags) {
      byte[] points = codeBytes;
      short[] target = sprites[spriteIndex];
      short[] player = sprites[playerIndex];
      int height = target[9];
      short width = target[8];
      int top = target[2];
      short left = target[1];
      if (target[0] == 8 && levelIndex == 0 || target[0] == 2 || target[0] == 1) {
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
    * low four bits and its 0x30 bits may be kept. As side effects it sets blocked and contactType
    * and may write player[15] and player[16].
    */
   private static byte resolveMove(int x, int y) {
      byte result = 0;
      byte[] points = codeBytes;
      int[][] blocking = blockTiles;
      blocked = false;

      // points holds triplets of (direction flags, x offset, y offset)
      int i;
      for (i = points.length - 1; i > 0; i -= 3) {
         // On levels 0 and 1 the triplet starting at index 12 also probes for blocking tiles. A
         // match zeroes sprites[0][20], runs updatePlayer with engineOff forced false, puts
         // engineOff back before returning, and skips all other probes.
         if (levelIndex <= 1 && i - 2 == 12) {
            // Tile coordinates are offset by one tile: with tileShift 4, pixel 40 gives 40 >> 4 =
            // 2, minus 1 = 1.
            int probeX = (x + points[i - 1] >> tileShift) - 1;
            int probeY = (y + points[i] >> tileShift) - 1;
            int probeTile = tileAt(probeY * mapCols + probeX);

            for (int k = 0; k < blocking[levelIndex].length; k++) {
               if (probeTile == blocking[levelIndex][k]) {
                  sprites[0][20] = 0;
                  boolean savedEngineOff = engineOff;
                  engineOff = false;
                  updatePlayer();
                  engineOff = savedEngineOff;
                  return 0;
               }
            }
         }

         byte pointFlags = points[i - 2];
         // A point is only tested when one of its flag bits matches the movement sign: bit 2 for
         // encodeIndex > 0, bit 1 for < 0, bit 8 for decodeIndex > 0, bit 4 for < 0. Points facing
         // away from the motion never collide.
         if (encodeIndex > 0 && (pointFlags & 2) != 0
            || encodeIndex < 0 && (pointFlags & 1) != 0
            || decodeIndex > 0 && (pointFlags & 8) != 0
            || decodeIndex < 0 && (pointFlags & 4) != 0) {
            int pointX = x + points[i - 1];
            int pointY = y + points[i];
            int tileX = (pointX >> tileShift) - 1;
            int tileY = (pointY >> tileShift) - 1;
            int tile;
            // Tiles inside the visible window come from the cache; anything outside is read
            // through tileAt.
            if (tileX - viewTileX >= 0
               && tileX - viewTileX <= animFrame2
               && tileY - viewTileY >= 0
               && tileY - viewTileY <= burstCount) {
               // the visible area is kept in a wrapping tile cache
               int cacheColumn = tileX - viewTileX + cacheX;
               int cacheRow = tileY - viewTileY + cacheY;
               // The cache is circular: with animFrame2 10 (11 columns), an offset of 7 from a
               // cacheX of 6 gives 13, which wraps to 13 - 11 = 2.
               if (cacheColumn > animFrame2) {
                  cacheColumn -= animFrame2 + 1;
               }

               if (cacheRow > burstCount) {
                  cacheRow -= burstCount + 1;
               }

               tile = tileCache[cacheColumn][cacheRow];
            } else {
               tile = tileAt(tileY * mapCols + tileX);
            }

            byte hit;
            // On level 2, tiles 29 and 30 never collide. They may trigger updatePlayer instead.
            if (levelIndex == 2 && (tile == 29 || tile == 30)) {
               if (sprites[0][22] == 0 && currentScreen != 13) {
                  updatePlayer();
               }

               hit = 0;
            } else {
               // Position inside the 16-pixel tile, 0..15. It is compared against the two edge
               // values, which also range 0..15.
               int localX = pointX & 0xF;
               int localY = pointY & 0xF;
               int edgeA = (shortTable[tile] & 0xF0) >> 4;
               int edgeB = shortTable[tile] & 0xF;
               short[] player = sprites[playerIndex];
               // bits 8..13: collision shape in the low nibble, 0x30 marks tiles passable unless moving down
               byte attrs = (byte)((shortTable[tile] & 0x3F00) >> 8);
               byte special = (byte)(attrs & 0x30);
               // blocked records that a 0x30 tile was met while not moving down. While moving
               // down, it still passes without hasKey or while jumping2.
               if (special > 0 && decodeIndex <= 0) {
                  blocked = true;
                  hit = 0;
               } else if (special > 0 && (!hasKey || jumping2)) {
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
                        hit = edgeB >= localX && edgeA >= localY && edgeB * (edgeA - localY) >= localX * edgeA ? kind : (byte)0;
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
                        hit = edgeB < localY && edgeA < localY || (edgeB - edgeA) * localX < (localY - edgeA) * 15 ? (byte)0 : kind;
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
                        hit = edgeA < localY && edgeB > localX && (edgeA - 15) * localX > (edgeA - localY) * edgeB ? (byte)0 : kind;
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
                        hit = edgeA <= localX && edgeB >= localY && edgeB * (15 - localX) <= (edgeB - localY) * (15 - edgeA) ? kind : (byte)0;
                        break;
                     case 12:
                        hit = edgeA < localX && edgeB < localY && (edgeB - 15) * (localX - edgeA) < (localY - 15) * (15 - edgeA) ? (byte)0 : kind;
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

      // Only a full solid tile (kind 1) sets contactType. The sign of encodeIndex picks 2 or 1,
      // and the vertical checks below may replace it with 8 or 4.
      if ((result & 0xF) == 1) {
         short[] player = sprites[playerIndex];
         int pointX = player[1] + points[i - 1];
         int pointY = player[2] + points[i];
         int offsetX = x + points[i - 1] & 0xF;
         int offsetY = y + points[i] & 0xF;
         int tileLeft = x + points[i - 1] - offsetX;
         int tileTop = y + points[i] - offsetY;
         int moveX = x + points[i - 1] - pointX;
         int moveY = y + points[i] - pointY;
         if (encodeIndex < 0) {
            contactType = 2;
         } else {
            contactType = 1;
         }

         if (decodeIndex < 0) {
            if (moveY != 0 && tileTop <= pointY) {
               // x where the movement crosses the tile's bottom edge
               int crossX = moveX * (tileTop + 16 - pointY) / moveY;
               if (crossX + pointX < tileLeft + 16 && crossX + pointX >= tileLeft) {
                  contactType = 8;
               }

               // A neighbour defaults to 1, so at column 0 the map edge counts as solid. Solid,
               // non-0x30 tiles on both sides also count as an edge contact.
               int leftAttrs = 1;
               int rightAttrs = 1;
               int column = tileLeft >> tileShift;
               int row = tileTop >> tileShift;
               if (column > 0) {
                  leftAttrs = (shortTable[tileAt(row * mapCols + (column - 1))] & 0x3F00) >> 8;
               }

               if ((leftAttrs & 0x30) != 0) {
                  leftAttrs = 0;
               }

               if (column > mapCols - 1) {
                  rightAttrs = (shortTable[tileAt(row * mapCols + (column + 1))] & 0x3F00) >> 8;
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
               leftAttrs = (shortTable[tileAt(row * mapCols + (column - 1))] & 0x3F00) >> 8;
            }

            // When moving down, 0x30 neighbours count as solid once hasKey is set. When moving up
            // they never do.
            if ((leftAttrs & 0x30) != 0 && !hasKey) {
               leftAttrs = 0;
            }

            if (column > mapCols - 1) {
               rightAttrs = (shortTable[tileAt(row * mapCols + (column + 1))] & 0x3F00) >> 8;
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
   private static void setTileAttrs(boolean clear, int paletteIndex) {
      int i;
      if (paletteIndex == 0) {
         for (i = 0; i < paletteA[levelIndex].length; i++) {
            if (clear) {
               shortTable[paletteA[levelIndex][i]] = (short)(shortTable[paletteA[levelIndex][i]] & 255);
            } else {
               shortTable[paletteA[levelIndex][i]] = (short)(
                  shortTable[paletteA[levelIndex][i]] | (short)(fileBytes[i] << 8)
               );
            }
         }
      } else {
         for (i = 0; i < paletteB[levelIndex].length; i++) {
            if (clear) {
               shortTable[paletteB[levelIndex][i]] = (short)(shortTable[paletteB[levelIndex][i]] & 255);
            } else {
               // paletteB's bytes follow paletteA's in fileBytes. If paletteA has 5 entries,
               // paletteB entry 0 uses fileBytes[5].
               shortTable[paletteB[levelIndex][i]] = (short)(
                  shortTable[paletteB[levelIndex][i]] | (short)(fileBytes[paletteA[levelIndex].length + i] << 8)
               );
            }
         }
      }
   }

   /**
    * Stream layout: glyph count, case flag, glyphMetrics, fontMetrics, then per glyph its char(s),
    * a packed code int and a packed metrics int. Any read failure leaves the font partly filled.
    */
   private static void loadFont(int fontIndex, Image image, InputStream stream, boolean unused) {
      glyphImages[fontIndex] = image;
      DataInputStream input = new DataInputStream(stream);

      try {
         short glyphCount = input.readShort();
         glyphFlags[fontIndex] = input.readBoolean();
         glyphMetrics[fontIndex] = input.readShort();
         fontMetrics[fontIndex] = input.readShort();
         int[] widths = glyphWidths[fontIndex] = new int[glyphCount];
         // fonts without their own upper case store each glyph under both cases
         int caseShift = glyphFlags[fontIndex] ? 0 : 1;
         char[] chars = new char[glyphCount << caseShift];
         int[] codes = glyphCodes[fontIndex] = new int[glyphCount];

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

            codes[i] = input.readInt();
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
         int spaceWidth = glyphMetrics[fontIndex] >>> 8;
         int spacing = glyphMetrics[fontIndex] & 255;
         int caseShift = glyphFlags[fontIndex] ? 0 : 1;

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

   private static int getFontWidth(int fontIndex) {
      // For example, fontMetrics 0x0E03 gives 14 - 3 + 2 = 13.
      return fontIndex == 1 ? fontHeight + 2 : (fontMetrics[fontIndex] >>> 8) - (fontMetrics[fontIndex] & 255) + 2;
   }

   private static void drawText(Graphics g, int fontIndex, char[] text, int offset, int length, int x, int y) {
      if (fontIndex == 1) {
         // 16776960 is 0xFFFF00. Anchor 20 is TOP | LEFT.
         g.setColor(16776960);
         g.setFont(font);
         g.drawString(new String(text, offset, length), x, y, 20);
      } else {
         String chars = glyphChars[fontIndex];
         int[] codes = glyphCodes[fontIndex];
         int[] widths = glyphWidths[fontIndex];
         int spaceWidth = glyphMetrics[fontIndex] >>> 8;
         int spacing = glyphMetrics[fontIndex] & 255;
         Image image = glyphImages[fontIndex];
         int caseFlag = glyphFlags[fontIndex] ? 0 : 1;
         int end = offset + length;
         int caseShift = caseFlag != 0 ? 1 : 0;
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
               // code: source x, source y, width, height; widths entry: draw offset x, offset y, advance
               int code = codes[glyph];
               int metrics = widths[glyph];
               int offsetX = metrics >>> 24;
               int offsetY = metrics >>> 16 & 255;
               // The whole glyph image is shifted so the glyph's source rectangle lands at x +
               // offsetX, y + offsetY. The clip set just before limits the drawing to that
               // rectangle.
               int imageX = x - (code >>> 24) + offsetX;
               int imageY = y - (code >>> 16 & 255) + offsetY;
               intersectClip(g, x + offsetX, y + offsetY, code >>> 8 & 255, code & 255);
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
         int spacing = glyphMetrics[fontIndex] & 255;
         int caseShift = glyphFlags[fontIndex] ? 0 : 1;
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
      int rowHeight = getFontWidth(1);
      int visibleLines = maxHeight / rowHeight;
      layout[0] = lineCount;
      layout[1] = visibleLines;
      layout[3] = -1;
      layout[4] = 0;
      layout[5] = widest;
      layout[6] = lineCount * rowHeight;
      layout[10] = visibleLines * rowHeight / lineCount;
      layout[11] = visibleLines * rowHeight % lineCount;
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
         layout[13] = baseSpacing;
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
         // For example, baseSpacing 100, 4 counted words and lineHeight 10 give 140.
         layout[13] += wordCount * lineHeight;
         layout[7] = shownLines * getFontWidth(layout[12]);
         layout[5] = widest;
         layout[9]++;
         return true;
      } else {
         return false;
      }
   }
}
