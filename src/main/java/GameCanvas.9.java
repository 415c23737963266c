import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

  private static TheMidlet  midlet;
  public  static GameCanvas instance;

  private static volatile boolean   threadRun = true;
  private static volatile Thread    thread    = null;

  private static long      millis;
  private static boolean   loading;
  private static String    userName;
  private static int       gender = 0;

  // Settings
  private static int  screenWidth;
  private static int  screenHeight;
  private static int  screenWidth2;
  private static int  screenHeight2;

  private static int  curLevel;                 // Current level; selects tileset, threshold and background rows

  private static int[]   recordTable;

  private static int[][] levelTable;

  // Number of 8x8 block chunks per row in levelMap.
  private static int BLOCKS_PER_ROW = 45;

  private static int mapWidth  = 0;   // Width of the map in blocks
  private static int mapHeight = 0;   // Height of the map in blocks

  // Blocks with an index up to this value (per level) are merged into the rectangles of dirtyRects.
  private static int[] mapsLeftBound = {
    56, 33, 28
  };

  // Number of tile columns in the tileset image of each level.
  private static int[] tilesLength;

  // Shift that converts between block and pixel coordinates.
  private static int tileShift;

  // Pixel offset of the view inside the current block.
  private static int  fineScrollX;
  private static int  fineScrollY;

  // Topmost left block of the view.
  private static int  offsetX;
  private static int  offsetY;

  private static int  bufferWidth;
  private static int  bufferHeight;

  // View size in blocks.
  private static int  pieceMapX;
  private static int  pieceMapY;

  // Map
  // Chunks of 8*8 block indices.
  private static byte[][] mapBlocks;

  // Chunk index for every 8*8 area of the map.
  private static byte[] levelMap;

  // Cache for current view.
  private static byte[][] cacheSmall;

  private static int      curTile;
  private static boolean  viewDirty;

  private static Image    bufferImage;
  private static Graphics bufferGraphics;
  private static Image    tilesetImage;

  private static int   flags;

  // Wrap-around position of the view inside the buffer, in blocks.
  private static int  cacheOffsetX, cacheOffsetY;

  private static int[] dirtyRects;
  private static int   dirtyFill;

  private static int      numBackTiles;

  private static Image[]  backTileImages;
  private static Image    maskImage;
  private static Graphics maskGraphics;
  private static short[][] backTileY;
  private static int[]    backTileX;

  private static short[][] enemySprites;

  // Audio and Settings
  private static boolean sound;
  public  static boolean audio;
  private static boolean vibrate;
  private static boolean helpInfo;
  private static boolean lightsOff;
  private static int difficulty;
  private static int screenSize;
  private static int audioVolume;

  /**
   * Reads, in order, recordTable, levelTable, a length-prefixed name, gender and two sprite bytes.
   * Returns -1 if any read fails, but fields read before the failure keep their new values.
   * Preferences load separately, and their errors are ignored.
   */
  private static int load() {
    int result = 0;
    try {
      byte data[] = loadGame();
      int[] pos = new int[1];
      for (int i=0; i<recordTable.length; i++) {
        recordTable[i] = readInt(data, pos);
      }
      for (int i=0; i<levelTable.length; i++) {
        for (int j=0; j<levelTable[i].length; j++) {
          levelTable[i][j] = readInt(data, pos);
        }
      }
      // The length is one unsigned byte, 0 to 255, and each following byte becomes one char.
      int nameLen = (data[pos[0]++] & 0xFF);
      StringBuffer buff = new StringBuffer(nameLen);
      for (int i=0; i<nameLen; i++) {
        buff.append((char) data[pos[0]++]);
      }
      userName = buff.toString();
      gender = readInt(data, pos);
      // Stored as unsigned bytes, so only 0 to 255 round-trip.
      enemySprites[0][19] = (short) (data[pos[0]++] & 0xFF);
      enemySprites[0][21] = (short) (data[pos[0]++] & 0xFF);
    } catch (Exception e) {
      result = -1;
    }
    try {
      RecordStore store = RecordStore.openRecordStore("prefs", false);
      // Record ID 1 is read only when the store holds at least one record.
      if (store.getNumRecords() >= 1) {
        try {
          byte[] record = store.getRecord(1);
          vibrate     = record[0] == 1;
          helpInfo    = record[1] == 1;
          lightsOff   = record[2] == 1;
          audio       = record[3] == 1;
          sound       = record[4] == 1;
          // Always false, whatever the stored byte says.
          lightsOff   = false;
          difficulty  = record[5] & 0xFF;
          screenSize  = record[6] & 0xFF;
          audioVolume = record[7] & 0xFF;
          store.closeRecordStore();
        } catch (Exception e) {}
      }
    } catch (Exception e) {}
    return result;
  }

  private static int getBlock(int offset) {
    int row = offset / mapWidth;
    int col = offset % mapWidth;
    // Rows at or past the map height wrap to the top; a negative offset leaves a negative column,
    // which is moved back into range.
    if (row >= mapHeight) {
      row %= mapHeight;
    }
    if (col < 0) {
      col += mapWidth;
    }
    // Chunk index plus the block's slot inside its 8x8 chunk. Example: row 10, col 20 gives chunk
    // 1*45+2 = 47 and slot (2<<3)+4 = 20.
    int chunk = row / 8 * BLOCKS_PER_ROW + col / 8;
    return (mapBlocks[levelMap[chunk]][(row % 8 << 3) + col % 8] & 0xFF);
  }

  private static void render() {
    cacheOffsetY = 0;
    cacheOffsetX = 0;

    if (bufferImage == null) {
      // One block larger than the view on each axis, so an entering column or row can be drawn
      // before it shows.
      bufferImage = Image.createImage((pieceMapX+1) << 4, (pieceMapY+1) << 4);
      bufferGraphics = bufferImage.getGraphics();
    }

    // Draw the background image(s)
    for (int i = numBackTiles-1; i >= 0; i--) {
      maskGraphics.drawImage(backTileImages[i], backTileX[i], backTileY[curLevel][i], Graphics.TOP|Graphics.LEFT);
    }

    int count = 0;

    // Create cache with references to all blocks;
    // this is used to modify the buffer (bufferImage) when scrolling in any direction.
    if (cacheSmall != null) {
      cacheSmall = null;
    }

    // Indexed [column][row] and sized one block past the view on each axis.
    cacheSmall = new byte[pieceMapX+1][];
    for (int i = 0; i <= pieceMapX; i++) {
      cacheSmall[i] = new byte[pieceMapY+1];
    }

    int x, y;
    int num, pos;

    for (y = 0; y <= pieceMapY; y++) {
      pos = ((offsetY+y) * mapWidth) + (offsetX);
      if (pos >= mapWidth * mapHeight) {
          pos -= mapWidth * mapHeight;
      }
      for (x = 0; x <= pieceMapX; x++) {
        num = getBlock(pos);
        cacheSmall[x][y] = (byte) num;
        setClipClamped(bufferGraphics, x << tileShift, y << tileShift, 16, 16);
        // Clipped to one 16x16 cell, the tileset is shifted so tile num lands in it. Example: 10
        // tileset columns and num 23 pick column 3, row 2.
        bufferGraphics.drawImage(tilesetImage, (x - num % tilesLength[curLevel]) << tileShift, (y - num / tilesLength[curLevel]) << tileShift, Graphics.TOP|Graphics.LEFT);
        pos++;
        if (pos >= mapWidth * mapHeight) {
            pos -= mapWidth * mapHeight;
        }
      }
    }

    setClipClamped(bufferGraphics, 0, 0, pieceMapX, pieceMapY);
  }

  private static void setupGL(int centerX, int centerY) {
    dirtyRects = new int[100];
    curTile = -1;
    try {
      // View port (visible area for the player)
      pieceMapX = (((screenWidth  + 16 - 1) / 16) - (screenSize << 1));
      pieceMapY = (((screenHeight + 16 - 1) / 16) - (screenSize << 1));

      // Position in the level map... so which block is topmost left?
      offsetX = centerX >> tileShift;
      // The shift amount is tileShift + 1, because + binds tighter than >>.
      offsetX = offsetX - (screenWidth2 >> tileShift + 1);
      if (offsetX < 0) {
        offsetX = 0;
      }
      // Keeps the view inside the map's right edge after centering.
      if (offsetX + pieceMapX > mapWidth) {
        offsetX = mapWidth - pieceMapX;
      }
      offsetY = centerY >> tileShift;
      offsetY = offsetY - (screenHeight2 >> tileShift + 1);
      if (offsetY < 0) {
        offsetY = 0;
      }
      if (offsetY + pieceMapY > mapHeight) {
        offsetY = mapHeight - pieceMapY;
      }

      cacheOffsetY = 0;
      cacheOffsetX = 0;

      flags = 1;
      dirtyFill = 0;
      viewDirty = false;
      fineScrollY = 0;
      fineScrollX = 0;

      if (bufferImage == null) {
        bufferImage = Image.createImage((pieceMapX+1) << 4, (pieceMapY+1) << 4);
      }
      bufferGraphics = bufferImage.getGraphics();

      bufferWidth  = bufferImage.getWidth();
      bufferHeight = bufferImage.getHeight();

      // Draw background images.
      maskImage = Image.createImage(screenWidth-(screenSize<<tileShift+1), screenHeight-(screenSize<<tileShift+1));
      maskGraphics = maskImage.getGraphics();
      for (int i = numBackTiles-1; i >= 0; i--) {
        maskGraphics.drawImage(backTileImages[i], backTileX[i], backTileY[curLevel][i], Graphics.TOP|Graphics.LEFT);
      }

      bufferGraphics.drawImage(maskImage, 0, 0, Graphics.TOP|Graphics.LEFT);

      int count = 0;

      // Create cache with references to all blocks;
      // this is used to modify the buffer (bufferImage) when scrolling in any direction.
      if (cacheSmall != null) {
        cacheSmall = null;
      }

      int pos;
      int num;

      cacheSmall = new byte[pieceMapX+1][];
      for (int i = 0; i <= pieceMapX; i++) {
        cacheSmall[i] = new byte[pieceMapY+1];
      }
      // Covers only the inner columns and rows; the extra right column and bottom row are drawn by
      // the edge loops below.
      for (int i = 0; i < pieceMapY; i++) {
        pos = ((offsetY+i) * mapWidth) + (offsetX);
        if (pos >= mapWidth * mapHeight) {
            pos -= mapWidth * mapHeight;
        }
        for (int j = 0; j < pieceMapX; j++) {
          num = getBlock(pos);
          cacheSmall[j][i] = (byte) num;
          setClipClamped(bufferGraphics, j << tileShift, i << tileShift, 16, 16);
          bufferGraphics.drawImage(tilesetImage, (j - num % tilesLength[curLevel]) << tileShift, (i - num / tilesLength[curLevel]) << tileShift, Graphics.TOP|Graphics.LEFT);
          pos++;
          if (pos >= mapWidth * mapHeight) {
              pos -= mapWidth * mapHeight;
          }
        }
      }

      // Merge blocks up to the level's threshold into rectangles, one bit per block marks it as handled.
      int segments = ((pieceMapX + 1 + 7) / 8);
      int segStart = 0;
      int segEnd = 0;

      byte[] isSet = new byte[segments*(pieceMapY + 1)];

      for (int i = 0; i < isSet.length; i++) {
        isSet[i] = 0;
      }

      dirtyFill = 0;
      for (int y = 0; y <= pieceMapY; y++) {
        pos = ((offsetY+y) * mapWidth) + (offsetX);
        if (pos >= mapWidth * mapHeight) {
            pos -= mapWidth * mapHeight;
        }
        for (int x = 0; x <= pieceMapX; x++) {
          if ((isSet[y*segments + x / 8] & (1 << (x % 8))) == 0) {
            int scan = pos;
            // Only blocks up to the level's threshold start a rectangle; any other block is just
            // marked as handled.
            if (getBlock(pos % (mapWidth * mapHeight)) <= mapsLeftBound[curLevel]) {
              // Widest run to the right in this row
              int startPos = (scan / mapWidth) * mapWidth + offsetX;
              int startPosY = (scan / mapWidth) - offsetY;
              // Grows right until a block is over the threshold, the view width is passed, or the
              // block is already covered; negative rows wrap by the map height.
              while (getBlock(scan % (mapWidth * mapHeight)) <= mapsLeftBound[curLevel] && scan - startPos <= pieceMapX && (isSet[(startPosY<0?startPosY+mapHeight:startPosY)*segments + ((scan - startPos)/8)] & (1 << ((scan - startPos) % 8))) == 0) {
                scan++;
                startPosY = (scan / mapWidth) - offsetY;
              }
              int posX = scan - startPos - 1;

              // Extend that run downwards
              int posY = y + 1;
              while (posY <= pieceMapY) {
                int rowPos = ((posY + offsetY) * mapWidth) + x + offsetX;
                int rowStart = (rowPos / mapWidth) * mapWidth + x + offsetX;
                int rowY = (rowPos / mapWidth) - offsetY;
                while (getBlock(rowPos % (mapWidth * mapHeight)) <= mapsLeftBound[curLevel] && rowPos - rowStart <= posX && (isSet[(rowY<0?rowY+mapHeight:rowY)*segments + ((rowPos - rowStart)/8)] & (1 << ((rowPos - rowStart) % 8))) == 0) {
                  rowPos++;
                  rowY = (rowPos / mapWidth) - offsetY;
                }

                // A row shorter than the first run ends the downward extension.
                if (rowPos - rowStart <= posX) {
                  break;
                }
                posY++;
              }
              // The loop stops one row past the last full row.
              posY--;

              // Tallest run downwards in this column
              int colPos = pos;
              int colY = (pos / mapWidth) - offsetY;
              while (getBlock(colPos % (mapWidth * mapHeight)) <= mapsLeftBound[curLevel] && (colY<0?colY+mapHeight:colY) <= pieceMapY && (isSet[(colY<0?colY+mapHeight:colY)*segments + (x >> 3)] & (1 << (x % 8))) == 0) {
                colPos += mapWidth;
                colY = (colPos / mapWidth) - offsetY;
              }
              // Last row of the column run, never above the top row.
              int posY2 = (colPos / mapWidth) - offsetY - 1;
              if (posY2 < 0) {
                posY2 = 0;
              }

              // Extend that run to the right
              int posX2 = x + 1;
              while (posX2 <= pieceMapX) {
                int nextPos = ((y + offsetY) * mapWidth) + posX2 + offsetX;
                int nextY = (nextPos / mapWidth) - offsetY;
                while (getBlock(nextPos % (mapWidth * mapHeight)) <= mapsLeftBound[curLevel] && (nextY<0?nextY+mapHeight:nextY) <= posY2 && (isSet[(nextY<0?nextY+mapHeight:nextY) * segments + (posX2>>3)] & (1 << (posX2 % 8))) == 0) {
                  nextPos += mapWidth;
                  nextY = (nextPos / mapWidth) - offsetY;
                }
                // A column shorter than the first run ends the rightward extension.
                if ((nextPos / mapWidth) - offsetY <= posY2) {
                  break;
                }
                posX2++;
              }
              posX2--;

              // Keep the larger of both rectangles
              if ((posX - x + 1) * (posY - y + 1) < (posX2 - x + 1) * (posY2 - y + 1)) {
                posX = posX2;
                posY = posY2;
              }

              // Packs the rectangle as one byte each for left column, top row, right column and
              // bottom row, so every value must stay below 256. Example: x 2, y 3, posX 5, posY 7
              // gives 0x02030507.
              dirtyRects[dirtyFill] = (x << 24) + (y << 16) + (posX << 8) + posY;

              dirtyFill++;
              // Marks every block of the chosen rectangle so later starts skip it.
              for (int segY = y; segY <= posY; segY++) {
                for (int segX = x; segX <= posX; segX++) {
                  isSet[segY * segments + segX / 8] |= 1 << (segX % 8);
                }
              }
            } else {
              isSet[y*segments + x / 8] |= 1 << (x % 8);
            }
          }
          pos++;
          if (pos >= mapWidth * mapHeight) {
              pos -= mapWidth * mapHeight;
          }
        }
      }

      // Render edges; the extra column on the right and the extra row at the bottom.
      int rightXTile = (offsetX + pieceMapX) % mapWidth;

      /* Render the furthest right column */
      pos = (offsetY * mapWidth) + rightXTile;
      for (int i = 0; i <= pieceMapY; i++) {
        num = getBlock(pos);
        cacheSmall[pieceMapX][i] = (byte) num;
        setClipClamped(bufferGraphics, pieceMapX << tileShift, i << tileShift, 16, 16);
        bufferGraphics.drawImage(tilesetImage, (pieceMapX - num % tilesLength[curLevel]) << tileShift, (i - num / tilesLength[curLevel]) << tileShift, Graphics.TOP|Graphics.LEFT);
        pos += mapWidth;
        if (pos >= mapWidth * mapHeight) {
            pos -= mapWidth * mapHeight;
        }
      }

      int rightYTile = (offsetY + pieceMapY) % mapHeight;

      /* Render the bottom row tiles */
      pos = (rightYTile * mapWidth) + offsetX;
      for (int i = 0; i <= pieceMapX; i++) {
        num = getBlock(pos);
        cacheSmall[i][pieceMapY] = (byte) num;
        setClipClamped(bufferGraphics, i << tileShift, pieceMapY << tileShift, 16, 16);
        bufferGraphics.drawImage(tilesetImage, (i - num % tilesLength[curLevel]) << tileShift, (pieceMapY - num / tilesLength[curLevel]) << tileShift, Graphics.TOP|Graphics.LEFT);
        pos++;
        // The bottom row wraps within its own map row rather than moving on to the next.
        if (pos % mapWidth == 0) {
            pos -= mapWidth;
        }
      }

      setClipClamped(bufferGraphics, 0, 0, pieceMapX, pieceMapY);
    } catch (Exception e){
      // Any failure while building the view ends the MIDlet.
      midlet.destroyApp(false);
      midlet.notifyDestroyed();
    }
  }

  /**
   * Moves at most one step per axis per call, clamped to the remaining distance.
   */
  private void panView(int dx, int dy, int rate, int stepX, int stepY) {
    // Can't shift more than the remaining distance
    if (stepX > Math.abs(dx))
    stepX = Math.abs(dx);
    if (stepY > Math.abs(dy))
    stepY = Math.abs(dy);
    if (dx == 0 && dy == 0) {
      return;
    }
    if (dx != 0) {
        // left or right?
        scrollView(dx > 0 ? stepX : -stepX, 0, dx < 0 ? (fineScrollX - stepX <= 0) : (fineScrollX + stepX >= 16));
        dx += (dx > 0 ? -stepX : stepX);
        if (stepX > Math.abs(dx))
        stepX = Math.abs(dx);
    }
    if (dy != 0) {
        scrollView(0, dy > 0 ? stepY : -stepY, dy < 0 ? (fineScrollY - stepY <= 0) : (fineScrollY + stepY >= 16));
        dy += (dy > 0 ? -stepY : stepY);
        if (stepY > Math.abs(dy))
        stepY = Math.abs(dy);
    }
  }

  /**
   * The buffer is a ring: cacheOffsetX and cacheOffsetY mark the buffer slot holding the view's
   * left column and top row, so a scroll redraws only the one column or row that enters.
   */
  private void scrollView(int dx, int dy, boolean crossTile) {
    if (crossTile) {
      // A new column or row of blocks enters the view; draw it into the wrapped buffer.
      int movedX = 0;
      int movedY = 0;
      try {
        if (dx > 0) {
          // Stops before the extra buffer column would pass the right edge of the map.
          if (offsetX + pieceMapX + 1 >= mapWidth) {
            return;
          }
          int rightCol = ++offsetX + pieceMapX;
          int pos = offsetY * mapWidth + rightCol % mapWidth;
          int row = cacheOffsetY;
          scrollStep(1, 0, pos);
          for (int i = 0; i <= pieceMapY; i++) {
            int num = getBlock(pos);
            cacheSmall[cacheOffsetX][row] = (byte) num;
            setClipClamped(bufferGraphics, cacheOffsetX << tileShift, row << tileShift, 16, 16);
            bufferGraphics.drawImage(tilesetImage, (cacheOffsetX - num % tilesLength[curLevel]) << tileShift, (row - num / tilesLength[curLevel]) << tileShift, Graphics.TOP|Graphics.LEFT);
            if ((pos += mapWidth) >= mapWidth * mapHeight) {
              pos -= mapWidth * mapHeight;
            }
            row++;
            // Rows wrap inside the ring buffer.
            if (row > pieceMapY) {
              row = 0;
            }
          }
          cacheOffsetX = (cacheOffsetX + 1) % (pieceMapX + 1);
          // Carries the excess past the block edge into the new block. Example: fineScrollX 14, dx
          // 4 gives 14-12 = 2.
          fineScrollX -= 16 - dx;
        } else if (dx < 0) {
          if (offsetX <= 0) {
            return;
          }
          offsetX--;
          // Moving left, the slot is stepped back first and then refilled; moving right, the slot
          // is refilled first and then advanced.
          if (--cacheOffsetX < 0) {
            cacheOffsetX += pieceMapX + 1;
          }
          int row = cacheOffsetY;
          int pos = offsetY * mapWidth + offsetX;
          scrollStep(-1, 0, pos);
          for (int i = 0; i <= pieceMapY; i++) {
            int num = getBlock(pos);
            cacheSmall[cacheOffsetX][row] = (byte) num;
            setClipClamped(bufferGraphics, cacheOffsetX << tileShift, row << tileShift, 16, 16);
            bufferGraphics.drawImage(tilesetImage, (cacheOffsetX - num % tilesLength[curLevel]) << tileShift, (row - num / tilesLength[curLevel]) << tileShift, Graphics.TOP|Graphics.LEFT);
            if ((pos += mapWidth) >= mapWidth * mapHeight) {
              pos -= mapWidth * mapHeight;
            }
            row++;
            if (row > pieceMapY) {
              row = 0;
            }
          }
          // Example: fineScrollX 2, dx -4 gives 2-4+16 = 14 inside the block to the left.
          fineScrollX += dx + 16;
        } else if (dy > 0) {
          if (offsetY + pieceMapY + 1 >= mapHeight) {
            return;
          }
          int bottomRow = ++offsetY + pieceMapY;
          int pos = (bottomRow % mapHeight) * mapWidth + offsetX;
          int col = cacheOffsetX;
          scrollStep(0, 1, pos);
          for (int i = 0; i <= pieceMapX; i++) {
            int num = getBlock(pos);
            cacheSmall[col][cacheOffsetY] = (byte) num;
            setClipClamped(bufferGraphics, col << tileShift, cacheOffsetY << tileShift, 16, 16);
            bufferGraphics.drawImage(tilesetImage, (col - num % tilesLength[curLevel]) << tileShift, (cacheOffsetY - num / tilesLength[curLevel]) << tileShift, Graphics.TOP|Graphics.LEFT);
            pos++;
            if (pos % mapWidth == 0) {
              pos -= mapWidth;
            }
            col++;
            if (col > pieceMapX) {
              col = 0;
            }
          }
          cacheOffsetY = (cacheOffsetY + 1) % (pieceMapY + 1);
          fineScrollY -= 16 - dy;
        } else if (dy < 0) {
          if (offsetY <= 0) {
            return;
          }
          offsetY--;
          if (--cacheOffsetY < 0) {
            cacheOffsetY += pieceMapY + 1;
          }
          int pos = offsetY * mapWidth + offsetX;
          int col = cacheOffsetX;
          scrollStep(0, -1, pos);
          for (int i = 0; i <= pieceMapX; i++) {
            int num = getBlock(pos);
            cacheSmall[col][cacheOffsetY] = (byte) num;
            setClipClamped(bufferGraphics, col << tileShift, cacheOffsetY << tileShift, 16, 16);
            bufferGraphics.drawImage(tilesetImage, (col - num % tilesLength[curLevel]) << tileShift, (cacheOffsetY - num / tilesLength[curLevel]) << tileShift, Graphics.TOP|Graphics.LEFT);
            pos++;
            if (pos % mapWidth == 0) {
              pos -= mapWidth;
            }
            col++;
            if (col > pieceMapX) {
              col = 0;
            }
          }
          fineScrollY += dy + 16;
        }
      } catch (Exception e) {}
    } else {
      fineScrollX += dx;
      fineScrollY += dy;
    }
    // Parallax positions of the background layers
    int scrollPixels = (offsetX << tileShift) + fineScrollX;
    // Layers move at one half, one quarter and one eighth of the scroll and repeat every 240
    // pixels. Example: 1000 pixels gives 20, 10 and 125.
    backTileX[0] = (scrollPixels >> 1) % 240;
    backTileX[1] = (scrollPixels >> 2) % 240;
    // The third layer only moves on levels after the first.
    if (curLevel > 0) {
      backTileX[2] = (scrollPixels >> 3) % 240;
    }
  }
}
