import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    private static TheMidlet midlet;
    private static Display display;
    
    public static GameCanvas instance;
    
    private static volatile boolean running = true;
    private static volatile boolean paused = false;
    private static volatile Thread thread = null;
    private static volatile int state;
    
    private static String playerName;
    private static int responseCode = 0;
    
    /**
     * Dimensions of the canvas (i.e. the screen)
     */
    private static int screenWidth;
    private static int screenHeight;
    private static int screenWidth2;
    private static int screenHeight2;
    
    private static int[] flags;
    
    private static int[][] levelTable;
    
    /**
     * Random generator
     */
    private static Random random;
    
    private static short[][] sprites;
    
    private static int blinkPhase;
    
    private static Image bulletImage;
    private static Image backgroundImage2;
    private static Image cornerImage;
    private static Image buttonImageB;
    private static Image unpausedStatus;
    private static Image cursorHighlight;
    
    private static int fontSize;
    
    private static Image[] menuIcons;
    private static Image[] labelImages;
    private static Image[] iconImages;
    private static Image[] buttonImages;
    
    private static int menuIndex2;
    
    private static int comboMax;
    private static int hintTimer;
    private static int animStep;
    private static int animDelay;
    
    private static int blinkCount;
    private static int cursorFrame;
    
    private static int menuIndex3;
    
    private static int musicIndex;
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
    
    private static int difficulty;
    private static int borderSize;
    private static int optionMask;
    private static int volume;
    
    private static char[][] fontGlyphs;
    private static int[] glyphWidths2;
    private static DataInputStream dataStream;
    private static int resourceRemaining;
    private static String currentResource;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    
    /**
     * Draws a crackling line between two points as two jittered polylines. The endpoints must
     * differ on at least one axis, since the step is divided by the longer axis distance.
     */
    private static void drawJaggedLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        final int AMPLITUDE = 10;
        
        int dx;
        int dy;
        // Steps 10 pixels along the longer axis and proportionally along the other, with the minor
        // step raised to 5 when below 3. Example: toward (100,40) from (0,0) the steps are 10 and
        // 4; toward (100,20) the 2 becomes 5.
        if(Math.abs(x1 - x2) < Math.abs(y1 - y2)) {
            dy = (y1 < y2) ? AMPLITUDE : -AMPLITUDE;
            dx = 10 * Math.abs(x1 - x2) / Math.abs(y1 - y2);
            if(dx < 3)
                dx = 5;
            dx *= (x1 < x2) ? 1 : -1;
        } else {
            dx = (x1 < x2) ? AMPLITUDE : -AMPLITUDE;
            dy = 10 * Math.abs(y1 - y2) / Math.abs(x1 - x2);
            if(dy < 3)
                dy = 5;
            dy *= (y1 < y2) ? 1 : -1;
        }
        
        int[] colors = { 0x80C0C0, 0x8080FF, 0xC0FFEE };
        // The second pass starts 2 pixels higher, giving a second strand.
        for(int i = 0; i < 2; i++) {
            int currentX = x1;
            int currentY = y1 - (i << 1);
            
            // Walks until within 20 pixels (Manhattan distance) of the end, then joins straight to
            // it.
            while(Math.abs(currentX - x2) + Math.abs(currentY - y2) > 20) {
                // Each step is jittered by up to about half its size. Java's % keeps the sign, so
                // a step of 10 varies by -4..4. Steps are never below 3, so the modulus is never
                // zero.
                int newDx = dx + (random.nextInt() % ((Math.abs(dx) + 1) >> 1));
                int newDy = dy + (random.nextInt() % ((Math.abs(dy) + 1) >> 1));
                
                // A step that would leave the endpoints' box, widened by 10 pixels, is reversed.
                if(x1 < x2) {
                    if((currentX + newDx > x2 + 10) || (currentX + newDx < x1 - 10))
                        newDx = -newDx;
                } else if((currentX + newDx < x2 - 10) || (currentX + newDx > x1 + 10)) {
                    newDx = -newDx;
                }
                
                if(y1 < y2) {
                    if((currentY + newDy > y2 + 10) || (currentY + newDy < y1 - 10))
                        newDy = -newDy;
                } else if((currentY + newDy < y2 - 10) || (currentY + newDy > y1 + 10)) {
                    newDy = -newDy;
                }
                
                // Two offset lines flank the centre line across the main direction: above and
                // below when x is the main axis, left and right otherwise.
                if(Math.abs(dx) == 10) {
                    graphics.setColor(colors[0]);
                    graphics.drawLine(currentX, currentY + 1, currentX + newDx, currentY + newDy + 1);
                    graphics.setColor(colors[1]);
                    graphics.drawLine(currentX, currentY - 1, currentX + newDx, currentY + newDy - 1);
                } else {
                    graphics.setColor(colors[0]);
                    graphics.drawLine(currentX + 1, currentY, currentX + newDx + 1, currentY + newDy);
                    graphics.setColor(colors[1]);
                    graphics.drawLine(currentX - 1, currentY, currentX + newDx - 1, currentY + newDy);
                }
                
                graphics.setColor(colors[2]);
                graphics.drawLine(currentX, currentY, currentX + newDx, currentY + newDy);
                
                currentX += newDx;
                currentY += newDy;
            }
            
            if(Math.abs(dx) == 10) {
                graphics.setColor(colors[0]);
                graphics.drawLine(currentX, currentY + 1, x2, y2 + 1);
                graphics.setColor(colors[1]);
                graphics.drawLine(currentX, currentY - 1, x2, y2 - 1);
            } else {
                graphics.setColor(colors[0]);
                graphics.drawLine(currentX + 1, currentY, x2 + 1, y2);
                graphics.setColor(colors[1]);
                graphics.drawLine(currentX - 1, currentY, x2 - 1, y2);
            }
            
            graphics.setColor(colors[2]);
            graphics.drawLine(currentX, currentY, x2, y2);
        }
    }
    
    /**
     * Scrolls the tiled background at a velocity that circles right, down, left, up. The low four
     * bits of menuIndex2 hold the direction 1..4. Bits 4..7 count down the frames between velocity
     * steps.
     */
    private static void drawScrollingBackground(Graphics graphics) {
        int width = (buttonImageB != null) ? buttonImageB.getWidth() : 80;
        
        if((menuIndex2 & 240) > 0) {
            menuIndex2 -= 16;
        } else {
            // Velocity moves one unit per step until it reaches ±8, then the direction advances.
            if(menuIndex2 == 1) { // R
                comboMax++;
                if(comboMax == 8)
                    menuIndex2++;
            } else if(menuIndex2 == 2) { // D
                hintTimer++;
                if(hintTimer == 8)
                    menuIndex2++;
            } else if(menuIndex2 == 3) { // L
                comboMax--;
                if(comboMax == -8)
                    menuIndex2++;
            } else { // U
                hintTimer--;
                if(hintTimer == -8)
                    menuIndex2 = 1;
            }
            
            // 64 is 4 × 16, so the velocity changes every fifth frame.
            menuIndex2 += 64;
        }
        
        animStep += comboMax;
        animDelay += hintTimer;
        // Keeps each offset in (-width, 0], so the first tile starts at or before the screen edge
        // and the tiles cover the screen. Example: width 80 turns -85 into -5.
        if(animStep <= -width) {
            animStep += width;
        } else if(animStep > 0) {
            animStep -= width;
        }
        
        if(animDelay <= -width) {
            animDelay += width;
        } else if(animDelay > 0) {
            animDelay -= width;
        }
        
        for(int y = animDelay; y < screenHeight; y += width) {
            for(int x = animStep; x < screenWidth; x += width) {
                if(state == 4) {
                    if(unpausedStatus != null) {
                        // 0x14 is TOP | LEFT.
                        graphics.drawImage(unpausedStatus, x, y, 0x14);
                    } else {
                        // The fallback is a 2×2 checkerboard of 40-pixel squares, 80 pixels wide
                        // to match the default tile width.
                        graphics.setColor(0xffdc94);
                        graphics.fillRect(x, y, 40, 40);
                        graphics.fillRect(x + 40, y + 40, 40, 40);
                        
                        graphics.setColor(0xffcc66);
                        graphics.fillRect(x + 40, y, 40, 40);
                        graphics.fillRect(x, y + 40, 40, 40);
                    }
                } else {
                    if(buttonImageB != null) {
                        graphics.drawImage(buttonImageB, x, y, 0x14);
                    } else {
                        graphics.setColor(0x04b0d3);
                        graphics.fillRect(x, y, 40, 40);
                        graphics.fillRect(x + 40, y + 40, 40, 40);
                        
                        graphics.setColor(0x23a4ce);
                        graphics.fillRect(x + 40, y, 40, 40);
                        graphics.fillRect(x, y + 40, 40, 40);
                    }
                }
            }
        }
    }
    
    /**
     * Draws the main menu when activeMenu is 0, otherwise the options menu. Mode 0 draws all seven
     * entries. Mode 1 draws the first activeIcon entries with the next one placed at x = animTick,
     * and mode 2 places that entry at y = animTick.
     */
    private static void drawMenu(Graphics graphics, int mode) {
        int menuTxtY = 0;
        int mode2 = 0;
        int height;
        
        drawScrollingBackground(graphics);
        
        int iconSpace = (screenWidth2 - 160) >> 2;
        int menuY = -30 + ((screenHeight2 + 30 - bulletImage.getHeight()) >> 1);
        
        if(activeMenu == 0) {
            if(cursorHighlight == null)
                return;
            
            int iconX = screenWidth2 - iconSpace - 83;
            // the first entry is skipped unless there is something to continue
            int startIndex = ((levelTable[0][11] != 0) || (gameMode == 1)) ? 0 : 1;
            
            if(mode == 1) {
                if(activeIcon == -1) {
                    graphics.drawImage(bulletImage, animTick, menuY, 0x14);
                } else {
                    graphics.drawImage(bulletImage, iconSpace, menuY, 0x14);
                }
            } else {
                graphics.drawImage(bulletImage, iconSpace, menuY, 0x14);
            }
            graphics.drawImage(backgroundImage2, 0, 0, 0x14);
            
            height = (mode == 0) ? 7 : activeIcon;
            int i;
            for(i = startIndex ; i < height; i++) {
                int offsetX = (83 - menuIcons[i].getWidth()) >> 1;
                
                // The blink phase flips once per drawn entry, only on frames where the background
                // countdown has run out.
                if((menuIndex2 & 240) == 0)
                    blinkPhase = 1 - blinkPhase;
                
                if((i == menuIndex3) && (mode == 0)) {
                    int x2 = iconX + ((83 + menuIcons[i].getWidth()) >> 1) - 5;
                    
                    graphics.drawImage(menuIcons[i], iconX + offsetX, menuY, 0x14);
                    
                    int y1 = menuY + ((menuIcons[i].getHeight() - cursorHighlight.getHeight()) / 2);
                    drawJaggedLine(graphics, iconX + offsetX + 4, y1 + 2, x2, y1);
                    drawJaggedLine(graphics, iconX + offsetX + 4, (y1+ cursorHighlight.getHeight()) - 2, x2, (menuY + 28) - 2);
                    
                    graphics.drawImage(cursorHighlight, iconX + offsetX, y1, 0x14);
                    DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
                    // 0x2000 is DirectGraphics.FLIP_HORIZONTAL, so the right cursor mirrors the
                    // left one.
                    dg.drawImage(cursorHighlight, x2, y1, 0x14, 0x2000);
                } else {
                    // Unselected entries shake each frame by -4..4 pixels across and -2..2 pixels
                    // down.
                    blinkCount = random.nextInt() % 5;
                    cursorFrame = random.nextInt() % 3;
                    
                    graphics.drawImage(menuIcons[i], iconX + offsetX + blinkCount, menuY + cursorFrame, 0x14);
                }
                
                // Entries sit 28 pixels apart.
                menuY += 28;
            }
            
            if((mode == 1) && (height >= 0)) {
                graphics.drawImage(menuIcons[i], animTick, menuY, 0x14);
            } else if(mode == 2) {
                graphics.drawImage(menuIcons[i], iconX + ((83 - menuIcons[i].getWidth()) >> 1), animTick, 0x14);
            }
            
            return;
        }
        
        // Column widths are the widest label and the widest button or icon image.
        int labelWidth = 0;
        for(int i = 0; i < labelImages.length; i++) {
            if(labelImages[i].getWidth() > labelWidth)
                labelWidth = labelImages[i].getWidth();
        }
        
        int buttonWidth = 0;
        for(int i = 0; i < buttonImages.length; i ++) {
            if(buttonImages[i].getWidth() > buttonWidth)
                buttonWidth = buttonImages[i].getWidth();
        }
        for(int i = 0; i < iconImages.length; i++) {
            if(iconImages[i].getWidth() > buttonWidth)
                buttonWidth = iconImages[i].getWidth();
        }
        
        // When the bullet image fits, the spare width is split into quarters: one before the
        // bullet and two between it and the labels. Otherwise the bullet is left out and the text
        // block is centred.
        boolean has3Args = (screenWidth2 - labelWidth - buttonWidth - 8 - bulletImage.getWidth()) > 0;
        int menuX;
        
        if(has3Args) {
            iconSpace = (screenWidth2 - labelWidth - buttonWidth - 8 - bulletImage.getWidth()) >> 2;
            menuX = bulletImage.getWidth() + (iconSpace << 1);
        } else {
            menuX = (iconSpace = ((screenWidth2 - labelWidth - 4 - buttonWidth) >> 1));
        }
        
        if(has3Args)
            graphics.drawImage(bulletImage, iconSpace, menuY, 0x14);
        
        graphics.drawImage(cornerImage, screenWidth2 - cornerImage.getWidth(), 0, 0x14);
        
        labelWidth += 4;
        
        menuTxtY = menuY;
        mode2 = menuX + labelWidth + buttonWidth;
        
        // fontSize ends as the number of rows including the final one. Each set optionMask bit
        // adds a row 23 pixels below the previous one.
        fontSize = 1;
        if((optionMask & 1) != 0) {
            graphics.drawImage(labelImages[0], menuX, menuY, 0x14);
            // Button image 0 shows on, and 1 shows off.
            graphics.drawImage(buttonImages[soundEnabled & musicOn ? 0 : 1], menuX + labelWidth, menuY + 1, 0x14);
            
            menuY += 23;
            fontSize++;
        }
        
        if((optionMask & 2) != 0) {
            graphics.drawImage(labelImages[1], menuX, menuY, 0x14);
            graphics.drawImage(buttonImages[soundEnabled & sfxOn ? 0 : 1], menuX + labelWidth, menuY + 1, 0x14);
            
            menuY += 23;
            fontSize++;
        }
        
        if((optionMask & 4) != 0) {
            graphics.drawImage(labelImages[2], menuX, menuY, 0x14);
            
            graphics.setColor(0xff8032);
            graphics.fillRect(menuX + labelImages[2].getWidth() + 8, menuY + 5, 22, 3);
            
            // Volume 0..100 maps onto the 22-pixel track, so 50 puts the knob 11 pixels in.
            int sliderX = menuX + labelImages[2].getWidth() + 8 + (volume * 22) / 100;
            graphics.setColor(0xffc052);
            graphics.fillRect(sliderX - 2, menuY + 2, 4, 8);
            
            menuY += 23;
            fontSize++;
        }
        
        if((optionMask & 8) != 0) {
            graphics.drawImage(labelImages[3], menuX, menuY, 0x14);
            graphics.drawImage(buttonImages[hintsOn ? 0 : 1], menuX + labelWidth, menuY + 1, 0x14);
            menuY += 23;
            fontSize++;
        }
        
        if((optionMask & 16) != 0) {
            graphics.drawImage(labelImages[4], menuX, menuY, 0x14);
            graphics.drawImage(buttonImages[vibrationOn ? 0 : 1], menuX + labelWidth, menuY + 1, 0x14);
            menuY += 23;
            fontSize++;
        }
        
        if((optionMask & 32) != 0) {
            graphics.drawImage(labelImages[5], menuX, menuY, 0x14);
            graphics.drawImage(iconImages[borderSize], (menuX + labelWidth) - 1, menuY + 1, 0x14);
            
            menuY += 23;
            fontSize++;
        }
        
        if((optionMask & 64) != 0) {
            graphics.drawImage(labelImages[6], menuX, menuY, 0x14);
            graphics.drawImage(buttonImages[engineOff ? 0 : 1], menuX + labelWidth, menuY + 1, 0x14);
            
            menuY += 23;
            fontSize++;
        }
        
        // On the last row, the right cursor follows that row's label instead of the button column.
        if(musicIndex == fontSize - 1)
            mode2 = menuX + labelImages[7].getWidth();
        
        graphics.drawImage(labelImages[7], menuX, menuY, 0x14);
        
        // musicIndex is the selected row, counted from the first drawn row.
        graphics.drawImage(cursorHighlight, (menuX) - 5, menuTxtY + (musicIndex * 23) - 7, 0x14);
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        dg.drawImage(cursorHighlight, mode2, menuTxtY + (musicIndex * 23) - 7, 0x14, 0x2000);
    }
    
    /**
     * The file starts with a 2-byte little-endian string count, followed by that many strings in
     * the form readUTF expects. Errors are swallowed, which leaves fontGlyphs as far as loading
     * got.
     */
    private static void loadTextStrings(String resourceName) {
        try {
            InputStream inputStream = new ByteArrayInputStream(loadResource(resourceName, -1));
            
            int stringsLength = (inputStream.read() & 0xff) | ((inputStream.read() & 0xff) << 8);
            fontGlyphs = new char[stringsLength][];
            
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            for(int i = 0; i < fontGlyphs.length; i++) {
                fontGlyphs[i] = dataInputStream.readUTF().toCharArray();
            }
            
            inputStream.close();
        } catch(Exception e) {
        }
    }
    
    /**
     * The strings are loaded on first access.
     */
    private static char[] getTextChars(int i) {
        if(fontGlyphs == null)
            loadTextStrings("/text.strings");
        
        return fontGlyphs[i];
    }
    
    /**
     * A non-negative srd selects that entry of a packed file. A negative one reads the whole
     * resource.
     */
    private static byte[] loadResource(String resourceName, int srd) {
        return (srd >= 0) ? readResourceChunk(resourceName, srd) : readResourceBytes(resourceName);
    }
    
    /**
     * Bytes are held as chars from 0 to 255, so the cast back to byte restores each one exactly. A
     * missing resource gives a zero-length array, because reading the null stream throws before
     * any byte is added.
     */
    private static byte[] readResourceBytes(String resourceName) {
        InputStream inputStream = null;
        StringBuffer buffer = null;
        
        try {
            inputStream = midlet.getClass().getResourceAsStream(resourceName);
            buffer = new StringBuffer();
            
            int b;
            while((b = inputStream.read()) != -1) {
                buffer.append((char)b);
            }
            
            inputStream.close();
        } catch (Exception e) {
        }
        
        byte[] bytes = new byte[buffer.length()];
        for(int i = bytes.length - 1; i >= 0; i--) {
            bytes[i] = (byte)buffer.charAt(i);
        }
        
        return bytes;
    }
    
    /**
     * Returns null instead of throwing for a missing or empty resource.
     */
    private static Image loadImage(String resourceName, int srd) {
        byte[] bytes = loadResource(resourceName, srd);
        
        return (bytes == null || bytes.length == 0) ? null : Image.createImage(bytes, 0, bytes.length);
    }
    
    /**
     * Opens a packed file and reads its offset table. The header is a 4-byte little-endian offset
     * of the first entry, which is also the table's byte size including the header, so the table
     * has that value divided by 4 entries. Example: header 12 gives three offsets, the first being
     * 12 itself. Reopening the name already open does nothing.
     */
    private static void openDataFile(String name) {
        if(name.equals(currentResource)) {
            return;
        }
        
        try {
            if(dataStream != null) {
                dataStream.close();
            }
            
            currentResource = name;
            
            dataStream = new DataInputStream(midlet.getClass().getResourceAsStream(name));
            // Once the table is read, the stream sits at this byte, so the header value also
            // serves as the starting position.
            resourceRemaining = dataStream.read() + (dataStream.read() << 8) + (dataStream.read() << 16) + (dataStream.read() << 24);
            
            glyphWidths2 = new int[resourceRemaining >> 2];
            glyphWidths2[0] = resourceRemaining;
            
            for(int i = 1; i < glyphWidths2.length; i++) {
                glyphWidths2[i] = dataStream.read() + (dataStream.read() << 8) + (dataStream.read() << 16) + (dataStream.read() << 24);
            }
        } catch(Exception e) {
        }
    }
    
    /**
     * -1 marks that no stream is open, which makes the next readResourceChunk reopen.
     */
    private static void closeDataFile() {
        try {
            if(dataStream != null)
                dataStream.close();
            
            dataStream = null;
            glyphWidths2 = null;
            currentResource = null;
            resourceRemaining = -1;
        } catch(Exception e) {
        }
    }
    
    /**
     * Reads entry idx from a packed resource file whose offset table openDataFile loaded. Entry
     * idx spans bytes glyphWidths2[idx] up to glyphWidths2[idx + 1], so idx must be below the
     * table length minus one. Returns null if anything fails.
     */
    private static byte[] readResourceChunk(String name, int idx) {
        byte[] bytes = null;
        try {
            // flag stays true only when name is already the open file. Otherwise the file is
            // opened just for this call.
            boolean flag = true;
            String prevResource = currentResource;
            if((dataStream == null) || (resourceRemaining == -1) || !name.equals(prevResource)) {
                openDataFile(name);
                flag = false;
            }
            
            // resourceRemaining holds the current byte position in the stream, which can only move
            // forward.
            int offset = glyphWidths2[idx];
            int expectedOffset = glyphWidths2[idx + 1];
            
            // The entry lies behind the current position, so the file is reopened from the start.
            // currentResource is cleared first because openDataFile returns early for the name
            // already open.
            if(offset < resourceRemaining) {
                currentResource = null;
                openDataFile(name);
            }
            
            // Skips from the current position to the entry start. Example: at position 12 with the
            // entry at 40, this skips 28 bytes.
            dataStream.skip(offset - resourceRemaining);
            bytes = new byte[expectedOffset - offset];
            dataStream.readFully(bytes);
            
            resourceRemaining = expectedOffset;
            
            // A file opened only for this call is closed again and the previously open file is
            // reopened, so a caller streaming from that file keeps a valid stream.
            if(!flag) {
                closeDataFile();
                
                if(prevResource != null)
                    openDataFile(prevResource);
            }
        } catch(Exception e) {
        }
        
        System.gc();
        
        return bytes;
    }
    
    /**
     * Clips to the part of the rectangle at non-negative coordinates. Example: x -5 with width 20
     * becomes x 0 with width 15. Sizes never go below zero.
     */
    private static void setClipClamped(Graphics graphics, int x, int y, int width, int height) {
        if(x < 0) {
            width += x;
            x = 0;
        }
        
        if(y < 0) {
            height += y;
            y = 0;
        }
        
        if(width < 0)
            width = 0;
        
        if(height < 0)
            height = 0;
        
        graphics.setClip(x, y, width, height);
    }
    
    /**
     * Stores the requested rectangle unclamped so intersectClip works from it.
     */
    private static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        setClipClamped(graphics, x, y, width, height);
    }
    
    /**
     * An empty intersection gives a zero-size clip.
     */
    private static void intersectClip(Graphics graphics, int x, int y, int width, int height) {
        int left = Math.max(clipX, x);
        int top = Math.max(clipY, y);
        int right = Math.min(clipX + clipWidth, x + width);
        int bottom = Math.min(clipY + clipHeight, y + height);
        
        setClipClamped(graphics, left, top, right - left, bottom - top);
    }
    
    private static void closeStore(RecordStore recordStore) {
        if(recordStore == null)
            return;
        
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
        } catch (Exception e) {
        }
    }
    
    /**
     * Keeps exactly one 8-byte record. difficulty, borderSize and volume must each fit in a byte.
     */
    private static void savePreferences() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("prefs", true);
            
            // Deleting and recreating the store, rather than appending, restarts record IDs at 1.
            if(recordStore.getNumRecords() > 0) {
                closeStore(recordStore);
                
                RecordStore.deleteRecordStore("prefs");
                recordStore = RecordStore.openRecordStore("prefs", true);
            }
            
            byte[] bytes = new byte[8];
            bytes[0] = (byte)(vibrationOn ? 1 : 0);
            bytes[1] = (byte)(hintsOn ? 1 : 0);
            bytes[2] = (byte)(engineOff ? 1 : 0);
            bytes[3] = (byte)(musicOn ? 1 : 0);
            bytes[4] = (byte)(sfxOn ? 1 : 0);
            bytes[5] = (byte)difficulty;
            bytes[6] = (byte)borderSize;
            bytes[7] = (byte)volume;
            
            recordStore.addRecord(bytes, 0, bytes.length);
            closeStore(recordStore);
        } catch(Exception ex) {
        }
    }
    
    /**
     * Writes little-endian. offset is a one-element array used as an in-out cursor and advances by
     * 4.
     */
    private static void writeInt(byte[] bytes, int[] offset, int value) {
        bytes[offset[0]++] = (byte)value;
        bytes[offset[0]++] = (byte)(value >> 8);
        bytes[offset[0]++] = (byte)(value >> 16);
        bytes[offset[0]++] = (byte)(value >>> 24);
    }
    
    /**
     * Before writing, recomputes the totals in flags 5, 7 and 9 and the average in flags 6 from
     * the first 11 rows of levelTable, which must have at least 11 rows.
     */
    private static void saveGame(int reserved) {
        RecordStore recordStore = null;
        byte[] bytes = new byte[700];
        
        int[] offset = new int[1];
        flags[7] = 0;
        flags[5] = 0;
        flags[6] = 0;
        flags[9] = 0;
        
        for(int i = 0; i < 11; i++) {
            flags[7] += levelTable[i][6];
            flags[5] += levelTable[i][5];
            flags[9] += levelTable[i][4];
        }
        
        flags[6] = flags[5] / 11;
        // Layout: every flags int, then levelTable row by row, a name length byte with one byte
        // per character, responseCode, then two sprite bytes. All of it must fit in the 700-byte
        // buffer.
        for(int i = 0; i < flags.length; i++) {
            writeInt(bytes, offset, flags[i]);
        }
        
        for(int i = 0; i < levelTable.length; i++) {
            for(int j = 0; j < levelTable[i].length; j++) {
                writeInt(bytes, offset, levelTable[i][j]);
            }
        }
        
        // Only the low 8 bits of the length and of each character are stored, so only names of up
        // to 255 characters in the 0..255 range read back unchanged.
        bytes[offset[0]++] = (byte)playerName.length();
        char[] ca = playerName.toCharArray();
        
        for(int i = 0; i < playerName.length(); i++) {
            bytes[offset[0]++] = (byte)ca[i];
        }
        
        writeInt(bytes, offset, responseCode);
        // Without sprites, the two bytes default to 0 and 1.
        bytes[offset[0]++] = (sprites != null) ? (byte)sprites[0][19] : 0;
        bytes[offset[0]++] = (sprites != null) ? (byte)sprites[0][21] : 1;
        
        try {
            recordStore = RecordStore.openRecordStore("game", true);
            
            // Recreating the store makes the saved record ID 1, which loadGame reads.
            if(recordStore.getNumRecords() > 0) {
                closeStore(recordStore);
                
                RecordStore.deleteRecordStore("game");
                recordStore = RecordStore.openRecordStore("game", true);
            }
            
            recordStore.addRecord(bytes, 0, offset[0]);
            closeStore(recordStore);
        } catch(Exception e) {
        }
        
        savePreferences();
    }
    
    /**
     * Returns record 1 of the game store, or null if it is absent or anything fails. Opening with
     * create set makes an empty store when none exists.
     */
    private static byte[] loadGame() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("game", true);
            byte[] bytes = recordStore.getRecord(1);
            closeStore(recordStore);
            return bytes;
        } catch(Exception e) {
        }
        
        closeStore(recordStore);
        return null;
    }
    
    /**
     * Reads a little-endian int and advances offset by 4, mirroring writeInt.
     */
    private static int readInt(byte[] bytes, int[] offset) {
        return ((bytes[offset[0]++] & 0xff)
              | ((bytes[offset[0]++] & 0xff) << 8)
              | ((bytes[offset[0]++] & 0xff) << 16)
              | ((bytes[offset[0]++] & 0xff) << 24));
    }
}
