/*
 * Stand-in for com.github.mikephil.charting.data.BarData (MPAndroidChart, served by no registry).
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * The data sets of a bar chart and the size of the values drawn on the bars.
 */
public class BarData {

    private final List<IBarDataSet> dataSets;
    private float valueTextSize = 8f;

    public BarData(List<IBarDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<IBarDataSet> getDataSets() {
        return dataSets;
    }

    /** Size of the values, in dp. */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }
}
