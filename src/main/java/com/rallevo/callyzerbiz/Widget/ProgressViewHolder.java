package com.rallevo.callyzerbiz.Widget;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.rallevo.callyzerbiz.R;

/**
 * A button card (layout_progress_button) that shows either its message or a progress spinner
 * while work runs.
 */
public class ProgressViewHolder {

    public final CardView cardView;
    private final ProgressBar progressBar;
    private final TextView messageView;

    public ProgressViewHolder(View view) {
        cardView = (CardView) view;
        progressBar = view.findViewById(R.id.pb_progress_button);
        messageView = view.findViewById(R.id.tv_progress_button);
    }

    /** Shows the spinner in place of the message; the card takes no taps meanwhile. */
    public void show() {
        progressBar.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.INVISIBLE);
        cardView.setEnabled(false);
    }

    /** Shows the message again. */
    public void hide() {
        progressBar.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        cardView.setEnabled(true);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}
