/*
 * Lists call records in a RecyclerView. Each row is numbered by how many consecutive rows above it
 * share its phone number, and shows a relative date, a formatted date and the time. When
 * showTypeIcons is set, the row shows an icon and tint chosen by the call type. Otherwise the icon
 * is hidden but keeps its space. The records list is read by reference on every bind.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;

import app.call.util.DateUtils;
import app.model.CallLogDetailsItem;

import java.util.List;

public class NeverAttendAdapter extends RecyclerView.Adapter<NeverAttendAdapter.NeverAttendViewHolder> {

    private List<CallLogDetailsItem> records;
    private Context context;
    /**
     * False hides the icon with INVISIBLE rather than GONE, so the row layout keeps the same width
     * either way.
     */
    private boolean showTypeIcons;

    public NeverAttendAdapter(List<CallLogDetailsItem> items, Context context, boolean showTypeIcons) {
        this.records = items;
        this.context = context;
        this.showTypeIcons = showTypeIcons;
    }

    @Override
    public NeverAttendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NeverAttendViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_call_list_never_attend, parent, false));
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public void onBindViewHolder(NeverAttendViewHolder holder, int position) {
        CallLogDetailsItem record = records.get(position);

        // Counts back over the consecutive rows before this one with the same number, so the label
        // does not depend on bind order. For numbers A, A, B the labels are 1), 2), 1).
        int repeatCount = 1;
        // The walk back costs one step per matching row above, so a long run of one number does
        // more work on each bind.
        for (int i = position - 1; i >= 0; i--) {
            String previous = records.get(i).getPhoneNumber();
            // A null number above ends the run. A null current number also gives 1, because equals
            // on a non-null previous number returns false.
            if (previous == null || !previous.equals(record.getPhoneNumber()))
                break;
            repeatCount++;
        }

        holder.serialText.setText(repeatCount + ")");

        // Both date views parse the stored yyyy-MM-dd date. The second reformats it as day, short
        // month name and year.
        holder.dateText.setText(DateUtils.describeRelativeTime(record.getDate(), "yyyy-MM-dd"));
        holder.formattedDate.setText(DateUtils.reformatDate("yyyy-MM-dd", "dd MMM, yyyy", record.getDate()));
        holder.timeText.setText(record.getTime());

        if (showTypeIcons) {
            holder.typeIcon.setVisibility(View.VISIBLE);
            // A null call type throws in the switch.
            switch (record.getCallType()) {
                case "Incoming":
                    holder.typeIcon.setColorFilter(ContextCompat.getColor(context, R.color.green));
                    holder.typeIcon.setImageResource(R.drawable.ic_received);
                    break;
                case "Outgoing":
                    holder.typeIcon.setColorFilter(ContextCompat.getColor(context, R.color.holo_orange_dark));
                    holder.typeIcon.setImageResource(R.drawable.ic_outgoing);
                    break;
                case "Missed":
                    holder.typeIcon.setColorFilter(ContextCompat.getColor(context, R.color.holo_red_light));
                    holder.typeIcon.setImageResource(R.drawable.ic_missed);
                    break;
                case "Rejected":
                    holder.typeIcon.setColorFilter(ContextCompat.getColor(context, R.color.rejected_call));
                    holder.typeIcon.setImageResource(R.drawable.ic_rejeceted);
                    break;
                // An unknown type clears the image, but the tint set by an earlier bind stays on
                // the reused view.
                default:
                    holder.typeIcon.setImageResource(0);
                    break;
            }
        } else holder.typeIcon.setVisibility(View.INVISIBLE);

    }

    public class NeverAttendViewHolder extends RecyclerView.ViewHolder {

        TextView serialText, dateText, formattedDate, timeText;
        ImageView typeIcon;

        public NeverAttendViewHolder(View itemView) {
            super(itemView);
            serialText = (TextView) itemView.findViewById(R.id.list_no);
            dateText = (TextView) itemView.findViewById(R.id.call_on);
            formattedDate = (TextView) itemView.findViewById(R.id.call_date);
            timeText = (TextView) itemView.findViewById(R.id.call_time);
            typeIcon = (ImageView) itemView.findViewById(R.id.imgCallType);
        }
    }
}
