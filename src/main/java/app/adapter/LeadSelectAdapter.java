/*
 * Shows selectable leads as rows with a checkbox and, optionally, an add button on the first row.
 * A tap on a row or its checkbox flips the item's selected flag and informs the listener. In
 * selection mode the adapter also tracks selectedPosition, so choosing a row clears the one chosen
 * before, giving single selection. Selection lives in the SelectableItem objects themselves, so
 * getItems returns the list with the user's choices, and setListener has to be called before the
 * first tap.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;

import app.model.SelectableItem;

import java.util.ArrayList;

public class LeadSelectAdapter extends RecyclerView.Adapter<LeadSelectAdapter.LeadHolder> {

    private ArrayList<SelectableItem> leads;
    private boolean selectionMode = false;
    private int selectedPosition = -1;
    /**
     * Turned on by setShowAddButton, which does not redraw, and turned off by onAddClicked.
     */
    private boolean showAddButton = false;
    private SelectionListener listener;

    public LeadSelectAdapter(Context context, ArrayList<SelectableItem> items, boolean selectionMode) {
        this.leads = items;
        this.selectionMode = selectionMode;

    }

    @Override
    public LeadHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new LeadHolder(
                LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_for_mylead_employee, viewGroup, false)
        );
    }

    private void bindName(LeadHolder leadHolder, SelectableItem selectableItem, int i) {
        leadHolder.nameView.setText(selectableItem.getName());

    }

    /**
     * Marks the item selected and swaps the button for the checkbox at once, then clears
     * showAddButton so the rebind from notifyItemChanged keeps the checkbox; the listener is told
     * last.
     */
    private void onAddClicked(SelectableItem selectableItem, LeadHolder leadHolder, int i, View view) {
        selectableItem.setSelected(true);
        leadHolder.addButton.setVisibility(View.GONE);
        leadHolder.checkBox.setVisibility(View.VISIBLE);
        showAddButton = false;
        notifyItemChanged(i);
        listener.onLeadSelected(selectableItem);
    }

    public ArrayList<SelectableItem> getItems() {
        return leads;
    }

    @Override
    public void onBindViewHolder(LeadHolder leadHolder, int i) {

        SelectableItem selectableItem = leads.get(i);
        bindName(leadHolder, selectableItem, i);
        leadHolder.checkBox.setChecked(selectableItem.isSelected());
        leadHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionMode) {
                    listener.onLeadSelected(selectableItem);
                    // Example: with selectedPosition 2 and row 5 tapped, row 2 is unselected and
                    // redrawn, selectedPosition becomes 5, and row 5 toggles on below. Tapping row
                    // 5 again skips the clearing, sets selectedPosition to -1 and toggles row 5
                    // off.
                    if (selectedPosition != -1 && selectedPosition != i) {
                        leads.get(selectedPosition).setSelected(false);
                        notifyItemChanged(selectedPosition);
                    }
                    selectedPosition = selectedPosition != i ? i : -1;

                }
                // Outside selection mode the listener is called after the toggle; in selection
                // mode it was called once above. It must be set before any click or a
                // NullPointerException follows.
                selectableItem.setSelected(!selectableItem.isSelected());
                notifyItemChanged(i);
                if (!selectionMode) listener.onLeadSelected(selectableItem);
            }
        });
        // Repeats the row logic. The checkbox's own checked change is then overwritten by the
        // rebind that notifyItemChanged triggers, so the item flag decides what shows.
        leadHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionMode) {
                    listener.onLeadSelected(selectableItem);
                    if (selectedPosition != -1 && selectedPosition != i) {
                        leads.get(selectedPosition).setSelected(false);
                        notifyItemChanged(selectedPosition);
                    }
                    selectedPosition = selectedPosition != i ? i : -1;

                }
                selectableItem.setSelected(!selectableItem.isSelected());
                notifyItemChanged(i);
                if (!selectionMode) listener.onLeadSelected(selectableItem);
            }
        });

        // The add button replaces the checkbox only on row 0, while showAddButton is on and that
        // item is unselected. Every other bind restores the checkbox, which recycled holders need.
        if (showAddButton && !selectableItem.isSelected() && i == 0) {
            leadHolder.addButton.setVisibility(View.VISIBLE);
            leadHolder.checkBox.setVisibility(View.GONE);
            leadHolder.addButton.setOnClickListener(view -> onAddClicked(selectableItem, leadHolder, i, view));
        } else {
            leadHolder.addButton.setVisibility(View.GONE);
            leadHolder.checkBox.setVisibility(View.VISIBLE);
        }
    }


    public void setShowAddButton(boolean showAddButton) {
        this.showAddButton = showAddButton;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the remembered choice without redrawing or changing any item's flag; the caller keeps
     * the two in step.
     */
    public void setSelectedPosition(int i) {
        selectedPosition = i;
    }

    /**
     * Replaces the list and redraws all rows; selectedPosition is left as it is and then counts as
     * an index in the new list.
     */
    public void setItems(ArrayList<SelectableItem> callItems) {
        this.leads = callItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return leads.size();
    }

    public interface SelectionListener {
        void onLeadSelected(SelectableItem selectableItem);
    }

    public static class LeadHolder extends RecyclerView.ViewHolder {
        TextView nameView, numberView, addButton;
        LinearLayout rowLayout;
        CheckBox checkBox;

        LeadHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.tvName);
            numberView = view.findViewById(R.id.tvNumber);
            rowLayout = view.findViewById(R.id.ll_row);
            checkBox = view.findViewById(R.id.checkBox_select);
            numberView.setVisibility(View.GONE);
            addButton = view.findViewById(R.id.btn_add);
        }
    }
}
