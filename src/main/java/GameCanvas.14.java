import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * All game state here is static, so every instance shares it.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    private static TheMidlet         midlet;

    private static Display           display;

    public static GameCanvas         instance;

    private static volatile boolean  running = true;
    private static volatile Thread   thread = null;

    private static long              startTime;

    private static boolean           loading2;

    private static volatile boolean  busy;

    private static boolean           busy2;

    private static volatile int      state;

    private static int               currentScreen = -1;

    private static int               menuState = -1;
    private static int               frameCounter2 = 0;
    private static int               mode = 0;
    private static int               tick = 0;

	private static String 			playerName;
	private static int 				responseCode = 0;

	private static Form form;
	private static Command command;

    private static int               canvasWidth;
    private static int               screenHeight2;
    private static int               screenWidth2;

    private static boolean           pendingStart = false;

    private static int[]             flags;

    private static int[][]           levelTable;

    private static boolean           frozen = false;

    private static int               tileShift;

    private static short[][]         sprites;

    private static short[][]         animTable;

    private static boolean           doorOpen;

    private static int[]             fadeValues;

    private static boolean           alertActive;

    private static boolean           arrowVisible;

    private static int               velocityX;
    private static int               velocityY;

    private static char[]            textBuffer;

    private static int[]             scoreBase;
    private static int[]             scoreAdded;
    private static int[]             scoreLevel;
    private static int[]             scoreTotal;
    private static int[]             scoreFlag;
    private static int               scoreChanged;
    private static int               bonusStep;
    private static int[]             bonusWidth;
    private static int[]             bonusWidth2;
    private static int[]             bonusX;
    private static int[]             bonusX2;
    private static int               drawMessage;

    private static Image            backgroundImage,
                                     cloudImage,
                                     bushImage,
                                     emptyTileImage,
                                     highlightImage,
                                     carImage,
                                     fontSheet;

    private static Image            menuBorder;

    private static Image            menuCursor;

    private static Image            menuBackground;

    private static Image            menuTitle;

    private static Image            logoImage2,
                                     btnDownImage,
                                     btnPauseImage,
                                     btnMenuImage,
                                     dialogBorder,
                                     dialogTail,
                                     barEmpty,
                                     barFull,
                                     barEdge,
                                     hudImage,
                                     lifeIcon,
                                     ammoIcon,
                                     selectorAltImage;

    private static int              alertX;
    private static int              alertDstY;

    private static Image            bulletImage,
			                        backgroundImage2,
			                        cornerImage,
			                        cursorHighlight;

    private static String[]         mainMenuLabels;
    private static String[]         optionLabels;
    private static String[]         helpLabels;

    private static Image 				menuIcons[] ;
    private static Image 				labelImages[] ;
    private static Image 				iconImages[] ;
    private static Image 				buttonImages[] ;

	private static int 					animXmax ;
	private static int					moveX ;
	private static int 					yCenter ;
	private static int 					animation2 ;
	private static int 					animation ;
	private static int 					animdownimg ;
	private static int 					animation3 ;
	private static int					cnt2 ;
	private static int 					paintinge2 ;
	private static int 					animPhase ;
	private static int 					animVariant ;
	private static int 					fcnt2 ;

    public static boolean             musicOn;
    private static boolean             quietMode;
    public static  boolean            glRestored;
    private static boolean             invincible;
    private static boolean             cheatMode;

    private static int 				   optionMask;

    private static byte[]              fontBytes;

    /**
     * Returns the lowest slot from startFrom up to 249 holding a sprite whose slot 0 equals cls,
     * or -1 if there is none. sprites must have at least 250 entries.
     */
    private static int findSprite(int cls, int startFrom)
    {
        int i = startFrom;
        boolean findOne = false;
	final short[][] sprites = GameCanvas.sprites;
        for (; i < 250; ++i)
        {
            if (sprites[i] == null) continue;
            
            if (sprites[i][0] == cls)
            {
		findOne = true;
		break;
            }
        }
        return findOne ? i : -1;
    }

    /**
     * Builds a sprite of 16 shorts for types 13, 16 and 17, 24 for type 0, and 13 otherwise. All
     * slots are -1 except type, x and y in slots 0 to 2. Slots 20 to 23, used on sprites[0] in
     * this class, exist only in the 24-short form.
     */
    private static short[] createSprite(int spriteType, int posX, int posY, int initPos) {
        int n = 13;
        if (spriteType == 16 || spriteType == 17 || spriteType == 13)
            n = 16;
        else if (spriteType == 0)
            n = 24;
        final short[] sprite = new short[n];
        int i = 0;
        for (i = sprite.length - 1; i >= 0; --i)
            sprite[i] = -1;
        sprite[0] = (short)spriteType;
        sprite[1] = (short)posX;
        sprite[2] = (short)posY;
        boolean find = false;
        i = initPos;
        // Takes the first null slot at or after initPos. With none free, the method returns null
        // and the sprite is not stored.
        for (; i < sprites.length; ++i)
        {
	    if (sprites[i] != null) continue;
	    find = true;
	    sprites[i] = sprite;
	    break;
        }
        return find ? sprite : null;
    }

    /**
     * Setting the action already in slot 3 does nothing, so repeated calls do not restart its
     * animation. Action 5 keeps slots 6 and 7; any other action resets slot 6 and loads slot 7
     * from row action + 5 of animTable.
     */
    private static void setSpriteAction(int action) {
        final short[] spr_p = sprites[0];
	if (spr_p[3] == action) {
	    return;
	}
	spr_p[3] = (short)action;
	switch (action) {
	    case 5:
		break;
	    default:
		spr_p[6] = 0;
		spr_p[7] = animTable[action + 5][4];
		break;
	}
    }
    
	private static void loadMenuImages() {
		try {
		    // The counters are reset before loading, so they hold their start values even when
		    // loading fails.
		    animation = 0;
		    animation2 = 0;
		    animation3 = 0;
		    animdownimg = 0;
		    animXmax = 1;
		    moveX = 0;
		    yCenter = -8;
		    animPhase = -1;
		    animVariant = -60;
		    cnt2 = 0;
		    paintinge2 = 0;
		    fcnt2 = 0;
			
			openDataFile("/menuEx.bin");

			int imageIndex = 1;

			// Entry 0 of menuEx.bin is not read.
			bulletImage = loadImage("/menuEx.bin", imageIndex++);
			backgroundImage2 = loadImage("/menuEx.bin", imageIndex++);
			cornerImage = loadImage("/menuEx.bin", imageIndex++);

			closeDataFile();
						
			openDataFile("/menu.bin");
		    
			imageIndex = 0;
			
			cursorHighlight = loadImage("/menu.bin", imageIndex++);
			menuIcons = new Image[7];
			for(int i = 0; i < menuIcons.length; i++) {
				// Slot 2 comes from its own PNG, but imageIndex still advances, so entry 3 of
				// menu.bin is skipped. The indices of every later image depend on this.
				if(i==2){
					menuIcons[i] = Image.createImage("/111.png");
					
				}else{
					menuIcons[i] = loadImage("/menu.bin", imageIndex);
				}	
					
				imageIndex++;
			}
			
			// Label, option and help images follow the icons in menu.bin in this order, one per
			// string. The three label arrays must be filled before this runs, and their lengths
			// must match the file. With 7 icons, the labels start at entry 8.
			labelImages = new Image[mainMenuLabels.length];
			for(int i = 0; i < labelImages.length; i++) {
				labelImages[i] = loadImage("/menu.bin", imageIndex++);
			}
			iconImages = new Image[optionLabels.length];
			for(int i = 0; i < iconImages.length; i++) {
				iconImages[i] = loadImage("/menu.bin", imageIndex++);
			}
			
			buttonImages = new Image[helpLabels.length];
			for(int i = 0; i < buttonImages.length ; i++){
				buttonImages[i] = loadImage("/menu.bin", imageIndex++);
			}
		    closeDataFile();
			
		    // collect the ids of the options whose bit is set in the mask
		    int pos = 0;
		    // Stores 21+i for each set bit i of optionMask, in bit order and packed from the
		    // front; unused trailing entries stay 0. A mask of 5 gives {21, 23, 0, 0, 0, 0, 0, 0}.
		    fontBytes = new byte[8];
		    
		    for (int i = 0; i < 8; i++) {
				if ((optionMask & 1 << i) != 0) {
					fontBytes[pos++] = (byte) (21 + i);
				}
			}
		} catch (Exception e) {
			System.out.println("11111111");
			// On any failure every menu image is dropped, so callers see null fields rather than a
			// partial set.
			releaseMenuImages();
		}
	}
	
	private static void releaseMenuImages(){	
	    backgroundImage2 = null;
	    cornerImage = null;
	    bulletImage = null;
		cursorHighlight = null;
		menuIcons = null;
		labelImages = null;
		iconImages = null;
		buttonImages = null;
		
		System.gc();	
		System.gc();
		System.gc();
		System.gc();
	}
	
	private static void releaseGameImages(){
		backgroundImage = null;
		cloudImage = null;
		bushImage = null;
		emptyTileImage = null;
		highlightImage = null;
		fontSheet = null;	
		carImage = null;
		
		System.gc();
		System.gc();
		System.gc();
		System.gc();
	}
	
	/**
	 * Entries are read in file order. A failure part way leaves earlier fields updated and later
	 * ones unchanged.
	 */
	private static void loadWinImages()
		{
	    try
	    {
		openDataFile("/win.bin");

		int srcIdx = 0;

			lifeIcon = loadImage("/win.bin", srcIdx++);
			hudImage = loadImage("/win.bin", srcIdx++);
			barEmpty = loadImage("/win.bin", srcIdx++);
			btnPauseImage = loadImage("/win.bin", srcIdx++);
			selectorAltImage = loadImage("/win.bin", srcIdx++);
			ammoIcon = loadImage("/win.bin", srcIdx++);

			barEdge = loadImage("/win.bin", srcIdx++);
			dialogTail = loadImage("/win.bin", srcIdx++);
			btnMenuImage = loadImage("/win.bin", srcIdx++);
			barFull = loadImage("/win.bin", srcIdx++);
			dialogBorder = loadImage("/win.bin", srcIdx++);		
		closeDataFile();
	    }
	    catch (Exception e)
	    	{
	    }
	}
		
		/**
		 * An n below 3 loads intro_n, an n of 3 loads intro_5, and a larger n loads intro_(n+3),
		 * so 4 gives intro_7. Both fields are created from the same file, and failures are
		 * ignored.
		 */
		private static void loadIntroImages(int n)
		{
		
			try {
				if (n < 3) {
					logoImage2= Image.createImage("/intro_" + n  + ".png");
					btnDownImage = Image.createImage("/intro_" + n +".png");
				}
				else if (n == 3) {
					logoImage2= Image.createImage("/intro_" + (n + 2) + ".png");
					btnDownImage = Image.createImage("/intro_" + (n + 2) + ".png");
				}
				else {
					logoImage2= Image.createImage("/intro_" + (n + 3) + ".png");
					btnDownImage = Image.createImage("/intro_" + (n + 3) + ".png");
				}
				return;
			} catch (Exception e) {
			}
			return;
		}
		
		private static void loadStartImages()
		{
	    try
	    {
		openDataFile("/start.bin");

		int srcIdx = 0;
			menuBackground = loadImage("/start.bin", srcIdx++);
			menuCursor = loadImage("/start.bin", srcIdx++);
			menuBorder = loadImage("/start.bin", srcIdx++);
			menuTitle = loadImage("/start.bin", srcIdx++);
		closeDataFile();
	    }
	    catch (Exception e)
	    {
	    }
	}
    
    private static void addValue(int index, int toAdd, int flag) {
        // once the second total reaches 1000, each second step moves one bonus out of view
        if (index == 1 && scoreTotal[1] >= 1000 && flag != 5) {
            // bonusStep keeps counting past 8 with no further effect.
            if (++bonusStep == 2) {
                bonusX[0] = -bonusWidth[0] + 1;
            } else if (bonusStep == 4) {
                bonusX[1] = -bonusWidth[1] + 1;
            } else if (bonusStep == 6) {
                bonusX[2] = -bonusWidth[2] + 1;
            } else if (bonusStep == 8) {
                bonusX2[3] = canvasWidth + bonusWidth2[3] - 1;
            }
        }
        if (index == 1) {
            // This check uses the total before this call's toAdd, so it must stay above the +=
            // below. Crossing a multiple of 1000 raises sprites[0][20] by one, capped at
            // sprites[0][21]. With 950 counted, adding 80 gives 1030 and one increment; adding
            // 2500 at once still gives only one.
            int curAdd = (scoreBase[index] + scoreAdded[index]) % 1000;
            if (curAdd + toAdd >=1000
            ) {
                if (sprites[0][20] < sprites[0][21]){
					sprites[0][20]++;
				}
	        drawMessage = 1000;
            }
        }
	if (index == 0)
        {
            scoreChanged = 1;
        }
        scoreFlag[index] = flag;
        scoreAdded[index] += toAdd;
        // scoreLevel is scoreAdded divided by 32, never below 1. For example, 100 gives 3 and 20
        // gives 1.
        scoreLevel[index] = scoreAdded[index] >> 5;
        if (scoreLevel[index] == 0) {
            scoreLevel[index] = 1;
        }
    }
    
    /**
     * synchronized, so only one request runs at a time. Each byte is taken as one char with no
     * charset decoding. Returns null when anything fails and an empty string for an empty body.
     */
    private static synchronized String fetchText(String url) {
        InputConnection contact = null;
        InputStream in = null;
        String text = null;
        try {
            contact = (InputConnection) Connector.open(url);

            in = contact.openInputStream();

            StringBuffer sb = new StringBuffer();
            int ch;
            while ((ch = in.read()) != -1) {
                sb.append((char) ch);
            }
            text = sb.toString();

            in.close();
            contact.close();
        }
        catch (Exception e) {
        }
        return text;
    }
    
	private static String encodeParam(String param) {
		if (param == null) {
			return "";
		}

		// Input is cut to 20 chars before encoding, so the result is at most 40 chars. A null
		// parameter gives an empty string.
		if (param.length() > 20) {
			param = param.substring(0, 20);
		}
		
		param = param.toUpperCase();
		
		char cc, hex0, hex1;
		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < param.length(); i++) {
			cc = param.charAt(i);
			if (((cc >= 'A') && (cc <= 'Z')) || ((cc >= '0') && (cc <= '9'))) {
				sb.append((char) cc);
			} else {
				// Any other char becomes two lowercase letters: 'a' plus its high nibble, then 'a'
				// plus its low nibble, taken from the low byte only. A space (0x20) becomes "ca".
				// The pairs are lowercase and kept letters are uppercase, so the two cannot be
				// confused.
				hex0=(char)(cc>>4&0x0f);
				hex1=(char)(cc&0x0f);
				sb.append((char)(hex0+0x61)).append((char)(hex1+0x61));
			}
		}
		
		return sb.toString();
	}
    
	public final void commandAction(Command c, Displayable s) {
		if (s == null) {
			if (c == command) {
			    ((StringItem) null).setText(String.valueOf(getTextChars(197)));
			    playerName  = ((TextField) null).getString();
			    
				String cllianshu = "";
				
				try {
					String baseURL = String.valueOf(getTextChars(102));
			        cllianshu = fetchText(baseURL + "?b=" + encodeParam(playerName));
				}
				catch (Exception e) {
				}
				
				if (cllianshu != null && (responseCode = Integer.parseInt(cllianshu)) == 0) {
				    playerName = String.valueOf(getTextChars(137));
				    ((StringItem) null).setText(String.valueOf(getTextChars(138)));
				    return;
				}
			}
			animVariant = 3;
			pendingStart = true;
		}
		// Every path reaching here shows this canvas again, starts a new thread running it, asks
		// for music and drops the form.
		display.setCurrent(this);
		
		thread = new Thread(this);
		thread.start();
		
		playMusic(true);
		form = null;
		startTime = System.currentTimeMillis();
	}
	
	private static void slideSprite(int idx, int targetX, int type) {
        try
        {
            // hold the game in state 18 while the sprite slides, then restore the previous state
            int previousState = currentScreen != -1 ? currentScreen : state;
            currentScreen = 18;
            state = 18;
            repaintSafely();
            final short[] sprite_p = sprites[idx];
            // The sprite moves 12 px per frame, and the last step covers the remainder exactly. A
            // distance of 30 moves 12, 12, then 6; a distance of 0 ends on the first pass.
            int distance = Math.abs(sprite_p[1] - targetX);
            long startTime_i = System.currentTimeMillis();
            // state is volatile, so another thread setting it away from 18 ends the slide early.
            // The previous state is still restored afterwards, replacing that value.
            while (state == 18)
            {
                if (distance <= 12)
                {
                    sprite_p[1] += targetX > sprite_p[1] ? distance : -distance;
                    break;
                }
                
                sprite_p[1] += targetX > sprite_p[1] ? 12 : -12;
                distance -= 12;
                // Frames are paced to about 50 ms: sleep for what is left of 50 ms since the last
                // frame, but at least 1 ms.
                long n = 50L - (System.currentTimeMillis() - startTime_i);
                if (n <= 0) n = 1;
                try
                {
                    Thread.sleep((int) n);
                }
		catch (Exception ex)
		{
		}
                startTime_i = System.currentTimeMillis();
                repaintSafely();
                Thread.yield();
            }
            state = previousState;
            currentScreen = -1;
        }
	catch (Exception ex)
	{
	}
        startTime = System.currentTimeMillis();
    }
	
	private static void playScene(int animId) {
        int n = 0;
        char[] txt2;
        switch (animId)
        {
	    case 1:
            txt2 = getTextChars(59);
            showMessage(txt2, 0, 0, n, true, true, true, 0);
            txt2 = getTextChars(28);
            showMessage(txt2, 0, 0, n, true, true, true, 1);
            txt2 = getTextChars(50);
            showMessage(txt2, 0, 0, n, true, true, true, 0);
            txt2 = getTextChars(30);
            showMessage(txt2, 0, 0, n, true, true, true, 1);
            txt2 = getTextChars(54);
            showMessage(txt2, 0, 0, n, true, true, true, 0);
            txt2 = getTextChars(58);
            showMessage(txt2, 0, 0, n, true, true, true, 0);
            txt2 = getTextChars(25);
            showMessage(txt2, 0, 0, n, true, true, true, 1);
            break;

        case 2:
            int j = 24;
            doorOpen = true;
            fadeValues[0] = 196 << tileShift;
            fadeValues[1] = 55 << tileShift;
            fadeValues[2] = fadeValues[0];
            fadeValues[3] = 63 << tileShift;
            long startTime = System.currentTimeMillis();
            // Runs 24 frames of about 50 ms, adding 4 to fadeValues[1] and [3] each frame, 96 in
            // all. The start values are shifted by tileShift, but the steps are not.
            for (; j > 0; j--)
            {
                repaintSafely();
                long m = 50L - (System.currentTimeMillis() - startTime);
                if (m <= 0) m = 1;
                try
                {
                    Thread.sleep((int) m);
                }
		catch (Exception nex)
		{
		}
                startTime = System.currentTimeMillis();
                Thread.yield();
		fadeValues[1] += 4;
                fadeValues[3] += 4;
            }
            
            txt2 = getTextChars(24);
            showMessage(txt2, 0, 0, n, true, true, true, 1);
            doorOpen = false;
            // Searches down from slot 249, so the highest-indexed type 13 sprite is used. One must
            // exist, because the scan has no lower bound and fails below slot 0.
            for (j = 249; sprites[j] == null || sprites[j][0] != 13; --j);
            short[] spr = sprites[j];
            startTime = System.currentTimeMillis();
            // Each frame lifts the sprite 4 px and grows spr[9] by 4, until spr[9] reaches two
            // less than animTable[spr[4]][1]. With 40 there, the loop stops once spr[9] is 38 or
            // more.
            while (spr[9] < animTable[spr[4]][1] - 2)
            {
                spr[2] -= 4;
                spr[9] += 4;
                repaintSafely();
                long height_i = 50L - (System.currentTimeMillis() - startTime);
                if (height_i <= 0) height_i = 1;
                try
                {
                	Thread.sleep((int) height_i);
                }
	    	catch (Exception k1)
	    	{
	    	}
                startTime = System.currentTimeMillis();
                Thread.yield();
            }
            spr[3] = 0;
            frozen = false;
            txt2 = getTextChars(29);
            showMessage(txt2, 0, 0, n, true, true, true, 1);
            break;

	case 3:
            txt2 = getTextChars(17);
            showMessage(txt2, 0, 0, n, true, true, true, 2);
            txt2 = getTextChars(45);
            showMessage(txt2, 0, 0, n, true, true, true, 1);
            txt2 = getTextChars(18);
            showMessage(txt2, 0, 0, n, true, true, true, 2);
            txt2 = getTextChars(40);
            showMessage(txt2, 0, 0, n, true, true, true, 1);
            break;

	case 4:
            txt2 = getTextChars(19);
            showMessage(txt2, 0, 0, n, true, true, true, 2);
            txt2 = getTextChars(44);
            showMessage(txt2, 0, 0, n, true, true, true, 1);
            txt2 = getTextChars(16);
            showMessage(txt2, 0, 0, n, true, true, true, 2);
            break;

	case 5:
            txt2 = getTextChars(47);
            showMessage(txt2, 0, 0, n, true, true, true, 0);
            txt2 = getTextChars(33);
            showMessage(txt2, 0, 0, n, true, true, true, 1);
            txt2 = getTextChars(55);
            showMessage(txt2, 0, 0, n, true, true, true, 0);
            txt2 = getTextChars(27);
            showMessage(txt2, 0, 0, n, true, true, true, 1);
            txt2 = getTextChars(51);
            showMessage(txt2, 0, 0, n, true, true, true, 0);
            txt2 = getTextChars(43);
            showMessage(txt2, 0, 0, n, true, true, true, 1);
            txt2 = getTextChars(48);
            showMessage(txt2, 0, 0, n, true, true, true, 0);
            txt2 = getTextChars(42);
            showMessage(txt2, 0, 0, n, true, true, true, 1);
            break;

	case 6:
            txt2 = getTextChars(32);
            showMessage(txt2, 0, 0, n, true, true, true, 1);
            frozen = true;
            // Same downward search for a type 16 sprite, with the same requirement that one
            // exists.
            for (j = 249; sprites[j] == null || sprites[j][0] != 16; --j);
            spr = sprites[j];
            startTime = System.currentTimeMillis();
            while (spr[9] < animTable[spr[4]][1] - 2)
            {
                spr[2] -= 4;
                spr[9] += 4;
                repaintSafely();
                long height_S = 50L - (System.currentTimeMillis() - startTime);
                if (height_S <= 0) height_S = 1;
                try
                {
                	Thread.sleep((int) height_S);
                }
                catch (Exception ignore)
                {
                }
                startTime = System.currentTimeMillis();
                Thread.yield();
            }
            spr[3] = 0;
            spr[6] = 0;
            frozen = false;
            char[] height_T = getTextChars(26);
            showMessage(height_T, 0, 0, n, true, true, true, 1);
            height_T = getTextChars(76);
            showMessage(height_T, 0, 0, n, true, true, true, 1);
            break;

	case 7:
            txt2 = getTextChars(21);
            showMessage(txt2, 0, 0, n, true, true, true, 1);
            animPhase = 5;
            animVariant = 0;
            int x = sprites[0][1];
            alertX = x - 60;
            alertDstY = sprites[0][2];
            try
            {
                // Reloads only the first two win.bin entries, the same ones loadWinImages puts in
                // lifeIcon and hudImage.
                openDataFile("/win.bin");
                lifeIcon = loadImage("/win.bin", 0);
                hudImage = loadImage("/win.bin", 1);
                closeDataFile();
            }
	    catch (Exception nulll)
	    {
	    }
            alertActive = true;
            startTime = System.currentTimeMillis();
            // The alert starts 60 px left of the player and moves 4 px per frame, reaching the
            // player after 15 frames.
            while (alertX < sprites[0][1])
            {
                alertX += 4;
                repaintSafely();
                long y = 50L - (System.currentTimeMillis() - startTime);
                if (y <= 0) y = 1;
                try
                {
                	Thread.sleep((int) y);
                }
	    	catch (Exception ex){
	    	}
                startTime = System.currentTimeMillis();
                Thread.yield();
            }
            startTime = System.currentTimeMillis();
            arrowVisible = true;
            // It then travels 80 px more while rising 3 px per frame, which takes 20 frames and
            // lifts it 60 px.
            while (alertX < sprites[0][1] + 80)
            {
                alertX += 4;
                alertDstY -= 3;
                repaintSafely();
                long y_0_ = 50L - (System.currentTimeMillis() - startTime);
                if (y_0_ <= 0) y_0_ = 1;
                try
                {
                	Thread.sleep((int) y_0_);
                }
	    	catch (Exception ex)
	    	{
	    	}
                startTime = System.currentTimeMillis();
                Thread.yield();
            }
            txt2 = getTextChars(35);
            showMessage(txt2, 0, 0, n, true, true, true, 1);
            break;

	case 8:
            txt2 = getTextChars(49);
            showMessage(txt2, 0, 0, n, true, true, true, 0);
            txt2 = getTextChars(37);
            showMessage(txt2, 0, 0, n, true, true, true, 1);
            txt2 = getTextChars(56);
            showMessage(txt2, 0, 0, n, true, true, true, 0);
            txt2 = getTextChars(11);
            showMessage(txt2, 0, 0, n, true, true, true, 3);
            txt2 = getTextChars(36);
            showMessage(txt2, 0, 0, n, true, true, true, 1);
            txt2 = getTextChars(15);
            showMessage(txt2, 0, 0, n, true, true, true, 3);
            txt2 = getTextChars(23);
            showMessage(txt2, 0, 0, n, true, true, true, 1);
            txt2 = getTextChars(14);
            showMessage(txt2, 0, 0, n, true, true, true, 3);
            txt2 = getTextChars(20);
            showMessage(txt2, 0, 0, n, true, true, true, 1);
            txt2 = getTextChars(10);
            showMessage(txt2, 0, 0, n, true, true, true, 3);
            txt2 = getTextChars(57);
            showMessage(txt2, 0, 0, n, true, true, true, 0);
            txt2 = getTextChars(12);
            showMessage(txt2, 0, 0, n, true, true, true, 3);
            txt2 = getTextChars(52);
            showMessage(txt2, 0, 0, n, true, true, true, 0);
            txt2 = getTextChars(13);
            showMessage(txt2, 0, 0, n, true, true, true, 3);
            txt2 = getTextChars(31);
            showMessage(txt2, 0, 0, n, true, true, true, 1);
            break;
        }
    }
	
	private static void onPlayerHit()
	{
		final short sprite_p[] = sprites[0];
		// With invincible set the life count is kept, but the effect, the bounce and the hit count
		// below still happen.
		if(!invincible)
			sprite_p[20]--;
		spawnEffect(0, sprite_p[1], sprite_p[2], 2, 0);
		// While sprite_p[22] is already 2, further hits neither reset the 3000 in slot 23 nor
		// trigger event 6 again.
		if(sprite_p[22] != 2)
		{
			sprite_p[22] = 2;
			sprite_p[23] = 3000;
			// no lives left
			if(sprite_p[20] < 0)
			{
				boolean savedQuietMode = quietMode;
				// With cheatMode on, event 6 runs with quietMode forced on, and the saved value is
				// put back right after.
				if(cheatMode)
					quietMode = true;
				triggerEvent(6);
				quietMode = savedQuietMode;
			}
		}
		// bounce back with at least a minimum speed, or stop when no lives are left
		velocityX = sprite_p[20] >= 0 ? -velocityX : 0;
		// A velocityX of 0 stays 0, since neither branch applies. A velocityX of 20 becomes -20
		// above and then -48 here.
		if(velocityX > 0 && velocityX < 48)
			velocityX = 48;
		else if(velocityX < 0 && velocityX > -48)
			velocityX = -48;
		// Slot 13 gets the speed divided by 16, with the shift rounding down: -48 gives -3 and -50
		// gives -4.
		sprite_p[13] = (short)(velocityX >> 4);
		if(sprite_p[20] < 0)
		{
			velocityY = 0;
			sprite_p[14] = 0;
		}
		// Counts every hit in column 6 of the levelTable row picked by flags[10], even while
		// invincible.
		levelTable[flags[10]][6]++;
	}
	
	private  static void showContinuePrompt()
	{
		// loading2 stops a second prompt while one is showing. busy, busy2 and loading2 are set
		// before the message and all cleared after it.
		if(loading2)
			return;
 
		busy = false;
		busy2 = true;
		loading2 = true;
 
		stopMusic();
  
		textBuffer = null;

		showMessage("\u6309\u786e\u5b9a\u952e\u7ee7\u7eed".toCharArray(), screenWidth2 >> 1, screenHeight2 - 20, 40, true, false, false, -1);
  
		// Music is restarted with true only in states 2 and 13.
		if(state != 2 && state != 13)
			playMusic(false);
		else
			playMusic(true);

		busy = false;
		loading2 = false;
		busy2 = false;

		repaintSafely();  
	}   
    
    public final void hideNotify()
    {
	// busy stays set until showContinuePrompt clears it, so showNotify repaints on each return
	// until then.
	busy = true;
	stopMusic();
    }    

    public final void showNotify()
	{
	if(busy) 
	{ 
	    repaintSafely();
	}    
    }

}
