/*
 * Stand-in for com.github.mikephil.charting.data.BarEntry (MPAndroidChart, served by no registry).
 */
package com.github.mikephil.charting.data;

/**
 * One bar: its slot x and its height y.
 */
public class BarEntry {

    private final float x;
    private final float y;

    public BarEntry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
