/*
 * Stand-in for com.github.mikephil.charting.charts.Chart (MPAndroidChart, served by no registry):
 * holds the data, the description and the legend, and draws the legend below the chart.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;

import java.util.List;

/**
 * Base of BarChart and PieChart.
 */
public abstract class Chart<T> extends View {

    /**
     * In this stub the legend text is fixed at 11 dp and cannot be set; MPAndroidChart's legend
     * text defaults to 10 dp and can be changed on the Legend.
     */
    private static final float LEGEND_TEXT_SIZE = 11f;

    protected T data;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Description description = new Description();
    private final Legend legend = new Legend();

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    /**
     * This stub never draws the description it returns, whereas MPAndroidChart draws an enabled
     * description's text in a corner of the chart.
     */
    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Whole values are shown without decimals.
     */
    protected static String formatValue(float value) {
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }

    /**
     * Draws a swatch and a label for each entry, in rows along the bottom, and returns the height
     * they take.
     */
    protected float drawLegend(Canvas canvas, List<String> labels, List<Integer> colors) {
        float form = dp(legend.getFormSize());
        float space = dp(legend.getXEntrySpace());
        paint.setTextSize(dp(LEGEND_TEXT_SIZE));
        paint.setTextAlign(Paint.Align.LEFT);
        float line = Math.max(form, paint.getTextSize()) + space;
        String[] texts = new String[labels.size()];
        float[] xs = new float[texts.length];
        float[] ys = new float[texts.length];
        float x = 0;
        float y = 0;
        for (int i = 0; i < texts.length; i++) {
            texts[i] = labels.get(i) == null ? "" : labels.get(i);
            float width = form + space + paint.measureText(texts[i]) + space;
            if (x > 0 && x + width > getWidth()) {
                x = 0;
                y += line;
            }
            xs[i] = x;
            ys[i] = y;
            x += width;
        }
        float top = getHeight() - y - line;
        for (int i = 0; i < texts.length; i++) {
            float formTop = top + ys[i] + (line - form) / 2;
            paint.setColor(colors.get(i));
            if (legend.getForm() == Legend.LegendForm.CIRCLE) {
                canvas.drawCircle(xs[i] + form / 2, formTop + form / 2, form / 2, paint);
            } else {
                canvas.drawRect(xs[i], formTop, xs[i] + form, formTop + form, paint);
            }
            paint.setColor(Color.DKGRAY);
            canvas.drawText(texts[i], xs[i] + form + space,
                    top + ys[i] + (line + paint.getTextSize()) / 2 - paint.descent(), paint);
        }
        return y + line;
    }
}
