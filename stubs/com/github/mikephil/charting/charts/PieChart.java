// Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart), which no registry serves: the pie chart
// view. A small working replacement: it draws one solid slice per entry in the data set's colours, then the hole with
// the centre text line by line; no animation, labels, legend or touch. Only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

public class PieChart extends View {

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private PieData data;
    private CharSequence centerText = "";
    private boolean drawHole = true;
    private int centerTextColor = Color.DKGRAY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Description getDescription() {
        return description;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public void setEntryLabelColor(int color) {
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    /** The real chart animates the slices in; the stand-in has nothing to animate. */
    public void animateY(int durationMillis) {
    }

    public Legend getLegend() {
        return legend;
    }

    /** Drops the data: the chart shows its empty state. */
    public void clear() {
        data = null;
        invalidate();
    }

    public void setDrawSliceText(boolean enabled) {
    }

    public PieData getData() {
        return data;
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setDrawEntryLabels(boolean enabled) {
    }

    public void setEntryLabelTextSize(float size) {
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
        invalidate();
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
        invalidate();
    }

    /**
     * Slices start at the top and go clockwise, each sized by its value's share of the sum (values that are not above 0
     * take none). With no data nothing is drawn; with a sum of 0 only the centre text is.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSet() == null) return;
        PieDataSet set = data.getDataSet();
        float sum = 0f;
        for (int i = 0; i < set.getValues().size(); i++) {
            float value = set.getValues().get(i).getY();
            if (value > 0) sum += value;
        }
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        if (radius <= 0) return;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float textRadius = radius;
        paint.setStyle(Paint.Style.FILL);
        if (sum > 0) {
            RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            float start = -90f;
            for (int i = 0; i < set.getValues().size(); i++) {
                float value = set.getValues().get(i).getY();
                if (!(value > 0)) continue;
                float sweep = 360f * value / sum;
                paint.setColor(set.getColor(i));
                canvas.drawArc(oval, start, sweep, true, paint);
                start += sweep;
            }
            if (drawHole) {
                textRadius = radius / 2f;
                paint.setColor(Color.WHITE);
                canvas.drawCircle(centerX, centerY, textRadius, paint);
            }
        }
        drawCenterText(canvas, centerX, centerY, textRadius);
    }

    /** The centre text's lines, centred on the pie and shrunk to fit the given radius's width. */
    private void drawCenterText(Canvas canvas, float centerX, float centerY, float radius) {
        String[] lines = centerText.toString().split("\r?\n");
        if (centerText.length() == 0) return;
        paint.setColor(centerTextColor);
        paint.setTextAlign(Paint.Align.CENTER);
        float size = 14f * getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize(size);
        float widest = 0f;
        for (String line : lines) widest = Math.max(widest, paint.measureText(line));
        float room = radius * 1.6f;
        if (widest > room) size = size * room / widest;
        size = Math.min(size, room / (lines.length * 1.2f));
        paint.setTextSize(size);
        float lineHeight = size * 1.2f;
        float y = centerY - lineHeight * (lines.length - 1) / 2f + size / 3f;
        for (String line : lines) {
            canvas.drawText(line, centerX, y, paint);
            y += lineHeight;
        }
    }
}
