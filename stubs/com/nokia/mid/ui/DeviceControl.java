/*
 * Stand-in for the Nokia UI API class of the same name, which no package registry serves.
 * A plain device stand-in: the emulated phone has no backlight to drive, so setLights does nothing.
 */
package com.nokia.mid.ui;

public final class DeviceControl {

    private DeviceControl() {
    }

    public static void setLights(int light, int level) {
    }
}
