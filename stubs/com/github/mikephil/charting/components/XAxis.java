/*
 * Stand-in for com.github.mikephil.charting.components.XAxis (MPAndroidChart, served by no
 * registry). The stand-in draws no axes, so these settings are taken and not used.
 */
package com.github.mikephil.charting.components;

/**
 * Horizontal axis of a bar chart.
 */
public class XAxis {

    public enum XAxisPosition {
        BOTTOM
    }

    public void setPosition(XAxisPosition position) {
    }

    public void setEnabled(boolean enabled) {
    }
}
