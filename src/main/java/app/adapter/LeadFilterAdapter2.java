/*
 * Shows FilterItem key and value pairs in a RecyclerView and reports taps to a LeadFilterListener
 * by position. onCreateViewHolder inflates each row, and the holder looks up its three views once.
 * onBindViewHolder fills those views and hides the key for the "not_contacted_lead" entry. It also
 * attaches a click handler that passes the bound position to the listener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;

import app.model.FilterItem;

import java.util.ArrayList;

public class LeadFilterAdapter2 extends RecyclerView.Adapter<LeadFilterAdapter2.LeadFilterViewHolder> {
    ArrayList<FilterItem> items;
    private LeadFilterListener listener;

    public LeadFilterAdapter2(Context context, ArrayList<FilterItem> list,LeadFilterListener onItemClickedListener) {
        this.items = list;
        this.listener = onItemClickedListener;
    }

    @Override
    public LeadFilterViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_item_lead_filter, viewGroup, false);

        return new LeadFilterViewHolder(v);
    }

    @Override
    public void onBindViewHolder(LeadFilterViewHolder leadFilterViewHolder, final int position) {
        FilterItem filterItem = items.get(position);
        leadFilterViewHolder.keyView.setText(filterItem.getKey());
        leadFilterViewHolder.valueView.setText(filterItem.getValue());
        // The key is held to a single line. For the not_contacted_lead entry it is hidden
        // entirely, so only the value shows.
        leadFilterViewHolder.keyView.setMaxLines(1);
        if (filterItem.getKey().equals("not_contacted_lead")) {
            leadFilterViewHolder.keyView.setVisibility(View.GONE);
        } else {
            leadFilterViewHolder.keyView.setVisibility(View.VISIBLE);
        }
        leadFilterViewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is the one captured at bind time, an index into items as they were
                // then. The listener given to the constructor must be non-null, or the tap throws.
                listener.onFilterSelected(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the key, value and tappable layout views once, when the row is created.
     */
    public class LeadFilterViewHolder extends RecyclerView.ViewHolder {
        TextView keyView;
        TextView valueView;
        LinearLayout layout;
        public LeadFilterViewHolder(View itemView) {
            super(itemView);
            keyView = (TextView) itemView.findViewById(R.id.tv_filter_key);
            valueView = (TextView) itemView.findViewById(R.id.tv_filter_value);
            layout = (LinearLayout) itemView.findViewById(R.id.layout_filter);
        }
    }


    /**
     * Callback for the host, which receives the tapped row's index in the list given to the
     * constructor.
     */
    public interface LeadFilterListener {
        void onFilterSelected(int position);
    }
}
