package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone firmware's backlight control: a PC screen has no backlight to
 * switch, so this only remembers that it was switched on.
 */
public class Light {
    private static boolean on;

    public static void setLightOn() {
        on = true;
    }
}
