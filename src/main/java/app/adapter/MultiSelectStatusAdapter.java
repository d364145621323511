/*
 * Shows lead statuses as a checkbox list whose selection is kept in two places: the per-position
 * checked array owned by this adapter, and the shared static
 * MyLeadAdvanceSearchActivity.statusList of trimmed status names. The constructor creates that
 * list when it is null and pre-checks each item whose name the list already contains. Each
 * checkbox change adds or removes the trimmed name and updates the array. Binding restores a row
 * from the array, not from the shared list.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MyLeadAdvanceSearchActivity;

import app.model.LeadStatus;

import java.util.ArrayList;

public class MultiSelectStatusAdapter extends RecyclerView.Adapter<MultiSelectStatusAdapter.StatusViewHolder> {

    private ArrayList<LeadStatus> items;

    /**
     * One flag per item, indexed by adapter position. It is sized from the list at construction,
     * so it stays aligned with the items only while the list keeps that size.
     */
    private boolean[] checked;

    public MultiSelectStatusAdapter(Context context, ArrayList<LeadStatus> items) {
        this.items = items;
        checked = new boolean[items.size()];
        for (int i = 0; i < checked.length; i++)
            checked[i] = false;

        // Created on demand so the constructor can read it even when no selection has been made
        // before.
        if (MyLeadAdvanceSearchActivity.statusList == null)
            MyLeadAdvanceSearchActivity.statusList = new ArrayList<>();

        if (MyLeadAdvanceSearchActivity.statusList.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                // Pre-checks an item whose name already appears in the shared list, which carries
                // an earlier selection into a newly built adapter.
                if (MyLeadAdvanceSearchActivity.statusList.contains(items.get(i).getName()))
                    checked[i] = true;
            }
        }
    }

    @Override
    public void onBindViewHolder(StatusViewHolder holder, final int position) {
        final LeadStatus status = items.get(position);
        holder.checkBox.setText(status.getName().trim());
        // detach the listener of a recycled row so restoring the state does not update another item
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checked[position]);

        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Updates the shared list and the array together, so both hold the new state
                // before any rebind reads the array.
                if (isChecked) {
                    MyLeadAdvanceSearchActivity.statusList.add(status.getName().trim());
                    checked[position] = true;
                } else {
                    MyLeadAdvanceSearchActivity.statusList.remove(status.getName().trim());
                    checked[position] = false;
                }
            }
        });
    }

    @Override
    public StatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_multiselect_status, parent, false);
        return new StatusViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class StatusViewHolder extends RecyclerView.ViewHolder {

        CheckBox checkBox;

        public StatusViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_status);
            LinearLayout layoutContent = (LinearLayout) itemView.findViewById(R.id.layout_content);
        }
    }
}
