/*
 * Stand-in for the Nokia UI API class of the same name, which no package registry serves:
 * a Canvas that takes the whole screen. Only what the game calls is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
