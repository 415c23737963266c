import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
  private static TheMidlet midlet;
  private static Display display;
  public static GameCanvas instance;
  private static volatile boolean running = true;
  private static volatile boolean paused = false;
  private static volatile Thread thread = null;
  private static long startTime;
  private static boolean busy3 = false;
  private static volatile int state;
  private static int nextState = -1;
  private static int frameCounter2 = 0;
  private static int mode = 0;
  private static String playerName;
  private static String titleText;
  private static int command2;
  private static int screenWidth2;
  private static int screenHeight2;
  private static int[] flags;
  private static int[][] levelTable;
  private static int keyAction;
  private static long keyTime;
  private static int hpMax;
  private static int idleTicks;
  private static boolean frozen = false;
  private static boolean bossActive;
  private static Player musicPlayer2;
  private static int creditTimer;
  private static int inputHint;
  private static boolean drawingText;
  private static int[] counters;
  private static int extraCount;
  private static int currentLevel;
  private static int alertTimer;
  private static Image splashImage;
  private static int[] menuValues;
  private static int effectX;
  private static int effectY;
  private static int fontSize;
  private static int menuIndex3;
  private static int focusIndex;
  private static int musicIndex;
  private static int activeIcon;
  private static int animTick;
  private static int menuIndex2;
  private static int menuColumn;
  public static boolean soundEnabled;
  public static boolean vibraEnabled;
  private static boolean allUnlocked;
  private static int volume;
  private static byte[] messageDigest;
  private static int[] objValues;

  /* Maps a key code to a game action; the soft keys listed in objValues map to 0. */
  private static int mapKey(int key) {
    int index = 0;
    while(true) {
      if(index >= objValues.length) {
        switch(key) {
          case KEY_NUM2: return Canvas.UP;
          case KEY_NUM4: return Canvas.LEFT;
          case KEY_NUM5: return Canvas.FIRE;
          case KEY_NUM6: return Canvas.RIGHT;
          case KEY_NUM8: return Canvas.DOWN;
          default:
            try {
              return ((Canvas)instance).getGameAction(key);
            } catch(Exception _ex) {
              return 0;
            }
        }
      }
      if(key == objValues[index])
        return 0;
      index++;
    }
  }

  /**
   * The soft-key table objValues is checked first, so those keys never reach getGameAction; it can
   * throw on a code that is not a valid key, and that case yields 0.
   */
  public final void keyPressed(int keyID) {
    GameCanvas.flashLights(100);
    if(frozen) {
      return;
    }
    int keyCode;
    if(state != 9 && state != 16) {
      // States 10 and 57 do not return after handling the soft keys. The same press still goes
      // through the normal mapping below.
      if(state == 10) {
        if(keyID == -6) {
          GameCanvas.saveGame(1);
          state = 57;
          splashImage = null;
        } else if(keyID == -7) {
          menuIndex3 = 1;
          state = 11;
          splashImage = null;
        }
      } else if(state == 57) {
        if(keyID == -6) {
          try {
            ((MIDlet)TheMidlet.instance).platformRequest("http://portal.example/gamecms/go/jpgd");
          } catch(Exception _ex) {
          }
          thread = null;
          midlet.quit();
        } else if(keyID == -7) {
          thread = null;
          midlet.quit();
        }
      }
      keyCode = mapKey(keyID);
      // In states 1 and 13, odd-indexed soft keys only set a hint and are consumed. Even-indexed
      // ones set hint 3 and are consumed in state 1 but carry on in state 13.
      if(state == 1 || state == 13) {
        for(int i_5_ = 1; i_5_ < objValues.length; i_5_+=2) {
          if(keyID != objValues[i_5_]) continue;
          inputHint = 4;
          return;
        }

        for(int i_6_ = 0; i_6_<objValues.length; i_6_+=2) {
          if(keyID != objValues[i_6_]) continue;
          inputHint = 3;
          if(state != 13) {
            return;
          }
        }
        if(keyCode == 8) {
          inputHint = 0;
        }
      }
      // The first soft key always acts as FIRE, after any hint has been set.
      if(keyID == objValues[0]) {
        keyCode = 8;
      }
      keyAction = 0;
      switch(keyCode) {
      case Canvas.UP:
      // UP and FIRE share action 3.
      case Canvas.FIRE: {
        keyAction = 3;
        break;
      }
      case Canvas.LEFT: {
        keyAction = 1;
        break;
      }
      case Canvas.RIGHT: {
        keyAction = 2;
        break;
      }
      case Canvas.DOWN: {
        keyAction = 4;
        break;
      }
    }

    /* Two presses of the same direction within 300 ms count as a double press. */
    if(keyAction != 0 && keyAction == hpMax && startTime - keyTime < 300L) {
      idleTicks = keyAction;
      hpMax = 0;
      keyTime = 0L;
    } else {
      hpMax = keyAction | 32768;
      keyTime = startTime;
    }
    if(keyCode == 8) {
      bossActive = true;
    }
    switch(state) {
      case 1: {
        if(keyCode == 8 && alertTimer > 100) {
          alertTimer = 100;
        }
        break;
      }
      case 2: {
        if(keyCode == 6) {
          if(menuColumn == 0) {
            menuIndex3++;
          } else {
            musicIndex++;
          }
        }
        if(keyCode == 1) {
          if(menuColumn == 0) {
            menuIndex3--;
          } else {
            musicIndex--;
          }
        }
        if(menuColumn == 0) {
          // The lowest menu entry is 1 when levelTable[0][11] is 0 and menuIndex2 is not 1;
          // otherwise it is 0. The index wraps between that bound and 6.
          int i_7_ = levelTable[0][11] == 0 && menuIndex2 != 1 ? 0 : 1;
          if(menuIndex3 >= 7) {
            menuIndex3 = i_7_ != 0 ? 0 : 1;
          }
          if(menuIndex3 < (i_7_ != 0 ? 0 : 1)) {
            menuIndex3 = 6;
          }
        } else {
          /* Option type 23 is the volume setting. */
          if(musicIndex >= 0 && musicIndex < fontSize && messageDigest[musicIndex] == 23) {
            if(keyCode == 2) {
              if(volume >= 10) {
                volume -= 10;
              }
            } else if(keyCode == 5 && volume <= 90) {
              volume += 10;
            }
            if(musicPlayer2 != null) {
              try {
                VolumeControl volumeControl = (VolumeControl) ((Controllable)musicPlayer2).getControl("VolumeControl");
                volumeControl.setLevel(volume);
              } catch (Exception _ex) {
              }
            }
          }
          if(musicIndex >= fontSize) {
            musicIndex = 0;
          }
          if(musicIndex<0) {
            musicIndex = fontSize - 1;
          }
        }
        if(keyCode == 8) {
          if(menuColumn == 0) {
            focusIndex = menuIndex3;
            return;
          }
          focusIndex = musicIndex;
          return;
        }
        break;
      }
      case 5: {
        return;
      }
      case 7:
      case 8: {
        titleText = String.valueOf(getTextChars(198)) + " - " + playerName;
        nextState = 2;
        return;
      }
      case 11: {
        if(keyCode == 8) {
          nextState = 2;
          animTick = -60;
          return;
        }
        break;
      }
      case 13: {
        if((keyCode == 2 || keyCode == 1) && currentLevel > 1) {
          currentLevel--;
          titleText = "";
        }
        // In state 13, moving right needs the current level passed or allUnlocked. When
        // frameCounter2 is above 0, the next level must be passed as well.
        if((keyCode == 5 || keyCode == 6) && currentLevel < levelTable.length - 1 && (levelTable[currentLevel][11] > 0 || allUnlocked)) {
          if(frameCounter2 == 0 || frameCounter2 > 0 && levelTable[currentLevel + 1][11] > 0) {
            currentLevel++;
          }
          titleText = "";
        }
        if(keyCode == 8) {
          if(currentLevel == 10) {
            int i_8_;
            // Level 10 opens only when levels 1 to 9 all have a value above 1 in column 11. The
            // loop stops at the first one that fails.
            for(i_8_ = 1; i_8_ <= 10 && levelTable[i_8_][11] > 1; i_8_++) {
            }
            if(i_8_ < 10) {
              inputHint = 1;
              return;
            } else {
              flags[10] = currentLevel;
              nextState = 1;
              return;
            }
          } else {
            flags[10] = currentLevel;
            nextState = 1;
            return;
          }
        }
        break;
      }
      case 14: {
        if(frameCounter2 == 0) {
          if(screenWidth2 <= 176) {
            if(keyCode == 2) {
              effectX += 16;
            }
            if(keyCode == 5) {
              effectX -= 16;
            }
            if(effectX > 0) {
              effectX = 0;
            }
            // This keeps a 192-pixel-wide view inside the screen. At a width of 128, effectX stays
            // within -64..0.
            if(effectX < screenWidth2 - 192) {
              effectX = screenWidth2 - 192;
            }
          }
          if(screenHeight2 < 160) {
            if(keyCode == 1) {
              effectY += 16;
            }
            if(keyCode == 6) {
              effectY -= 16;
            }
            if(effectY > 0) {
              effectY = 0;
            }
            if(effectY < screenHeight2 - 160) {
              effectY = screenHeight2 - 160;
            }
          }
        } else if(frameCounter2 == 2 && screenWidth2 <= 160) {
          if(keyCode == 2) {
            effectX += 16;
          }
          if(keyCode == 5) {
            effectX -= 16;
          }
          if(effectX > 0) {
            effectX = 0;
          }
          if(effectX < screenWidth2 - 176) {
            effectX = screenWidth2 - 176;
          }
        }
        if(keyCode == 8) {
          if(frameCounter2 == 0) {
            if(activeIcon == 3 && animTick < 1) {
              if(currentLevel == 9) {
                nextState = 17;
                return;
              } else {
                activeIcon = 7;
                return;
              }
            } else if(currentLevel == 0) {
              activeIcon = 8;
              return;
            } else {
              activeIcon = 3;
              animTick = 3;
              menuValues[0] = counters[1];
              menuValues[1] = counters[0];
              menuValues[2] = extraCount;
              // Worked example: counters[1]=500, counters[0]=3 and extraCount=2 give 500 + 300 -
              // 20 = 780.
              menuValues[3] = menuValues[0] + 100 * menuValues[1] - 10 * menuValues[2];
              return;
            }
          } else if(frameCounter2 == 1) {
            if(activeIcon == 3 && animTick <= 1) {
              activeIcon = 6;
              return;
            } else {
              frameCounter2++;
              loadLevel(currentLevel);
              GameCanvas.resetMenu();
              nextState = 1;
              return;
            }
          } else {
            frameCounter2 = 0;
            drawingText = true;
            titleText = String.valueOf(getTextChars(198)) + " - " + playerName;
            menuIndex2 = 13;
            nextState = 11;
            return;
          }
        }
        break;
      }
      case 15: {
        // The first key press in state 15 only advances activeIcon. Option 4 returns to state 11,
        // and 0..3 become the mode for state 13.
        if(activeIcon == 0) {
          activeIcon++;
          return;
        }
        if(keyCode == 1 && animTick > 0) {
          animTick--;
        }
        if(keyCode == 6 && animTick < 4) {
          animTick++;
        }
        if(keyCode == 8) {
          if(animTick == 4) {
            titleText = String.valueOf(getTextChars(198)) + " - " + playerName;
            nextState = 11;
            return;
          } else {
            nextState = 13;
            frameCounter2 = 1;
            mode = animTick;
            return;
          }
        }
        break;
      }
      case 17: {
        creditTimer = 0;
        return;
      }
    }
    return;
  } 
  // In states 9 and 16 only soft keys and three directions are recorded. Even table indexes give
  // 100 and odd ones give 101. A direction is taken only while command2 is -1, so it never
  // overwrites a pending command.
  for(int i_9_ = 0; i_9_ < objValues.length; i_9_++) {
    if(keyID == objValues[i_9_]) {
      command2 = 100 + (i_9_ % 2);
    }
  }
  if(command2 == -1) {
    if((keyCode = mapKey(keyID)) == 8) {
      command2 = 0;
      return;
    }
    if(keyCode == 1) {
      command2 = 1;
      return;
    }
    if(keyCode == 6) {
      command2 = 2;
    }
  }
  }

  public final void keyReleased(int i_10_) {
    GameCanvas.flashLights(100);
    keyAction = 0;
    hpMax &= 32767;
  }

  private static void repaintSafely() {
    // Painting is skipped while paused. running stays false for the duration of the synchronous
    // repaint.
    if(paused) return;
    running = false;
    ((Canvas)instance).repaint();
    ((Canvas)instance).serviceRepaints();
    running = true;
    paused = false;
  }
}
