/*
 * Stand-in for com.github.mikephil.charting.components.Legend (MPAndroidChart, served by no
 * registry). The stand-in always draws the legend in wrapped rows below the chart; only the form,
 * its size and the space between entries are used.
 */
package com.github.mikephil.charting.components;

/**
 * Swatch and label of each data set or slice.
 */
public class Legend {

    public enum LegendForm {
        SQUARE, CIRCLE
    }

    public enum LegendPosition {
        LEFT_OF_CHART
    }

    public enum LegendVerticalAlignment {
        BOTTOM
    }

    public enum LegendHorizontalAlignment {
        LEFT
    }

    public enum LegendOrientation {
        HORIZONTAL
    }

    private LegendForm form = LegendForm.SQUARE;
    private float formSize = 8f;
    private float xEntrySpace = 6f;

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public LegendForm getForm() {
        return form;
    }

    /** Size of the swatch, in dp. */
    public void setFormSize(float size) {
        formSize = size;
    }

    public float getFormSize() {
        return formSize;
    }

    /** Space after each entry, in dp. */
    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    public float getXEntrySpace() {
        return xEntrySpace;
    }

    public void setPosition(LegendPosition position) {
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
    }

    public void setOrientation(LegendOrientation orientation) {
    }

    public void setDrawInside(boolean inside) {
    }

    public void setWordWrapEnabled(boolean enabled) {
    }
}
