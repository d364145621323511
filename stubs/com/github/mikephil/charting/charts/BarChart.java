// Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart), which no registry serves: the bar chart view. A
// small working replacement: it draws one solid bar per entry in its data set's colour, heights scaled to the largest
// value, grouped sets side by side; no animation, axes, labels, legend, marker or touch. Only the members the app
// calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends View {

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private BarData data;
    private MarkerView marker;
    private boolean grouped;
    private float groupFromX;
    private float groupSpace;
    private float barSpace;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getBarData() {
        return data;
    }

    /** Drops the data: the chart shows its empty state. */
    public void clear() {
        data = null;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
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

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    /**
     * From now on the i-th entries of all data sets form group i: the groups follow each other from fromX, each as wide
     * as BarData.getGroupWidth, its bars side by side in the order of the sets.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        grouped = true;
        groupFromX = fromX;
        this.groupSpace = groupSpace;
        this.barSpace = barSpace;
        invalidate();
    }

    /** The left edge of group index on the x axis. */
    private float groupLeft(int index) {
        return groupFromX + index * data.getGroupWidth(groupSpace, barSpace);
    }

    /** The left edge of a bar on the x axis: its group's place when grouped, else centred on the entry's x. */
    private float barLeft(int setIndex, int entryIndex, BarEntry entry) {
        float barWidth = data.getBarWidth();
        if (!grouped) return entry.getX() - barWidth / 2f;
        return groupLeft(entryIndex) + groupSpace / 2f + setIndex * (barWidth + barSpace) + barSpace / 2f;
    }

    /**
     * The bars (or their groups) fill the view's width from the leftmost to the rightmost; heights are scaled to the
     * largest value. Nothing is drawn when no value is above 0.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        float max = 0f;
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        for (int s = 0; s < data.getDataSets().size(); s++) {
            BarDataSet set = data.getDataSets().get(s);
            for (int i = 0; i < set.getValues().size(); i++) {
                BarEntry entry = set.getValues().get(i);
                max = Math.max(max, entry.getY());
                float from = grouped ? groupLeft(i) : barLeft(s, i, entry);
                float to = grouped ? groupLeft(i + 1) : from + data.getBarWidth();
                minX = Math.min(minX, from);
                maxX = Math.max(maxX, to);
            }
        }
        if (!(max > 0)) return;
        float left = getPaddingLeft();
        float bottom = getHeight() - getPaddingBottom();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = bottom - getPaddingTop();
        float scale = width / (maxX - minX);
        paint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < data.getDataSets().size(); s++) {
            BarDataSet set = data.getDataSets().get(s);
            paint.setColor(set.getColor());
            for (int i = 0; i < set.getValues().size(); i++) {
                BarEntry entry = set.getValues().get(i);
                if (!(entry.getY() > 0)) continue;
                float x = left + (barLeft(s, i, entry) - minX) * scale;
                canvas.drawRect(x, bottom - height * entry.getY() / max, x + data.getBarWidth() * scale, bottom, paint);
            }
        }
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
    }

    /** The real chart animates the bars in; the stand-in has nothing to animate. */
    public void animateY(int durationMillis) {
    }
}
