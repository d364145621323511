/*
 * Binds call-log records to card rows for one call type, chosen by the mode string given at
 * construction. getView inflates a row once, keeps its text and card views in a holder stored as
 * the view's tag, and refills them from the record at that position on every call, recycled views
 * included. The mode picks the name colour and whether the duration is shown. Tapping a card runs
 * placeCall, which asks for confirmation in a dialog and then dials the record's number, with the
 * country code prefixed when needed.
 */
package app.adapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.rallevo.callyzerbiz.R;

import app.call.util.CallFormatUtils;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.DialogHelper;
import app.callback.CallbackAdapter;
import app.model.CallLogDetailsItem;

import java.util.ArrayList;

public class CallLogAdapter2 extends BaseAdapter {

    Context context;
    ArrayList<CallLogDetailsItem> records;
    /**
     * Call type this adapter shows. "Missed", "Outgoing", "Incoming" and "Rejected" each select a
     * styling in getView, and any other value leaves the colour and duration as the layout set
     * them.
     */
    private final String mode;

    public CallLogAdapter2(Context c, ArrayList<CallLogDetailsItem> objects, String mode) {
        context = c;
        records = objects;
        this.mode = mode;
    }

    /**
     * Looks up each child view once per inflated row, so getView can reuse the views through the
     * holder instead of searching the view tree on every bind.
     */
    private void initViews(CallLogViewHolder holder, View view) {
        holder.nameText = (TextView) view.findViewById(R.id.tvNameDisplay);
        holder.numberText = (TextView) view.findViewById(R.id.tvNumberDisplay);
        holder.durationText = (TextView) view.findViewById(R.id.tvDurationDisplay);
        holder.dateText = (TextView) view.findViewById(R.id.tvDateDisplay);
        holder.timeText = (TextView) view.findViewById(R.id.tvTimeDisplay);
        holder.cardView = (CardView) view.findViewById(R.id.card_view);

    }

    /**
     * Does nothing without CALL_PHONE permission. The context must be an Activity or the cast
     * fails.
     */
    private void placeCall(CallLogDetailsItem recordItem, View view) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            DialogHelper.showConfirmDialog((Activity) context, context.getString(R.string.call_message), new CallbackAdapter() {
                @Override
                public void onEnd() {
                    String number;
                    // A positive country code is prefixed with "+" unless the number has one; code 1 and "5551234" give
                    // "+15551234".
                    if (recordItem.getCountryCode() > 0 && !recordItem.getPhoneNumber().contains("+"))
                        number = "+" + recordItem.getCountryCode() + recordItem.getPhoneNumber();
                    else
                        number = recordItem.getPhoneNumber();
                    CallUtils.callNumber(context, number);
                }
            });
        }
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
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View mView, final ViewGroup parent) {
        CallLogViewHolder holder;
        View convertView = mView;
        // A null view means there is nothing to recycle, so a fresh row is inflated and its holder
        // is attached as the tag. Otherwise the tag from an earlier inflate is reused, so every
        // row this adapter inflates must carry a CallLogViewHolder.
        if (convertView == null) {
            holder = new CallLogViewHolder();
            // Inflated without a parent, so the list does not apply the layout parameters of the
            // row's root.
            convertView = LayoutInflater.from(context).inflate(R.layout.all_list_display, null);
            initViews(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (CallLogViewHolder) convertView.getTag();
        }

        final CallLogDetailsItem item = (CallLogDetailsItem) getItem(position);
        // mode is final, so every row takes the same branch. Missed and Rejected hide the
        // duration. Outgoing and Incoming parse the duration string as a long, so that string must
        // be numeric.
        switch (mode) {
            case "Missed":
                holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.holo_red_light));
                holder.durationText.setVisibility(View.GONE);
                break;
            case "Outgoing":
                holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.holo_orange_dark));
                holder.durationText.setText(CallFormatUtils.formatDuration(Long.parseLong(item.getDuration())));
                break;
            case "Incoming":
                holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.incoming_call_green));
                holder.durationText.setText(CallFormatUtils.formatDuration(Long.parseLong(item.getDuration())));
                break;
            case "Rejected":
                holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.rejected_call));
                holder.durationText.setVisibility(View.GONE);
                break;
        }

        // Shows the raw number only when the name is null. An empty name is shown as empty text.
        if (item.getName() == null)
            holder.nameText.setText(item.getPhoneNumber());
        else
            holder.nameText.setText(item.getName());

        holder.numberText.setText(CallUtils.getFullPhoneNumber(item));
        // The stored date must be in yyyy-MM-dd form for DateUtils to turn it into the day and
        // month label.
        holder.dateText.setText(DateUtils.formatDayMonthLabel(item.getDate(), "yyyy-MM-dd"));
        holder.timeText.setText(item.getTime());

        // A new listener is set on every bind, so a recycled card dials the record now at this
        // position and not the one it showed before.
        holder.cardView.setOnClickListener(v -> placeCall(item, v));

        return convertView;
    }

    /**
     * Holder kept in the row's tag. initViews fills its fields once, when the row is inflated.
     */
    static class CallLogViewHolder {
        private TextView nameText, numberText, durationText, dateText, timeText;
        private CardView cardView;
    }
}
