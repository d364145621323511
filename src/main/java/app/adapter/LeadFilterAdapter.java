/*
 * Shows each SelectableItem name as a tappable filter row in a RecyclerView and passes a tap, with
 * that item, to the shared LeadSelectAdapter.SelectionListener. Only the name shows, because the
 * holder hides the value text when it is built.
 */
package app.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;

import app.model.SelectableItem;

import java.util.ArrayList;

public class LeadFilterAdapter extends RecyclerView.Adapter<LeadFilterAdapter.LeadFilterHolder> {

    private ArrayList<SelectableItem> items;
    private LeadSelectAdapter.SelectionListener listener;

    public LeadFilterAdapter(ArrayList<SelectableItem> items, LeadSelectAdapter.SelectionListener listener){
        this.items = items;
        this.listener = listener;
    }

    @Override
    public LeadFilterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LeadFilterHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_item_lead_filter, parent, false));
    }

    @Override
    public void onBindViewHolder(LeadFilterHolder holder, int position) {
        if(position <= items.size()) {
            SelectableItem item = items.get(position);
            holder.layout.setVisibility(View.VISIBLE);
            holder.keyView.setText(item.getName());
            // Long names are cut at the end with an ellipsis rather than wrapping.
            holder.keyView.setEllipsize(TextUtils.TruncateAt.END);
            // The click listener is replaced on every bind, so a recycled row reports the item it
            // currently shows.
            holder.layout.setOnClickListener(view -> onFilterClicked(item, view));
        } else {
            holder.layout.setVisibility(View.GONE);
        }
    }

    /**
     * The listener is called without a null check, so a non-null one must be passed to the
     * constructor.
     */
    private void onFilterClicked(SelectableItem item, View view) {
        listener.onLeadSelected(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class LeadFilterHolder extends RecyclerView.ViewHolder {
        private LinearLayout layout;
        private TextView keyView;
        private TextView valueView;

        public LeadFilterHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.layout_filter);
            keyView = itemView.findViewById(R.id.tv_filter_key);
            valueView = itemView.findViewById(R.id.tv_filter_value);
            // Hidden once here and never shown by this adapter.
            valueView.setVisibility(View.GONE);
        }
    }
}
