/*
 * Stand-in for the Nokia UI API class of the same name, which no package registry serves.
 * The emulated phone has no backlight to drive, so setLights only keeps the level it was given.
 */
package com.nokia.mid.ui;

public final class DeviceControl {

    private static int lightLevel;

    private DeviceControl() {
    }

    public static void setLights(int light, int level) {
        lightLevel = level;
    }
}
