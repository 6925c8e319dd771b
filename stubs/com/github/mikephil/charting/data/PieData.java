/*
 * Stand-in for com.github.mikephil.charting.data.PieData (MPAndroidChart, served by no registry).
 */
package com.github.mikephil.charting.data;

/**
 * The one data set of a pie chart.
 */
public class PieData {

    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }
}
