// Stand-in for FancyShowCaseView 1.3.0 (com.github.faruktoptas:FancyShowCaseView), which no registry serves: a small
// working replacement. show() lays a dimmed full-screen layer with the title over the activity; a tap anywhere removes
// it and tells the dismiss listener. No focus cut-out or animation. Only the members the app calls.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import me.toptas.fancyshowcase.listener.DismissListener;

public class FancyShowCaseView extends FrameLayout {

    private final String title;
    private final int titleStyle;
    private final int titleGravity;
    private final int focusCircleX;
    private final int focusCircleY;
    private final int focusCircleRadius;
    private final boolean autoTextPosition;
    private final DismissListener dismissListener;
    private final Activity activity;

    private FancyShowCaseView(Builder builder) {
        super(builder.activity);
        title = builder.title;
        titleStyle = builder.titleStyle;
        titleGravity = builder.titleGravity;
        focusCircleX = builder.focusCircleX;
        focusCircleY = builder.focusCircleY;
        focusCircleRadius = builder.focusCircleRadius;
        autoTextPosition = builder.autoTextPosition;
        dismissListener = builder.dismissListener;
        activity = builder.activity;
    }

    /** Puts the dimmed layer with the title, in its style and gravity, over the activity's window. */
    public void show() {
        setBackgroundColor(0xCC000000);
        TextView titleView = new TextView(getContext());
        TextViewCompat.setTextAppearance(titleView, titleStyle);
        titleView.setGravity(titleGravity);
        titleView.setText(title);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        titleView.setPadding(padding, padding, padding, padding);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(v -> {
            hide();
            if (dismissListener != null) dismissListener.onDismiss(null);
        });
        ((ViewGroup) activity.getWindow().getDecorView())
                .addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Takes the layer away, if it is shown. */
    public void hide() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }

    public static class Builder {
        private final Activity activity;
        private String title;
        private int titleStyle;
        private int titleGravity;
        private int focusCircleX;
        private int focusCircleY;
        private int focusCircleRadius;
        private boolean autoTextPosition;
        private DismissListener dismissListener;
        private int[] focusRect;
        private boolean touchOnFocusedView;
        private View focusView;
        private FocusShape focusShape = FocusShape.CIRCLE;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder titleStyle(int style, int titleGravity) {
            this.titleStyle = style;
            this.titleGravity = titleGravity;
            return this;
        }

        public Builder focusCircleAtPosition(int positionX, int positionY, int radius) {
            this.focusCircleX = positionX;
            this.focusCircleY = positionY;
            this.focusCircleRadius = radius;
            return this;
        }

        public Builder focusRectAtPosition(int positionX, int positionY, int positionWidth, int positionHeight) {
            this.focusRect = new int[]{positionX, positionY, positionWidth, positionHeight};
            return this;
        }

        public Builder focusOn(View view) {
            this.focusView = view;
            return this;
        }

        public Builder focusShape(FocusShape focusShape) {
            this.focusShape = focusShape;
            return this;
        }

        public Builder enableTouchOnFocusedView(boolean enableTouchOnFocusedView) {
            this.touchOnFocusedView = enableTouchOnFocusedView;
            return this;
        }

        public Builder enableAutoTextPosition() {
            this.autoTextPosition = true;
            return this;
        }

        public Builder dismissListener(DismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
