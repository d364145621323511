/*
 * Binds LeadModel entries into RecyclerView rows that show the caller, the date and time of the
 * last call, its type with a coloured icon, its duration and an optional note. Every bind goes
 * through bindItem, which fills the call fields only when lastCallTime is present and clears them
 * otherwise, then shows or hides the note block on its own. Presence is judged by isBlank, which
 * also treats the literal text "null" as missing.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;

import app.call.util.DateUtils;
import app.model.LeadModel;

import java.util.ArrayList;

public class LastCallAdapter extends RecyclerView.Adapter<LastCallAdapter.LastCallHolder> {
    Context context;
    ArrayList<LeadModel> items;

    public LastCallAdapter(Context context, ArrayList<LeadModel> callItems) {
        this.context = context;
        this.items = callItems;
    }

    private void bindItem(LastCallHolder callHolder, int i) {

        LeadModel myCallItem = items.get(i);
        // With no last call time, the call fields are cleared so a recycled holder shows nothing
        // of its previous lead; the note section is always reset.
        if (!isBlank(myCallItem.lastCallTime)) {


            callHolder.nameView.setText(myCallItem.callerName);
            callHolder.numberView.setText(myCallItem.callerNumber);

            // lastCallTime must follow timeSplit; DateUtils.getDayLabel turns it into a
            // day-month-year date and a 12-hour clock time with an AM/PM marker.
            String timeSplit = "yyyy-MM-dd HH:mm:ss";
            String dateformat = "dd MMMM yyyy";
            String timeformat = "hh:mm aa";

            String date = DateUtils.getDayLabel(myCallItem.lastCallTime, timeSplit, dateformat);
            String time = DateUtils.getDayLabel(myCallItem.lastCallTime, timeSplit, timeformat);
            // The formatted date goes through getDayLabel again with the same pattern as both
            // input and output, and that result, not the plain date, is what the row shows.
            date = DateUtils.getDayLabel(date, dateformat, dateformat);

            callHolder.dateView.setText(date);
            callHolder.timeView.setText(time);


            callHolder.typeView.setText(myCallItem.callType);
            // A blank duration shows an explicit zero, so a recycled holder does not keep the
            // previous lead's duration.
            if (!isBlank(myCallItem.duration)) {
                callHolder.durationView.setText(myCallItem.duration);
            }else{
                callHolder.durationView.setText("0h 0m 0s");
            }



            // Only these four type strings change the icon; any other value keeps whatever icon
            // the recycled holder last had. A null callType is matched as an empty string.
            switch (myCallItem.callType == null ? "" : myCallItem.callType) {
                case "Incoming":
                    callHolder.typeIconView.setColorFilter(ContextCompat.getColor(context, R.color.green));
                    callHolder.typeIconView.setImageResource(R.drawable.ic_received);
                    break;
                case "Outgoing":
                    callHolder.typeIconView.setColorFilter(ContextCompat.getColor(context, R.color.holo_orange_dark));
                    callHolder.typeIconView.setImageResource(R.drawable.ic_outgoing);
                    break;
                case "Missed":
                    callHolder.typeIconView.setColorFilter(ContextCompat.getColor(context, R.color.holo_red_light));
                    callHolder.typeIconView.setImageResource(R.drawable.ic_missed);
                    break;
                case "Rejected":
                    callHolder.typeIconView.setColorFilter(ContextCompat.getColor(context, R.color.rejected_call));
                    callHolder.typeIconView.setImageResource(R.drawable.ic_rejeceted);
                    break;

            }
        } else {
            callHolder.nameView.setText("");
            callHolder.numberView.setText("");
            callHolder.dateView.setText("");
            callHolder.timeView.setText("");
            callHolder.typeView.setText("");
            callHolder.durationView.setText("");
            // Clears the icon; the colour filter set for an earlier lead stays on the view but has
            // no image to tint.
            callHolder.typeIconView.setImageDrawable(null);
        }

        // Hiding uses GONE so the note block takes no space. The old note text stays in the hidden
        // view and is replaced the next time a note is shown.
        if (!isBlank(myCallItem.note)) {
            callHolder.editLayout.setVisibility(View.VISIBLE);
            callHolder.notesView.setText(myCallItem.note);
        } else {
            callHolder.editLayout.setVisibility(View.GONE);
        }
    }

    private boolean isBlank(String value) {
        // Examples: null, "null", "" and "   " are blank, while " 0 " is not; trim strips every
        // character up to the space character.
        return value == null || value.equals("null") || value.trim().length() <= 0;
    }

    @Override
    public void onBindViewHolder(LastCallHolder callHolder, int i) {
        bindItem(callHolder, i);
    }

    @Override
    public LastCallHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated against the parent with attachToRoot false, so the row gets the RecyclerView's
        // layout parameters and RecyclerView attaches it itself.
        return new LastCallHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rowitem_my_notes, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class LastCallHolder extends RecyclerView.ViewHolder {
        TextView nameView, numberView, dateView, timeView, typeView, durationView, notesView;
        ImageView typeIconView;
        LinearLayout editLayout;

        /**
         * Looks up each row view once when the holder is built, so binds only set content.
         */
        public LastCallHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.tvLastCallName);
            numberView = view.findViewById(R.id.tvLastCallNumber);
            dateView = view.findViewById(R.id.tvLastCallDate);
            timeView = view.findViewById(R.id.tvLastCallTime);
            typeIconView = view.findViewById(R.id.imgLastCallType);
            typeView = view.findViewById(R.id.tvLastCallType);
            durationView = view.findViewById(R.id.tvLastCallDuration);
            notesView = view.findViewById(R.id.tvLastCallNotes);
            editLayout = view.findViewById(R.id.llEditNote);
        }
    }
}
