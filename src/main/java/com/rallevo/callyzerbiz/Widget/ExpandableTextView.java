package com.rallevo.callyzerbiz.Widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Shortens a long text in a TextView and appends a "read more" link; the link shows the whole text
 * followed by a "read less" link, which shortens it again. The limit counts characters
 * (TYPE_CHARACTER) or lines (TYPE_LINE).
 */
public class ExpandableTextView {

    private static final int TYPE_LINE = 1;
    private static final int TYPE_CHARACTER = 2;

    private static final String MORE_LABEL = "read more";
    private static final String LESS_LABEL = "read less";

    private final int trimLength;
    private final int trimType;
    private final int moreColor;
    private final int lessColor;
    private final boolean animateChanges;

    private ExpandableTextView(Builder builder) {
        this.trimLength = builder.trimLength;
        this.trimType = builder.trimType;
        this.moreColor = builder.moreColor;
        this.lessColor = builder.lessColor;
        this.animateChanges = builder.animateChanges;
    }

    public void trimText(final TextView textView, final String text) {
        if (trimType == TYPE_LINE) {
            // The line count is known only after layout.
            textView.setText(text);
            textView.post(() -> trimByLines(textView, text));
        } else {
            if (text.length() <= trimLength) {
                textView.setText(text);
                return;
            }
            showShort(textView, text, text.substring(0, trimLength));
        }
    }

    private void trimByLines(TextView textView, String text) {
        if (textView.getLayout() == null || textView.getLineCount() <= trimLength) {
            return;
        }
        int end = textView.getLayout().getLineEnd(trimLength - 1) - (MORE_LABEL.length() + 4);
        if (end <= 0) {
            return;
        }
        showShort(textView, text, text.substring(0, Math.min(end, text.length())));
    }

    private void showShort(TextView textView, String text, String shortText) {
        SpannableStringBuilder builder = new SpannableStringBuilder(shortText).append("... ");
        appendLink(builder, MORE_LABEL, moreColor, () -> showFull(textView, text));
        setLinkedText(textView, builder);
    }

    private void showFull(TextView textView, String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text).append(" ");
        appendLink(builder, LESS_LABEL, lessColor, () -> trimText(textView, text));
        setLinkedText(textView, builder);
    }

    private void appendLink(SpannableStringBuilder builder, String label, int color, Runnable action) {
        int start = builder.length();
        builder.append(label);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                action.run();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(color);
            }
        }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void setLinkedText(TextView textView, CharSequence text) {
        if (animateChanges && textView.getParent() instanceof ViewGroup) {
            TransitionManager.beginDelayedTransition((ViewGroup) textView.getParent());
        }
        textView.setText(text, TextView.BufferType.SPANNABLE);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static class Builder {
        private int trimLength = 100;
        private int trimType = TYPE_CHARACTER;
        private int moreColor;
        private int lessColor;
        private boolean animateChanges = true;

        public Builder(Context context) {
            moreColor = context.getColor(android.R.color.holo_blue_dark);
            lessColor = moreColor;
        }

        /**
         * length is the number of characters (type 2) or lines (type 1) kept before the link.
         */
        public Builder setTrimValues(int length, int type) {
            this.trimLength = length;
            this.trimType = type;
            return this;
        }

        public Builder setMoreColor(int color) {
            this.moreColor = color;
            return this;
        }

        public Builder setLessColor(int color) {
            this.lessColor = color;
            return this;
        }

        public Builder setAnimateChanges(boolean animate) {
            this.animateChanges = animate;
            return this;
        }

        public ExpandableTextView build() {
            return new ExpandableTextView(this);
        }
    }
}
