/*
 * Stand-in for com.github.mikephil.charting.data.PieDataSet (MPAndroidChart, served by no
 * registry). Slices are drawn touching, so the slice space is taken and not used.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The slices of a pie chart and their colours, colour i going to slice i.
 */
public class PieDataSet {

    private final List<PieEntry> entries;
    private List<Integer> colors = new ArrayList<>();
    private float valueTextSize = 8f;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public List<Integer> getColors() {
        return colors;
    }

    /** Size of the values, in dp. */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setSliceSpace(float space) {
    }
}
