/*
 * Spinner adapter that draws each LeadStatus name on a background chosen by its position, so the
 * list looks like one rounded group. The statuses live in this class's own list rather than in
 * ArrayAdapter's storage, which is why getCount is overridden. The closed spinner and the dropdown
 * use the same getView.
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

import com.rallevo.callyzerbiz.R;

import app.model.LeadStatus;

import java.util.ArrayList;

public class NotesStatusAdapter extends ArrayAdapter<String> {
    Context context;
    ArrayList<LeadStatus> statuses;

    public NotesStatusAdapter(Context con, ArrayList<LeadStatus> states) {
        // The superclass gets only the row layout and no data; the status list is kept separately
        // below.
        super(con, R.layout.spinner_item_notes_status);
        this.context = con;

        this.statuses = states;
    }

    @Override
    public int getCount() {
        // A null or empty list reports zero rows.
        if (statuses != null && statuses.size() > 0) {
            return statuses.size();
        } else {
            return 0;
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Dropdown rows use the same layout and backgrounds as the closed spinner view.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // For a recycled view this fresh holder is replaced by the one stored in the tag.
        StatusViewHolder holder = new StatusViewHolder();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.spinner_item_notes_status, parent, false);
            ImageView icon = (ImageView) convertView.findViewById(R.id.ivFlag);
            holder.labelView = (TextView) convertView.findViewById(R.id.tvPopulation);
            // The tag holds the same holder object, so assigning backgroundLayout after setTag
            // still reaches recycled rows.
            convertView.setTag(holder);
            holder.backgroundLayout = (LinearLayout) convertView.findViewById(R.id.ll1);
        } else {
            holder = (StatusViewHolder) convertView.getTag();
        }
        holder.labelView.setText(statuses.get(position).getName());
        Drawable middle = context.getResources().getDrawable(R.drawable.corners_not_rounded);

        Drawable drawable;
        // With a single status that row gets all corners rounded. With three statuses, row 0 gets
        // the rounded top, row 2 the rounded bottom and row 1 the square middle.
        if (statuses.size() == 1) {
            drawable = context.getResources().getDrawable(R.drawable.all_corners_rounder_gray_color);
        } else {
            if (position == 0) {
                drawable = context.getResources().getDrawable(R.drawable.rounded_top_new);
            } else if (statuses.size() - 1 == position) {
                drawable = context.getResources().getDrawable(R.drawable.rounded_bottom_new);
            } else {
                drawable = context.getResources().getDrawable(R.drawable.corners_not_rounded_new);
            }
        }

        holder.backgroundLayout.setBackground(drawable);
        return convertView;
    }

    private static class StatusViewHolder {
        TextView labelView;
        LinearLayout backgroundLayout;
    }
}
