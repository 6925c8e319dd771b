/*
 * Stand-in for com.github.mikephil.charting.components.Description (MPAndroidChart, served by no
 * registry). The stand-in draws no description, so the setting is taken and not used.
 */
package com.github.mikephil.charting.components;

/**
 * Description text of a chart.
 */
public class Description {

    public void setEnabled(boolean enabled) {
    }
}
