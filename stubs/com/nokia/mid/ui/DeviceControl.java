/*
 * Stand-in for the phone's Nokia UI API (not served by any registry). Lights and vibration are
 * phone hardware: here they do nothing, so the game's calls simply return.
 */
package com.nokia.mid.ui;

public final class DeviceControl {

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int frequency, long duration) {
    }

    public static void stopVibra() {
    }
}
