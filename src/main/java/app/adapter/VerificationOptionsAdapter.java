/*
 * Backs a list of verification choices identified by code strings, filling each row with a title,
 * a description and an icon. Rows are reused through a view holder stored in the view's tag. For
 * the call log option, the description string is formatted with the stored prefix and suffix
 * joined together.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rallevo.callyzerbiz.R;

import java.util.ArrayList;

public class VerificationOptionsAdapter extends BaseAdapter {

    Context context;
    ArrayList<String> options;
    private String suffix;
    private String prefix;

    public VerificationOptionsAdapter(Context context, ArrayList<String> options, String suffix, String prefix) {
        this.context = context;
        this.options = options;
        this.suffix = suffix;
        // The constructor takes suffix before prefix, but the text later joins them as prefix then
        // suffix; for example, prefix "+44" and suffix "12345" give "+4412345".
        this.prefix = prefix;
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
    public View getView(int position, View listItemView, ViewGroup parent) {
        VerificationViewHolder holder;
        // Only a new row is inflated and searched for its views; a reused row gets its holder back
        // from the tag.
        if (listItemView == null) {
            holder = new VerificationViewHolder();
            listItemView = LayoutInflater.from(this.context).inflate
                    (R.layout.item_for_verification_options, null);
            holder.titleView = (TextView) listItemView.findViewById(R.id.tv_option);
            holder.iconView = (ImageView) listItemView.findViewById(R.id.iv_done);
            holder.infoView = (TextView) listItemView.findViewById(R.id.tv_option_info);
            listItemView.setTag(holder);
        } else {
            holder = (VerificationViewHolder) listItemView.getTag();
        }

        // The icon's existing layout params are edited in place and set back after the switch so
        // the alignment rule takes effect.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.iconView.getLayoutParams();
        switch (options.get(position)){
            case "BY_CALL":
                holder.titleView.setText(R.string.verify_option_2);
                holder.infoView.setText(R.string.verify_option_2_desc);
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_call_black_24dp));
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,holder.titleView.getId());
                break;
            case "BY_CALLLOG":
                holder.titleView.setText(R.string.verify_option_1);
                holder.infoView.setText(this.context.getString(R.string.verify_option_1_desc,prefix+suffix));
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_call_log_icon_fill));
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,holder.titleView.getId());
                break;
            // An unknown option code clears the description and leaves the title and icon
            // unchanged.
            default:
                holder.infoView.setText("");
                break;
        }
        holder.iconView.setLayoutParams(layoutParams);
        // The icon is made visible for every row, whatever the option code.
        holder.iconView.setVisibility(View.VISIBLE);

        return listItemView;
    }

    static class VerificationViewHolder {
        private TextView titleView;
        private TextView infoView;
        private ImageView iconView;
    }
}
