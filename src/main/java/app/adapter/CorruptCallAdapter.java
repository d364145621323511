/*
 * Lists call log records that lack required details and lets the user edit or remove them. Each
 * row shows SIM number, caller, call type, time and duration. Any missing field is painted as a
 * red "NA", and the names of the missing fields are gathered into one warning line. The hosting
 * context must be a FillCallLogDetail: an edit click passes the row index to its
 * openCallLogEditor, and deleteAt removes the record from the database and the list before calling
 * its onCorruptLogDeleted.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.FillCallLogDetail;

import app.calllog.db.CallLogDbHelper;
import app.call.util.CallFormatUtils;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.model.CallLogDetailsItem;

import java.util.List;

public class CorruptCallAdapter extends RecyclerView.Adapter<CorruptCallAdapter.CorruptCallViewHolder> {

    Context context;
    /**
     * Row order follows this list, and the positions passed to deleteAt and to the editor index
     * into it.
     */
    List<CallLogDetailsItem> callLogs;

    public CorruptCallAdapter(Context context, List<CallLogDetailsItem> callLogs) {
        this.context = context;
        this.callLogs = callLogs;
    }

    @Override
    public CorruptCallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.row_corrupt_calllist, parent, false);
        return new CorruptCallViewHolder(view);
    }

    public void deleteAt(int position) {
        // The record id is read before the list entry is removed. Reversing these two steps would
        // delete the next record, or fail on the last row.
        CallLogDbHelper.getInstance(context).deleteCorruptLog(callLogs.get(position).getRecordId()); // delete this item from db
        callLogs.remove(position); // delete item from this instance of list
        // A full refresh rebinds every visible row, so the indices captured for edit clicks match
        // the shortened list.
        notifyDataSetChanged();
        ((FillCallLogDetail) context).onCorruptLogDeleted();
    }

    @Override
    public void onBindViewHolder(CorruptCallAdapter.CorruptCallViewHolder holder, int position) {
        // The index is captured at bind time and handed to the host's editor when the edit button
        // is tapped.
        final int i = position;
        CallLogDetailsItem callLog = callLogs.get(position);
        bindRow(holder, callLog, position);

        holder.editButton.setOnClickListener(view -> openDetail(i, view));
    }

    private void openDetail(int i, View view) {
        ((FillCallLogDetail) context).openCallLogEditor(i);
    }

    private void bindRow(CorruptCallViewHolder holder, final CallLogDetailsItem callLog, int position) {
        // Each missing field appends its label followed by " / ". The tail of this builder is
        // trimmed below to form the warning text.
        StringBuilder error = new StringBuilder();

        if (!CallUtils.isBlankText(callLog.getSimPhoneNumber())) {
            holder.simNumberView.setText(callLog.getSimPhoneNumber());
            // Every branch sets both text and colour, so a recycled row that once showed a red
            // "NA" is reset when the value is present.
            holder.simNumberView.setTextColor(context.getColor(android.R.color.secondary_text_light));
        } else {
            holder.simNumberView.setText("NA");
            holder.simNumberView.setTextColor(Color.RED);
            error.append("SIM Number / ");
        }

        // A name of "unknown" in any letter case counts as no name, so the row falls back to the
        // full phone number.
        if (!CallUtils.isBlankText(callLog.getName()) && !callLog.getName().toLowerCase().equals("unknown")) {
            holder.numberView.setText(callLog.getName());
        } else {
            holder.numberView.setText(CallUtils.getFullPhoneNumber(callLog));
        }

        // A null call type is turned into an empty string because a switch on a null String
        // throws. The empty string then falls to the default branch and is reported as missing.
        switch (callLog.getCallType() == null ? "" : callLog.getCallType()) {
            case "Outgoing":
                holder.callTypeView.setText(callLog.getCallType());
                holder.callTypeView.setTextColor(ContextCompat.getColor(context, R.color.holo_orange_dark));
                holder.callTypeIcon.setColorFilter(ContextCompat.getColor(context, R.color.holo_orange_dark));
                holder.callTypeIcon.setImageResource(R.drawable.ic_outgoing);
                break;
            case "Incoming":
                holder.callTypeView.setText(callLog.getCallType());
                holder.callTypeView.setTextColor(ContextCompat.getColor(context, R.color.green));
                holder.callTypeIcon.setColorFilter(ContextCompat.getColor(context, R.color.green));
                holder.callTypeIcon.setImageResource(R.drawable.ic_received);
                break;
            case "Missed":
                holder.callTypeView.setText(callLog.getCallType());
                holder.callTypeView.setTextColor(ContextCompat.getColor(context, R.color.holo_red_light));
                holder.callTypeIcon.setColorFilter(ContextCompat.getColor(context, R.color.holo_red_light));
                holder.callTypeIcon.setImageResource(R.drawable.ic_missed);
                break;
            case "Rejected":
                holder.callTypeView.setText(callLog.getCallType());
                holder.callTypeView.setTextColor(ContextCompat.getColor(context, R.color.rejected_call));
                holder.callTypeIcon.setColorFilter(ContextCompat.getColor(context, R.color.rejected_call));
                holder.callTypeIcon.setImageResource(R.drawable.ic_rejeceted);
                break;
            default:
                // Resource id 0 leaves the icon without an image.
                holder.callTypeIcon.setImageResource(0);
                holder.callTypeView.setText("NA");
                holder.callTypeView.setTextColor(Color.RED);
                error.append("Call Type / ");
                break;
        }

        // Only emptiness is checked here; parsing is left to DateUtils.reformatDate.
        if (!TextUtils.isEmpty(callLog.getDateTime())) {
            String timeinterval = DateUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy hh:mm a", callLog.getDateTime());
            holder.timeView.setText(timeinterval);
            holder.timeView.setTextColor(context.getColor(android.R.color.secondary_text_light));
        } else {
            holder.timeView.setText("NA");
            holder.timeView.setTextColor(Color.RED);
            error.append("Date Time / ");
        }

        if (!TextUtils.isEmpty(callLog.getDuration())) {
            // The duration string is parsed as a long before formatting, so it must hold only a
            // decimal integer; any other text makes Long.parseLong throw.
            holder.durationView.setText(CallFormatUtils.formatDuration(Long.parseLong(callLog.getDuration())));
            holder.durationView.setTextColor(context.getColor(android.R.color.secondary_text_light));
        } else {
            holder.durationView.setText("NA");
            holder.durationView.setTextColor(Color.RED);
            error.append("Duration / ");
        }

        // Example: with SIM number and duration missing, the builder holds "SIM Number / Duration
        // / ". Deleting the last slash and trimming gives "SIM Number / Duration", which is shown
        // as "SIM Number / Duration is missing".
        if (!error.toString().equals("")) {

            error.deleteCharAt(error.lastIndexOf("/"));
            String err = error.toString().trim();

            holder.missingInfoView.setText(err.concat(" is missing"));
            holder.dividerView.setVisibility(View.VISIBLE);
            holder.warningLayout.setVisibility(View.VISIBLE);
        } else {
            // Both the divider and the warning are hidden explicitly so a recycled row does not
            // keep a previous record's warning.
            holder.dividerView.setVisibility(View.GONE);
            holder.warningLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return callLogs.size();
    }

    /**
     * Caches the row's views once per inflated row so binding does not search the layout again.
     */
    public class CorruptCallViewHolder extends RecyclerView.ViewHolder {
        TextView callTypeView;
        ImageView callTypeIcon;
        TextView numberView;
        View dividerView;
        TextView timeView;
        TextView durationView;
        TextView simNumberView;
        TextView missingInfoView;
        LinearLayout warningLayout;
        TextView editButton;

        CorruptCallViewHolder(View view) {
            super(view);

            LinearLayout layout_recent_call = (LinearLayout) view.findViewById(R.id.layout_recent_call);

            durationView = (TextView) view.findViewById(R.id.tvDuration);
            numberView = (TextView) view.findViewById(R.id.tvNumber);
            timeView = (TextView) view.findViewById(R.id.tvTime);
            CardView cardView = (CardView) view.findViewById(R.id.card_view);
            callTypeIcon = (ImageView) view.findViewById(R.id.imgCallType);
            callTypeView = (TextView) view.findViewById(R.id.tv_calltype);
            simNumberView = (TextView) view.findViewById(R.id.tv_sim_number);
            editButton = (TextView) view.findViewById(R.id.btn_edit);
            missingInfoView = (TextView) view.findViewById(R.id.tv_missing_info);
            warningLayout = (LinearLayout) view.findViewById(R.id.layout_warrning);
            dividerView = (View) view.findViewById(R.id.view_divider);
        }
    }

}
