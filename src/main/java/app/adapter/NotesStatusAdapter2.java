/*
 * Renders a list of status strings for a spinner, drawing the same row for the closed spinner and
 * for its drop-down. The strings are kept in this class rather than handed to ArrayAdapter, so
 * getCount reports their size. getView reuses rows through a tag holder. It picks a background
 * drawable by position so that the list reads as one block with rounded ends.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rallevo.callyzerbiz.R;

import java.util.ArrayList;

public class NotesStatusAdapter2 extends ArrayAdapter<String> {
    private Context context;
    private ArrayList<String> items;

    public NotesStatusAdapter2(Context context, ArrayList<String> objects) {
        // Only the layout goes to the superclass, so ArrayAdapter's own item store stays empty.
        // Count and text come from items instead.
        super(context, R.layout.spinner_item_notes_status);
        this.context = context;
        this.items = objects;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Reusing getView makes drop-down rows look identical to the shown selection.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NotesStatusViewHolder viewHolder = new NotesStatusViewHolder();
        View root;
        if (convertView == null) {
            root = LayoutInflater.from(context).inflate(R.layout.spinner_item_notes_status, parent, false);
            final ImageView icon = (ImageView) root.findViewById(R.id.ivFlag);
            viewHolder.name = (TextView) root.findViewById(R.id.tvPopulation);
            root.setTag(viewHolder);
            viewHolder.layout = (LinearLayout) root.findViewById(R.id.ll1);

        } else {
            root = convertView;
            viewHolder = (NotesStatusViewHolder) convertView.getTag();
        }

        // A position past the end leaves the recycled text as it was instead of throwing.
        if (position < items.size())
            viewHolder.name.setText(items.get(position));
        Drawable base = ContextCompat.getDrawable(context, R.drawable.corners_not_rounded);
        // A single item gets all corners rounded. Otherwise the first row is rounded on top, the
        // last on the bottom and the rest are square. With three items, for example, positions 0,
        // 1 and 2 get top, square and bottom.
        if (items.size() == 1)
            base = ContextCompat.getDrawable(context, R.drawable.all_corners_rounder_gray_color);
        else if (position == 0)
            base = ContextCompat.getDrawable(context, R.drawable.rounded_top_new);
        else if (items.size() - 1 == position)
            base = ContextCompat.getDrawable(context, R.drawable.rounded_bottom_new);
        else
            base = ContextCompat.getDrawable(context, R.drawable.corners_not_rounded_new);

        viewHolder.layout.setBackground(base);
        return root;
    }

    /**
     * Holds the text view and the background layout, stored in each row's tag for reuse.
     */
    private static class NotesStatusViewHolder {
        TextView name;
        LinearLayout layout;
    }
}
