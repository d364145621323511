/*
 * Shows a lead's call history as a list of cards with caller, date, time, duration, call type
 * icon, status, dialled number and note. Whether a row offers adding or editing a note depends on
 * whether its caller number is in MyLeadDetailActivity.mobileNumbers. The same check guards both
 * click handlers, which open NotesActivity with the row's LeadModel and record the row index in
 * the static selectedPosition. One ExpandableTextView trimmer, configured in the constructor,
 * shortens every row's note text.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Widget.ExpandableTextView;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.activity.MyLeadDetailActivity;
import com.rallevo.callyzerbiz.activity.NotesActivity;

import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.model.LeadModel;

import java.util.ArrayList;

public class LeadCallHistoryAdapter extends RecyclerView.Adapter<LeadCallHistoryAdapter.LeadCallViewHolder> {

    /**
     * Static, so it is shared by every instance. It holds the index of the row whose notes were
     * last opened, and returns to -1 when opening fails.
     */
    public static int selectedPosition = -1;
    Context context;
    private ArrayList<LeadModel> leadCalls;
    private ExpandableTextView highlighter;

    public LeadCallHistoryAdapter(Context context, Fragment fragment, ArrayList<LeadModel> leadCalls) {
        this.context = context;
        this.leadCalls = leadCalls;
        ExpandableTextView.Builder builder = new ExpandableTextView.Builder(context);
        builder.setTrimValues(300, 2);
        builder.setMoreColor(ContextCompat.getColor(context, R.color.link_color));
        builder.setLessColor(ContextCompat.getColor(context, R.color.colorPrimary));
        builder.setAnimateChanges(false);
        // Built once and reused for every row's note, so all notes share the same trim and colour
        // settings.
        highlighter = builder.build();
    }

    @Override
    public LeadCallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_lead_call_history, parent, false);
        return new LeadCallViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LeadCallViewHolder holder, int position) {
        // The click handlers use the position captured at bind time together with the bound
        // LeadModel.
        final int k = position;
        final LeadModel leadModel = leadCalls.get(position);
        bindLead(holder, leadModel, position);

        holder.addNoteLayout.setOnClickListener(vx -> onAddNoteClicked(leadModel, k, vx));
        holder.editNoteLayout.setOnClickListener(vx -> onEditNoteClicked(leadModel, k, vx));
    }

    private void onEditNoteClicked(LeadModel leadModel, int k, View vx) {
        // Only callers listed in MyLeadDetailActivity.mobileNumbers may open notes; taps on other
        // rows do nothing.
        if (MyLeadDetailActivity.mobileNumbers.contains(leadModel.callerNumber)) {
            openNotes(k);
        }
    }

    private void bindLead(LeadCallViewHolder holder, LeadModel leadModel, int position) {
        // Uses the first character of callerName; an empty name shows nothing.
        holder.callTypeView.setText(leadModel.callerName.isEmpty() ? "" : "" + leadModel.callerName.charAt(0));
        // The add-note entry appears only when there is no note yet, a last call time exists and
        // the caller number is in MyLeadDetailActivity.mobileNumbers. Every other case hides it.
        if (CallUtils.isBlankText(leadModel.note) && !CallUtils.isBlankText(leadModel.lastCallTime)) {
            if (MyLeadDetailActivity.mobileNumbers.contains(leadModel.callerNumber)) {
                holder.addNoteLayout.setVisibility(View.VISIBLE);
            } else {
                holder.addNoteLayout.setVisibility(View.GONE);
            }
        } else {
            holder.addNoteLayout.setVisibility(View.GONE);
        }

        // A present note is always shown, but the edit icon appears only for listed caller
        // numbers, matching the check in onEditNoteClicked.
        if (!CallUtils.isBlankText(leadModel.note)) {
            holder.editNoteLayout.setVisibility(View.VISIBLE);
            highlighter.trimText(holder.notesView, leadModel.note);
            if (MyLeadDetailActivity.mobileNumbers.contains(leadModel.callerNumber)) {
                holder.notesEditIcon.setVisibility(View.VISIBLE);
            } else {
                holder.notesEditIcon.setVisibility(View.GONE);
            }
        } else {
            holder.editNoteLayout.setVisibility(View.GONE);
        }

        if (!CallUtils.isBlankText(leadModel.noteModifiedDate)) {
            try {
                // A note date that DateUtils cannot convert leaves the label blank instead of
                // failing the bind.
                String convertedDate = DateUtils.formatUtcDateTime(leadModel.noteModifiedDate.trim());
                holder.noteDateView.setText(convertedDate.trim());
            } catch (Exception e) {
                holder.noteDateView.setText("");
                e.printStackTrace();
            }
        } else {
            holder.noteDateView.setText("");
        }

        holder.nameView.setText(leadModel.callerName);
        holder.numberView.setText(leadModel.callerNumber);
        // The date goes through two format steps. lastCallTime is turned from "yyyy-MM-dd
        // HH:mm:ss" into a "dd MMMM yyyy" label, and that label is passed back to getDayLabel to
        // produce "dd MMM, yyyy".
        String datebase = DateUtils.getDayLabel(leadModel.lastCallTime,
                "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy");
        String timebase = DateUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "hh:mm aa", leadModel.lastCallTime);
        holder.dateView.setText(DateUtils.getDayLabel(datebase, "dd MMMM yyyy", "dd MMM, yyyy"));
        holder.timeView.setText(timebase);

        if (!CallUtils.isBlankText(leadModel.duration)) {
            holder.durationView.setText(leadModel.duration);
        } else {
            // A blank duration is shown as zero hours, minutes and seconds rather than left empty.
            holder.durationView.setText("0h 0m 0s");
        }


        // callType must not be null, since a switch on a null String throws. Values other than
        // these four leave the icon as it was.
        switch (leadModel.callType) {
            case "Outgoing":
                holder.durationIcon.setColorFilter(ContextCompat.getColor(context, R.color.holo_orange_dark));
                holder.durationIcon.setImageResource(R.drawable.ic_outgoing);
                break;
            case "Incoming":
                holder.durationIcon.setColorFilter(ContextCompat.getColor(context, R.color.green));
                holder.durationIcon.setImageResource(R.drawable.ic_received);
                break;
            case "Missed":
                holder.durationIcon.setColorFilter(ContextCompat.getColor(context, R.color.holo_red_light));
                holder.durationIcon.setImageResource(R.drawable.ic_missed);
                break;
            case "Rejected":
                holder.durationIcon.setColorFilter(ContextCompat.getColor(context, R.color.rejected_call));
                holder.durationIcon.setImageResource(R.drawable.ic_rejeceted);
                break;
        }

        // The status row is hidden when there is no status so a recycled card does not show an
        // older one.
        if (!CallUtils.isBlankText(leadModel.callStatus)) {
            holder.statusLayout.setVisibility(View.VISIBLE);
            holder.statusView.setText((leadModel.callStatus));
        } else {
            holder.statusLayout.setVisibility(View.GONE);
        }
        String toNumber = leadModel.toNumber;

        // prefix the dialled number with the country code of whichever lead number it matches
        if (!CallUtils.isBlankText(leadModel.alterNumber)) {
            // PhoneNumberUtils.compare matches numbers loosely rather than by exact string, and
            // the main number is tried before the alternate one.
            if (PhoneNumberUtils.compare(leadModel.number, toNumber)) {
                // The prefix is added only when the code is present and the number has no "+"
                // anywhere. For example, countryCode "44" and toNumber "12345" give "+4412345".
                if (!CallUtils.isBlankText(leadModel.countryCode) && !toNumber.contains("+")) {
                    toNumber = "+" + leadModel.countryCode + toNumber;
                }
            } else if (PhoneNumberUtils.compare(leadModel.alterNumber, toNumber)) {
                if (!CallUtils.isBlankText(leadModel.alterCountryCode) && !toNumber.contains("+")) {
                    toNumber = "+" + leadModel.alterCountryCode + toNumber;
                }
            } else {
                // When neither lead number matches, a mismatch message naming all three numbers
                // goes to ErrorLogger, and toNumber is shown unchanged.
                new ErrorLogger(context, "ToNumber is not match with leadNumber or lead alterNumber" +
                        " in callHistoryOfLead,toNumber:=" + toNumber +
                        "\tNumber:=" + leadModel.number + "\talterNumber" + leadModel.alterNumber);
            }
        } else {
            // Without an alternate number no comparison is made: the main country code is applied
            // to whatever number was dialled.
            if (!CallUtils.isBlankText(leadModel.countryCode) && !toNumber.contains("+")) {
                toNumber = "+" + leadModel.countryCode + toNumber;
            }
        }
        holder.leadNumberView.setText(toNumber);


    }

    private void onAddNoteClicked(LeadModel leadModel, int k, View vx) {
        if (MyLeadDetailActivity.mobileNumbers.contains(leadModel.callerNumber)) {
            openNotes(k);
        }
    }

    private void openNotes(int k) {
        // Guards against a missing context or list and an index outside the list before anything
        // is started. If the guard fails, only a toast is shown.
        if (context != null && leadCalls != null && k != -1 && k < leadCalls.size()) {
            try {
                // Recorded before the activity starts and reset to -1 in the catch below, so it
                // holds -1 whenever opening notes throws.
                selectedPosition = k;
                Intent intent = new Intent(context, NotesActivity.class);
                // The row's LeadModel is passed whole under the "data1" key.
                intent.putExtra("data1", leadCalls.get(k));
                intent.putExtra("from", "CallHistory");
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLogger.logException(e);
                selectedPosition = -1;
                Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getItemCount() {
        return leadCalls.size();
    }

    /**
     * Looks up each row view once per inflated card. The fields are package-private, so the
     * adapter binds them directly.
     */
    public class LeadCallViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView dateView;
        TextView numberView;
        TextView timeView;
        TextView durationView;
        TextView callTypeView;
        TextView statusView;
        TextView leadNumberView;
        TextView notesView;
        ImageView notesEditIcon;
        TextView noteDateView;
        LinearLayout addNoteLayout;
        LinearLayout editNoteLayout;
        ImageView durationIcon;
        LinearLayout statusLayout;

        LeadCallViewHolder(View view) {
            super(view);

            notesEditIcon = (ImageView) view.findViewById(R.id.cvLastCallNotesEdit);
            noteDateView = (TextView) view.findViewById(R.id.tvNoteDate);
            notesView = (TextView) view.findViewById(R.id.tvLastCallNotes);
            ImageView addNoteIcon = (ImageView) view.findViewById(R.id.cvLastCallNotesAdd);
            statusLayout = (LinearLayout) view.findViewById(R.id.ll_status);
            editNoteLayout = (LinearLayout) view.findViewById(R.id.llEditNote);
            addNoteLayout = (LinearLayout) view.findViewById(R.id.llAddNote);
            durationView = (TextView) view.findViewById(R.id.tvDuration);
            durationIcon = (ImageView) view.findViewById(R.id.img_duration);
            nameView = (TextView) view.findViewById(R.id.tvName);
            numberView = (TextView) view.findViewById(R.id.tvNumber);
            timeView = (TextView) view.findViewById(R.id.tvTime);
            dateView = (TextView) view.findViewById(R.id.tvDate);
            LinearLayout layout_recent_call = (LinearLayout) view.findViewById(R.id.card_view);
            callTypeView = (TextView) view.findViewById(R.id.tvCallType);
            statusView = (TextView) view.findViewById(R.id.tvStaus);
            leadNumberView = view.findViewById(R.id.tv_lead_number);

        }
    }
}
