/*
 * Stand-in for com.github.mikephil.charting.charts.PieChart (MPAndroidChart, served by no
 * registry): draws the slices as arcs with their values, a hole and the centre text. It does not
 * rotate by touch and draws no entry labels or transparent circle.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Slices sized by their share of the total, clockwise from the top.
 */
public class PieChart extends Chart<PieData> {

    private float holeRadius = 50f;
    private CharSequence centerText = "";
    private float centerTextSize = 12f;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Radius of the hole, in percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
    }

    /** Size of the centre text, in dp. */
    public void setCenterTextSize(float size) {
        centerTextSize = size;
    }

    public void setRotationEnabled(boolean enabled) {
    }

    public void setDrawEntryLabels(boolean enabled) {
    }

    public void setTransparentCircleAlpha(int alpha) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        List<String> labels = new ArrayList<>();
        float total = 0;
        for (PieEntry entry : set.getEntries()) {
            labels.add(entry.getLabel());
            total += entry.getValue();
        }
        float height = getHeight() - drawLegend(canvas, labels, set.getColors());
        float radius = Math.min(getWidth(), height) / 2 - dp(4);
        if (radius <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = height / 2;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float textSize = dp(set.getValueTextSize());
        float start = -90;
        for (int i = 0; i < set.getEntries().size() && total > 0; i++) {
            float value = set.getEntries().get(i).getValue();
            float sweep = 360 * value / total;
            paint.setColor(set.getColors().get(i));
            canvas.drawArc(oval, start, sweep, true, paint);
            if (value > 0) {
                double middle = Math.toRadians(start + sweep / 2);
                float textRadius = radius * (1 + holeRadius / 100) / 2;
                paint.setColor(Color.WHITE);
                paint.setTextSize(textSize);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(formatValue(value), cx + textRadius * (float) Math.cos(middle),
                        cy + textRadius * (float) Math.sin(middle) + textSize / 3, paint);
            }
            start += sweep;
        }
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius * holeRadius / 100, paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(dp(centerTextSize));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(centerText.toString(), cx, cy + paint.getTextSize() / 3, paint);
    }
}
