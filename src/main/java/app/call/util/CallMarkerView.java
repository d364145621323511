/*
 * Builds the popup text for a highlighted chart point. Candle entries show their high value as a
 * whole number. Any other entry shows the formatter's label for its x value, then its y value as a
 * whole count and a call type. The call type is chosen from the highlight's data set index and
 * kept in a field between refreshes. The offset draws the marker centred above the touched point.
 */
package app.call.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallevo.callyzerbiz.R;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

/**
 * Lint's ViewConstructor check is suppressed because the only constructor takes a layout and a
 * formatter, not one of the standard view constructor signatures.
 */
@SuppressLint("ViewConstructor")
public class CallMarkerView extends MarkerView {

    private final TextView contentText;
    private final ValueFormatter formatter;
    String callType;

    public CallMarkerView(Context context, int layoutResource, ValueFormatter formatter) {
        super(context, layoutResource);
        RelativeLayout content = findViewById(R.id.layout);
        contentText = findViewById(R.id.tvContent);
        this.formatter = formatter;
    }


    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Candle entries show only their high value, formatted with zero decimal places and with
        // thousands separators turned on.
        if (e instanceof CandleEntry) {
            CandleEntry ce = (CandleEntry) e;
            contentText.setText(String.format("%s", Utils.formatNumber(ce.getHigh(), 0, true)));
        } else {
            // The highlight's data set index is mapped to a call type: 0 Incoming, 1 Outgoing, 2
            // Missed, 3 Rejected. Any other index keeps the previous callType, which is null on
            // the first use.
            switch (highlight.getDataSetIndex()) {
                case 0:
                    callType = "Incoming";
                    break;
                case 1:
                    callType = "Outgoing";
                    break;
                case 2:
                    callType = "Missed";
                    break;
                case 3:
                    callType = "Rejected";
                    break;
                default:
                    break;
            }
            // Example: if the formatter returns Mon for the x value, a y of 7.9 is cut by the int
            // cast to 7, and with data set index 2 the text reads Mon, a line break, then 7 Missed
            // Calls.
            contentText.setText(formatter.getFormattedValue(e.getX()) + "\n" + ((int) e.getY()) + " " + callType + " Calls");
        }
        // The base MarkerView re-measures and lays out this view after the text changes, so it
        // must run after setText.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Shifts the marker left by half its width and up by its full height. Example: a 200 by 80
        // marker gets offset (-100, -80), so it sits centred above the point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
