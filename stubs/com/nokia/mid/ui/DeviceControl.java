// Stand-in for the Nokia UI API (com.nokia.mid.ui), written for building and testing on
// MicroEmulator. It is not the real library and holds only the members the game uses.
package com.nokia.mid.ui;

/** There is no vibrator here; the last requested duration is kept for tests to read. */
public class DeviceControl {

    public static long lastVibraDuration;

    /**
     * The frequency is ignored here; in the Nokia API it sets the vibration's intensity.
     */
    public static void startVibra(int freq, long duration) {
        lastVibraDuration = duration;
    }

    public static void stopVibra() {
        lastVibraDuration = 0;
    }
}
