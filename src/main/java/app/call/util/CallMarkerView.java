package app.call.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallevo.callyzerbiz.R;

import g.e.a.a.c.h_2;
import g.e.a.a.d.k_2;
import g.e.a.a.e.d_2;
import g.e.a.a.f.c;
import g.e.a.a.k.e_2;
import g.e.a.a.k.i_2;

/**
 * Chart marker that shows either a formatted value, or a date line with a count and call type,
 * above the highlighted point.
 */
@SuppressLint("ViewConstructor")
public class CallMarkerView extends h_2 {

    private final TextView contentText;
    private final d_2 formatter;
    String callType;

    public CallMarkerView(Context context, int layoutResource, d_2 formatter) {
        super(context, layoutResource);
        RelativeLayout content = findViewById(R.id.layout);
        contentText = findViewById(R.id.tvContent);
        this.formatter = formatter;
    }


    @Override
    public void a(k_2 e, c highlight) {
        if (e instanceof g.e.a.a.d.h_2) {
            g.e.a.a.d.h_2 ce = (g.e.a.a.d.h_2) e;
            contentText.setText(String.format("%s", i_2.h(ce.l(), 0, true)));
        } else {
            // The highlight's c() index is mapped to a call type: 0 Incoming, 1 Outgoing, 2
            // Missed, 3 Rejected. Any other index keeps the previous callType, which is null on
            // the first use.
            switch (highlight.c()) {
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
            // The count is cut to an int. For example, 3.0 gives "3 Missed Calls" on the line
            // under the formatted x value.
            contentText.setText(formatter.d(e.i()) + "\n" + ((int) e.c()) + " " + callType + " Calls");
        }
        super.a(e, highlight);
    }

    @Override
    public e_2 getOffset() {
        // Shifting by half the width and the full height centres the marker horizontally and puts
        // it just above the point.
        return new e_2(-(getWidth() / 2), -getHeight());
    }
}
