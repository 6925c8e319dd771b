/*
 * Stand-in for com.github.mikephil.charting.utils.ColorTemplate (MPAndroidChart, served by no
 * registry): plain palettes of five colours each.
 */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

/**
 * Ready colour lists for data sets.
 */
public class ColorTemplate {

    /**
     * These palettes do not hold the library's colours, so charts coloured from them look unlike
     * real ones.
     */
    public static final int[] JOYFUL_COLORS = {
            Color.rgb(233, 30, 99), Color.rgb(255, 152, 0), Color.rgb(255, 193, 7),
            Color.rgb(139, 195, 74), Color.rgb(0, 150, 136)
    };
    public static final int[] COLORFUL_COLORS = {
            Color.rgb(183, 28, 28), Color.rgb(245, 124, 0), Color.rgb(251, 192, 45),
            Color.rgb(56, 142, 60), Color.rgb(25, 118, 210)
    };
    public static final int[] LIBERTY_COLORS = {
            Color.rgb(176, 190, 197), Color.rgb(120, 144, 156), Color.rgb(128, 203, 196),
            Color.rgb(77, 182, 172), Color.rgb(38, 166, 154)
    };
    public static final int[] PASTEL_COLORS = {
            Color.rgb(206, 147, 216), Color.rgb(159, 168, 218), Color.rgb(144, 202, 249),
            Color.rgb(165, 214, 167), Color.rgb(255, 204, 128)
    };

    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
