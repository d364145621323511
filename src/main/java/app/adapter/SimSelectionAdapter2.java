/*
 * Lists call log entries as cards with a radio button and lets the user pick at most one.
 * onItemClicked updates selectedPosition, reports the change to the optional SimSelectionListener
 * and redraws every card. onBindViewHolder then derives each card's checked state and elevation
 * from selectedPosition alone. getSelectedPosition exposes the current choice, or -1 when there is
 * none.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;

import app.call.util.CallFormatUtils;
import app.call.util.DateUtils;
import app.model.CallLogDetailsItem;

import java.util.ArrayList;

public class SimSelectionAdapter2 extends RecyclerView.Adapter<SimSelectionAdapter2.SimHolder> {
    private ArrayList<CallLogDetailsItem> sims = null;
    private Context context;
    private int selectedPosition = -1;
    private SimSelectionListener selectionListener = null;


    public SimSelectionAdapter2(ArrayList<CallLogDetailsItem> sims, Context context, SimSelectionListener simSelectionListener) {
        this.sims = sims;
        this.context = context;
        this.selectionListener = simSelectionListener;
    }

    @Override
    public SimHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new SimHolder(
                LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_sim_selection, viewGroup, false)
        );
    }

    private void bindCall(SimHolder callHolder, CallLogDetailsItem callItem, int i) {
        // getDateTime must follow yyyy-MM-dd HH:mm:ss; DateUtils.reformatDate splits it into a
        // date and a 12-hour time with an AM/PM marker.
        callHolder.dateView.setText(DateUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", callItem.getDateTime()));
        callHolder.numberView.setText(callItem.getPhoneNumber());
        callHolder.nameView.setText(callItem.getName());
        callHolder.timeView.setText(DateUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "hh:mm aa", callItem.getDateTime()));
        // getDuration must hold a whole number; Long.parseLong throws NumberFormatException for
        // anything else, including an empty or null value.
        callHolder.durationView.setText(CallFormatUtils.formatDuration(Long.parseLong(callItem.getDuration())));

        // A null call type makes this String switch throw NullPointerException. Any unlisted type
        // clears the icon through setImageResource(0), so a recycled card does not keep an old
        // one.
        switch (callItem.getCallType()) {
            case "Outgoing":
                callHolder.typeIconView.setColorFilter(ContextCompat.getColor(context, R.color.outgoing_call_orange));
                callHolder.typeIconView.setImageResource(R.drawable.ic_outgoing);
                break;
            case "Incoming":
                callHolder.typeIconView.setColorFilter(ContextCompat.getColor(context, R.color.incoming_call_green));
                callHolder.typeIconView.setImageResource(R.drawable.ic_received);
                break;
            case "Missed":
                callHolder.typeIconView.setColorFilter(ContextCompat.getColor(context, R.color.missed_call_red));
                callHolder.typeIconView.setImageResource(R.drawable.ic_missed);
                break;
            case "Rejected":
                callHolder.typeIconView.setColorFilter(ContextCompat.getColor(context, R.color.rejected_call));
                callHolder.typeIconView.setImageResource(R.drawable.ic_rejeceted);
                break;


            default:
                callHolder.typeIconView.setImageResource(0);
                break;
        }


    }

    private void onItemClicked(SimHolder simHolder, int i, View view) {
        // Example: if card 3 is checked and tapped again, it is unchecked, selectedPosition
        // becomes -1 and the listener gets (false, 3). Tapping card 1 instead sets
        // selectedPosition to 1 and reports (true, 1).
        if (simHolder.radioButton.isChecked() && selectedPosition == i) {
            simHolder.radioButton.setChecked(false);
            selectedPosition = -1;
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(false, i);
            }
        } else {
            selectedPosition = i;
            simHolder.radioButton.setChecked(true);
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(true, i);
            }
        }
        // The full redraw lets the card chosen before, wherever it is, lose its check and raised
        // elevation.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(SimHolder simHolder, int i) {
        bindCall(simHolder, sims.get(i), i);
        // The click listener captures this bind's holder and position and is replaced on each
        // bind.
        simHolder.cardView.setOnClickListener(view -> onItemClicked(simHolder,i,view));
        // Checked state and elevation come from selectedPosition on every bind, with the larger
        // elevation dimension for the chosen card and the smaller for the rest, so recycled cards
        // never keep another card's look.
        simHolder.radioButton.setChecked(selectedPosition == i);
        simHolder.cardView.setElevation(selectedPosition == i ? context.getResources().getDimension(R.dimen._5dp) : context.getResources().getDimension(R.dimen._2dp));


    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return sims != null ? sims.size() : 0;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public interface SimSelectionListener {
        void onSelectionChanged(boolean checked, int i);
    }

    public static class SimHolder extends RecyclerView.ViewHolder {
        TextView nameView, numberView, durationView, timeView, dateView;
        ImageView typeIconView;
        RadioButton radioButton;
        CardView cardView;

        public SimHolder(View view) {
            super(view);
            typeIconView = view.findViewById(R.id.imgCallType);
            nameView = view.findViewById(R.id.tvName);
            numberView = view.findViewById(R.id.tvNumber);
            durationView = view.findViewById(R.id.tvDuration);
            timeView = view.findViewById(R.id.tvTime);
            dateView = view.findViewById(R.id.tvDate);
            radioButton = view.findViewById(R.id.select_rb);
            cardView = view.findViewById(R.id.cardMain);

        }
    }
}
