/*
 * Lists individual call records, each row showing duration, date, time and a call type label with
 * a matching icon and colour. getView inflates or reuses a row, keeps its views in a holder stored
 * as the tag, and passes the record at that position to bindRecord, which writes every field. The
 * rows have no click handling.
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

import com.rallevo.callyzerbiz.R;

import app.call.util.CallFormatUtils;
import app.call.util.DateUtils;
import app.model.CallLogDetailsItem;

import java.util.List;

public class CallRecordAdapter extends BaseAdapter {

    Context context;
    /**
     * Kept by reference. getCount and getItem read it directly, so changes to the list appear when
     * the rows are rebuilt.
     */
    List<CallLogDetailsItem> records;

    public CallRecordAdapter(Context c, List<CallLogDetailsItem> objects) {
        context = c;
        records = objects;
    }

    private void initViews(CallRecordHolder holder, View view) {
        holder.durationText = (TextView) view.findViewById(R.id.tvRowDuration);
        holder.dateText = (TextView) view.findViewById(R.id.tvRowDate);
        holder.typeText = (TextView) view.findViewById(R.id.tvRowType);
        holder.timeText = (TextView) view.findViewById(R.id.tvRowTime);
        holder.typeIcon = (ImageView) view.findViewById(R.id.imgIncomingCalls);
    }

    /**
     * Rewrites every field a recycled row might still carry. The duration string is parsed as a
     * long before formatting, so it must be numeric.
     */
    private void bindRecord(CallRecordHolder holder, CallLogDetailsItem item) {
        holder.durationText.setText(CallFormatUtils.formatDuration(Long.parseLong(item.getDuration())));
        holder.dateText.setText(DateUtils.formatDayMonthLabel(item.getDate(), "yyyy-MM-dd"));
        holder.typeText.setText(item.getCallType());
        // The type string picks the text colour, icon tint and icon together. A type outside the
        // four cases keeps the colour and icon of the recycled row, while the label still shows
        // the raw type. A null type throws in the switch.
        switch (item.getCallType()) {
            case "Incoming":
                holder.typeText.setTextColor(ContextCompat.getColor(context, R.color.green));
                holder.typeIcon.setColorFilter(ContextCompat.getColor(context, R.color.green));
                holder.typeIcon.setImageResource(R.drawable.ic_call_received_black_24dp);
                break;
            case "Outgoing":
                holder.typeText.setTextColor(ContextCompat.getColor(context, R.color.holo_orange_dark));
                holder.typeIcon.setColorFilter(ContextCompat.getColor(context, R.color.holo_orange_dark));
                holder.typeIcon.setImageResource(R.drawable.ic_call_made_black_24dp);
                break;
            case "Missed":
                holder.typeText.setTextColor(ContextCompat.getColor(context, R.color.holo_red_light));
                holder.typeIcon.setColorFilter(ContextCompat.getColor(context, R.color.holo_red_light));
                holder.typeIcon.setImageResource(R.drawable.ic_call_missed_black_24dp);
                break;
            case "Rejected":
                holder.typeText.setTextColor(ContextCompat.getColor(context, R.color.colorGray));
                holder.typeIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorGray));
                holder.typeIcon.setImageResource(R.drawable.ic_not_interested_black_24dp);
                break;
        }

        holder.timeText.setText(item.getTime());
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CallRecordHolder holder;
        // Views are inflated and cached only for a new row, because a recycled view's tag already
        // holds its holder.
        if (convertView == null) {
            holder = new CallRecordHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.individualallrecord_row, null);

            initViews(holder, convertView);

            convertView.setTag(holder);
        } else {
            holder = (CallRecordHolder) convertView.getTag();
        }

        // Binding runs for new and recycled rows alike, so every visible field is reset from the
        // current record.
        bindRecord(holder, (CallLogDetailsItem) getItem(position));

        return convertView;
    }

    static class CallRecordHolder {
        private TextView durationText, dateText, typeText, timeText;
        private ImageView typeIcon;
    }

}
