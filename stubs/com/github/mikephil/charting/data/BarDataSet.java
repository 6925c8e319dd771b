/*
 * Stand-in for com.github.mikephil.charting.data.BarDataSet (MPAndroidChart, served by no
 * registry).
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * Bars that share a label and a colour.
 */
public class BarDataSet implements IBarDataSet {

    private final List<BarEntry> entries;
    private final String label;
    /**
     * Grey by default in this stub, whereas MPAndroidChart's data sets start with a light blue.
     */
    private int color = Color.GRAY;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public List<BarEntry> getEntries() {
        return entries;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getColor() {
        return color;
    }
}
