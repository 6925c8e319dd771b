/*
 * Stand-in for com.github.mikephil.charting.interfaces.datasets.IBarDataSet (MPAndroidChart,
 * served by no registry), with what BarChart reads to draw a set.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * A labelled group of bars in one colour.
 */
public interface IBarDataSet {

    List<BarEntry> getEntries();

    String getLabel();

    int getColor();
}
