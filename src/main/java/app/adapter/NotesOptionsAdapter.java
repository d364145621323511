/*
 * Shows the notes-dialog choices as a list, with the saved choice marked by a check icon and the
 * primary colour. The constructor works out the saved choice's index once, comparing each option
 * string against the stored preference; getView then uses that index to style rows and adds a help
 * line for the three known labels. Rows reuse their views through a tag-held holder.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.call.util.AppPreferences;

import com.rallevo.callyzerbiz.R;

import java.util.ArrayList;

public class NotesOptionsAdapter extends BaseAdapter {

    /**
     * Left at its default of 0 when no option matches the saved preference, so the first option is
     * then shown as selected.
     */
    int selectedIndex;

    Context context;
    ArrayList<String> options;

    public NotesOptionsAdapter(Context con, ArrayList<String> options) {
        this.context = con;
        this.options = options;

        // Gets selected index
        for (int i = 0; i < options.size(); ++i) {
            // The loop never breaks, so with duplicate labels the last match wins; for example,
            // options [Never, Always, Never] with "Never" saved select index 2.
            if (new AppPreferences(con).getNotesDialogOption().equals(options.get(i))) {
                selectedIndex = i;
            }
        }
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        OptionViewHolder holder = null;
        // A new row gets its views looked up once and stored in the tag; a recycled row takes them
        // back from the tag.
        if (row == null) {
            holder = new OptionViewHolder();
            // Inflated with a null parent, so the layout params on the item layout's root are not
            // applied.
            row = LayoutInflater.from(context).inflate(R.layout.item_for_notes_dialog_options, null);
            holder.titleView = (TextView) row.findViewById(R.id.tv_option);
            holder.checkIcon = (ImageView) row.findViewById(R.id.iv_done);
            holder.infoView = (TextView) row.findViewById(R.id.tv_option_info);
            row.setTag(holder);
        } else {
            holder = (OptionViewHolder) row.getTag();
        }

        holder.titleView.setText(options.get(position));

        // Set Help text
        switch (options.get(position)) {
            case "Never":
                holder.infoView.setText(R.string.option_never_info);
                break;
            case "Always":
                holder.infoView.setText(R.string.option_always_info);
                break;
            case "Only For Leads":
                holder.infoView.setText(R.string.option_for_lead_info);
                break;
            default:
                holder.infoView.setText("");
                break;
        }


        // Both the selected and unselected branches set every styled property, so a recycled row
        // never keeps another row's highlight.
        if (selectedIndex == position) {
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            holder.infoView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        } else {
            holder.checkIcon.setVisibility(View.GONE);
            holder.titleView.setTextColor(ContextCompat.getColor(context, android.R.color.secondary_text_light));
            holder.infoView.setTextColor(ContextCompat.getColor(context, android.R.color.secondary_text_light));
        }

        return row;
    }

    class OptionViewHolder {
        private TextView titleView;
        private TextView infoView;
        private ImageView checkIcon;
    }
}
