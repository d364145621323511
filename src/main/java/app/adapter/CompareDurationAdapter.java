/*
 * Supplies duration comparison rows to an adapter-based view: a name, three duration columns and a
 * last-interaction date per CallRecordItem. The constructor finds, for each duration column, the
 * row with the largest number, read from getStartTime, getEndTime and getFileSize, and getView
 * bolds that row's cell. The date cell is bolded separately when the item's upload-id string and
 * the phoneNumber field parse through DateUtils.parseIsoDate to equal values. Any exception during
 * that comparison is printed and leaves the cell in normal style.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rallevo.callyzerbiz.R;

import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.model.CallRecordItem;

import java.util.ArrayList;

public class CompareDurationAdapter extends BaseAdapter{
    private ArrayList<CallRecordItem> items;
    private Context context;

    private int topIncomingIndex;
    private int topOutgoingIndex;
    private int topTotalIndex;
    /**
     * Holds the reference date string that each row's date is compared with; when
     * CallUtils.isBlankText reports it blank, no date cell is bolded.
     */
    private String phoneNumber;

    public CompareDurationAdapter(Context context, ArrayList<CallRecordItem> items, String phoneNumber) {
        this.context = context;
        this.items = items;
        this.phoneNumber = phoneNumber;
        topIncomingIndex = maxIncomingIndex(items);
        topOutgoingIndex = maxOutgoingIndex(items);
        topTotalIndex = maxTotalIndex(items);

    }

    /**
     * Returns the first position of the largest getStartTime, or -1 for a null or empty list; ties
     * keep the earlier row, so 5, 9, 9 gives 1. The incoming column's highlight is chosen by this
     * value, while its text comes from getRecordingUrl.
     */
    private int maxIncomingIndex(ArrayList<CallRecordItem>  callRecordItems) {
        if (callRecordItems == null || callRecordItems.size() == 0)
            return -1;
        int max = 0;
        for (int i = 1; i < callRecordItems.size(); i++)
            if (callRecordItems.get(i).getStartTime() > callRecordItems.get(max).getStartTime())
                max = i;
        return max;
    }
    /**
     * Same scan over getFileSize; it picks the highlighted total cell, whose text comes from
     * getCallType.
     */
    private int maxTotalIndex(ArrayList<CallRecordItem>  callRecordItems) {
        if (callRecordItems == null || callRecordItems.size() == 0)
            return -1;
        int max = 0;
        for (int i = 1; i < callRecordItems.size(); i++)
            if (callRecordItems.get(i).getFileSize() > callRecordItems.get(max).getFileSize())
                max = i;
        return max;
    }

    /**
     * Same scan over getEndTime; it picks the highlighted outgoing cell, whose text comes from
     * getStatus.
     */
    private int maxOutgoingIndex(ArrayList<CallRecordItem>  callRecordItems) {
        if (callRecordItems == null || callRecordItems.size() == 0)
            return -1;
        int max = 0;
        for (int i = 1; i < callRecordItems.size(); i++)
            if (callRecordItems.get(i).getEndTime() > callRecordItems.get(max).getEndTime())
                max = i;
        return max;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        CompareDurationHolder compareDurationHolder;
        if (view == null){
            compareDurationHolder = new CompareDurationHolder();

            // Inflated with a null root, which the InflateParams lint check warns about and the
            // annotation above silences. The holder is kept as the tag so recycled rows skip the
            // lookups.
            view = LayoutInflater.from(context).inflate(R.layout.row_compare_duration,null);

            bindViews(compareDurationHolder,view);

            view.setTag(compareDurationHolder);


        }else{
            compareDurationHolder = (CompareDurationHolder) view.getTag();
        }
        CallRecordItem item = items.get(i);
        int bold_color = ContextCompat.getColor(context,R.color.colorBlack_lite);
        Typeface bold = Typeface.defaultFromStyle(Typeface.BOLD);
        int normal = ContextCompat.getColor(context,R.color.colorWhite);
        Typeface normal_type = Typeface.defaultFromStyle(Typeface.NORMAL);

        // Every column sets colour and typeface in both branches, so a recycled row drops the
        // styling of the row it showed before.
        if (topIncomingIndex == i) {
            compareDurationHolder.incomingView.setTextColor(bold_color);
            compareDurationHolder.incomingView.setTypeface(bold);

        } else {
            compareDurationHolder.incomingView.setTextColor(normal);
            compareDurationHolder.incomingView.setTypeface(normal_type);
        }
        if (topOutgoingIndex == i) {
            compareDurationHolder.outgoingView.setTextColor(bold_color);
            compareDurationHolder.outgoingView.setTypeface(bold);

        } else {
            compareDurationHolder.outgoingView.setTextColor(normal);
            compareDurationHolder.outgoingView.setTypeface(normal_type);
        }
        if (topTotalIndex == i) {
            compareDurationHolder.totalView.setTextColor(bold_color);
            compareDurationHolder.totalView.setTypeface(bold);


        } else {
            compareDurationHolder.totalView.setTextColor(normal);
            compareDurationHolder.totalView.setTypeface(normal_type);

        }

        //make the interaction date bold when it falls on the same date as the given one
        compareDurationHolder.interactedView.setTextColor(normal);
        compareDurationHolder.interactedView.setTypeface(normal_type);
        // The try guards only the highlight. Exceptions from parsing, or from a null upload id,
        // are printed, and the cell keeps the normal style set just above.
        try {
            // "-" marks a row with no interaction date and is never compared. The view is reset
            // above, so a recycled row does not keep bold styling from an earlier match.
            if (!CallUtils.isBlankText(phoneNumber) && !item.getUploadId().equalsIgnoreCase("-")) {
                if (DateUtils.parseIsoDate(phoneNumber).equals(DateUtils.parseIsoDate(item.getUploadId()))) {
                    compareDurationHolder.interactedView.setTextColor(bold_color);
                    compareDurationHolder.interactedView.setTypeface(bold);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        compareDurationHolder.nameView.setText(item.getFilePath());
        compareDurationHolder.totalView.setText(item.getCallType()); // for totalDuration
        compareDurationHolder.incomingView.setText(item.getRecordingUrl());
        compareDurationHolder.outgoingView.setText(item.getStatus());

        // The "-" placeholder is shown unchanged; any other value is formatted by
        // DateUtils.formatDateLocale, which runs outside the try, so an exception from it is not
        // caught here.
        compareDurationHolder.interactedView.setText(item.getUploadId().equalsIgnoreCase("-") ? item.getUploadId() : DateUtils.formatDateLocale(context,item.getUploadId())); // for date

        return view;
    }

    private void bindViews(CompareDurationHolder view, View v) {
        view.nameView = v.findViewById(R.id.txtName);
        view.totalView = v.findViewById(R.id.txtTotal);
        view.incomingView = v.findViewById(R.id.txtIncoming);
        view.outgoingView = v.findViewById(R.id.txtOutgoing);
        view.interactedView = v.findViewById(R.id.txtInteracted);
    }

    class CompareDurationHolder{
        TextView nameView, totalView, incomingView, outgoingView,interactedView;
    }
}
