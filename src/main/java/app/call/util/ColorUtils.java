/*
 * Turns call-type colour resources and plain int arrays into ArrayList<Integer> values, boxing
 * each int in array order.
 */
package app.call.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.rallevo.callyzerbiz.R;

import java.util.ArrayList;

public class ColorUtils {

    public static ArrayList<Integer> toIntegerList(Context context, int[] callType) {
        ArrayList<Integer> callTypeIcons = new ArrayList<>();
        for (int icon : callType) {
            callTypeIcons.add(icon);
        }
        return callTypeIcons;
    }

    /**
     * The list keeps the array's order: incoming green at index 0, outgoing at 1, missed at 2 and
     * rejected at 3, each colour resolved through the given context.
     */
    public static ArrayList<Integer> getCallColors(Context context) {
        int[] callType = {
                ContextCompat.getColor(context, R.color.incoming_call_green),
                ContextCompat.getColor(context, R.color.outgoing_call_orange),
                ContextCompat.getColor(context, R.color.missed_call_red),
                ContextCompat.getColor(context, R.color.rejected_call)
        };

        ArrayList<Integer> callTypeIcons = new ArrayList<>();
        for (int icon : callType) {
            callTypeIcons.add(icon);
        }
        return callTypeIcons;
    }
}
