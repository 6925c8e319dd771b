/*
 * Stand-in for com.github.mikephil.charting.charts.BarChart (MPAndroidChart, served by no
 * registry): draws each entry as a rectangle from 0 in its slot, without axes or animation.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical bars, one slot per x value, scaled to the highest value.
 */
public class BarChart extends Chart<BarData> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private int maxVisibleValueCount = 100;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * Values are written on the bars only while there are at most this many entries.
     */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    /**
     * Ignored in this stub. In MPAndroidChart this draws a grey shadow behind each bar, and
     * setPinchZoom and setFitBars change zooming and how bars fit the x range.
     */
    public void setDrawBarShadow(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setFitBars(boolean enabled) {
    }

    /**
     * Bars are drawn at full height at once.
     */
    public void animateY(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            return;
        }
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = 0;
        int count = 0;
        for (IBarDataSet set : data.getDataSets()) {
            labels.add(set.getLabel());
            colors.add(set.getColor());
            for (BarEntry entry : set.getEntries()) {
                minX = Math.min(minX, entry.getX());
                maxX = Math.max(maxX, entry.getX());
                maxY = Math.max(maxY, entry.getY());
                count++;
            }
        }
        float bottom = getHeight() - drawLegend(canvas, labels, colors);
        if (count == 0) {
            return;
        }
        float textSize = dp(data.getValueTextSize());
        float top = textSize * 1.5f;
        float slot = getWidth() / (maxX - minX + 1);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        for (IBarDataSet set : data.getDataSets()) {
            for (BarEntry entry : set.getEntries()) {
                float left = (entry.getX() - minX) * slot + slot * 0.1f;
                float barTop = maxY > 0 ? bottom - (bottom - top) * entry.getY() / maxY : bottom;
                paint.setColor(set.getColor());
                canvas.drawRect(left, barTop, left + slot * 0.8f, bottom, paint);
                if (count <= maxVisibleValueCount) {
                    paint.setColor(Color.DKGRAY);
                    canvas.drawText(formatValue(entry.getY()), left + slot * 0.4f,
                            barTop - textSize / 3, paint);
                }
            }
        }
    }
}
