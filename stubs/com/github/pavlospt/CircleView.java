// Stand-in for com.github.pavlospt:circleview 1.3 (CircleView), which no registry serves: a filled circle
// with a centred title and subtitle, with only the members the app calls.
package com.github.pavlospt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {

    private String titleText = "";
    private String subtitleText = "";
    private int circleColor = Color.GRAY;
    private int titleColor = Color.WHITE;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String title) {
        titleText = title == null ? "" : title;
        invalidate();
    }

    public void setSubtitleText(String subtitle) {
        subtitleText = subtitle == null ? "" : subtitle;
        invalidate();
    }

    /** The circle's fill colour (the library paints the circle, not the view's background). */
    @Override
    public void setBackgroundColor(int color) {
        circleColor = color;
        invalidate();
    }

    public void setTitleColor(int color) {
        titleColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        circlePaint.setColor(circleColor);
        canvas.drawCircle(cx, cy, r, circlePaint);
        textPaint.setColor(titleColor);
        textPaint.setTextSize(r * 0.6f);
        float titleY = subtitleText.isEmpty() ? cy - (textPaint.descent() + textPaint.ascent()) / 2 : cy;
        canvas.drawText(titleText, cx, titleY, textPaint);
        if (!subtitleText.isEmpty()) {
            textPaint.setTextSize(r * 0.3f);
            canvas.drawText(subtitleText, cx, cy + r * 0.4f, textPaint);
        }
    }
}
