/*
 * Stand-in for com.github.mikephil.charting.components.YAxis (MPAndroidChart, served by no
 * registry). The stand-in draws no axes and always starts bars at 0, so these settings are taken
 * and not used.
 */
package com.github.mikephil.charting.components;

/**
 * Value axis of a bar chart.
 */
public class YAxis {

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setAxisMinimum(float min) {
    }

    public void setEnabled(boolean enabled) {
    }
}
