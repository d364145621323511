/*
 * Lists top callers with a name, the full number, and a count column whose content depends on the
 * global AppConstants.selectedPosition: 1 shows the number of calls and 2 shows the total
 * duration. Rows are reused through a holder in the view's tag. Every card tap opens a
 * confirmation dialog and then dials the record's number, built with a "+" and the country code
 * when the stored number has none. The context must be an Activity, because it is cast to one for
 * the dialog.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.rallevo.callyzerbiz.R;

import app.call.util.AppConstants;
import app.call.util.CallFormatUtils;
import app.call.util.CallUtils;
import app.call.util.DialogHelper;
import app.callback.CallbackAdapter;
import app.model.CallLogDetailsItem;

import java.util.List;

public class TopCallersAdapter extends BaseAdapter {

    private List<CallLogDetailsItem> records;
    private Context context;

    public TopCallersAdapter(Context c, List<CallLogDetailsItem> objects) {
        context = c;
        records = objects;
    }

    private void initViews(TopCallerViewHolder holder, View view) {
        holder.nameText = (TextView) view.findViewById(R.id.tvTopName);
        holder.numberText = (TextView) view.findViewById(R.id.tvTopNumber);
        holder.countText = (TextView) view.findViewById(R.id.tvTopCount);
        holder.cardView = (CardView) view.findViewById(R.id.card_view);
    }

    /**
     * Trims the stored number before and after adding the country code, so code 1 and " 5551234 "
     * give "+15551234". Dialing happens inside the dialog callback.
     */
    private void dialRecord(CallLogDetailsItem item, View view) {
        DialogHelper.showConfirmDialog((Activity) context, context.getString(R.string.call_message), new CallbackAdapter() {
            @Override
            public void onEnd() {
                String number;
                if (item.getCountryCode() > 0 && !item.getPhoneNumber().contains("+"))
                    number = "+" + item.getCountryCode() + item.getPhoneNumber().trim();
                else
                    number = item.getPhoneNumber().trim();
                CallUtils.callNumber(context, number.trim());
            }
        });
    }

    /**
     * Builds the number the same way as dialRecord. This one is wired to rows in duration mode,
     * and dialRecord to rows in count mode.
     */
    private void dialTopRecord(CallLogDetailsItem item, View view) {
        DialogHelper.showConfirmDialog((Activity) context, context.getString(R.string.call_message), new CallbackAdapter() {
            @Override
            public void onEnd() {
                String number;
                if (item.getCountryCode() > 0 && !item.getPhoneNumber().contains("+"))
                    number = "+" + item.getCountryCode() + item.getPhoneNumber().trim();
                else
                    number = item.getPhoneNumber().trim();
                CallUtils.callNumber(context, number.trim());
            }
        });
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows report id 0.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View mView, ViewGroup parent) {
        TopCallerViewHolder holder;
        View convertView = mView;
        if (convertView == null) {
            holder = new TopCallerViewHolder();

            LayoutInflater mInflater = LayoutInflater.from(context);
            convertView = mInflater.inflate(R.layout.row_display_top, null);
            initViews(holder, convertView);
            convertView.setTag(holder);

        } else {
            holder = (TopCallerViewHolder) convertView.getTag();
        }

        final CallLogDetailsItem item = (CallLogDetailsItem) getItem(position);
        // Read on every bind, so a change to selectedPosition takes effect as rows are rebound.
        // Any value other than 1 or 2 leaves the row's text and listener as the layout or a
        // recycled row left them.
        if (AppConstants.selectedPosition == 1) {

            // Concatenating with "" shows a null name as the text "null" instead of failing.
            holder.nameText.setText("" + item.getName());
            holder.numberText.setText("" + CallUtils.getFullPhoneNumber(item));
            // A count of 5 shows "5 Calls".
            holder.countText.setText(item.getCount() + " Calls");
            holder.cardView.setOnClickListener(view -> dialRecord(item, view));
        } else if (AppConstants.selectedPosition == 2) {
            holder.nameText.setText("" + item.getName());
            holder.numberText.setText("" + CallUtils.getFullPhoneNumber(item));
            // The summed duration arrives as a string and must parse as a long.
            holder.countText.setText(CallFormatUtils.formatDuration(Long.parseLong(item.getDurationList())));
            holder.cardView.setOnClickListener(view -> dialTopRecord(item, view));
        }

        return convertView;
    }

    class TopCallerViewHolder {
        private TextView nameText, numberText, countText;
        private CardView cardView;

    }
}
