/*
 * Supplies comparison rows of call counts to an adapter-based view, one row per CallRecordItem
 * with a name and four number columns. The constructor scans the items once per column and keeps
 * the position of the row holding the largest value. getView then draws that row's cell bold in
 * the highlight colour and all other cells in the normal style. The four columns read the item's
 * contact-name, duration, date and time strings, each parsed as an int, so every item needs digit
 * strings there before the adapter is built.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rallevo.callyzerbiz.R;

import app.model.CallRecordItem;

import java.util.ArrayList;

public class CompareCallAdapter extends BaseAdapter {
    /**
     * Kept by reference, and the top positions are computed only in the constructor, so later
     * changes to this list leave them pointing at the earlier winners.
     */
    private ArrayList<CallRecordItem> items;
    private Context context;
    /**
     * Position of the largest value for each column, or -1 for a null or empty list; no row
     * position equals -1, so in that case nothing is highlighted.
     */
    private int topTotalIndex;
    private int topMissedIndex;
    private int topOutgoingIndex;
    private int topIncomingIndex;

    public CompareCallAdapter(Context context,ArrayList<CallRecordItem> items) {
        this.context = context;
       this.items = items;
       topTotalIndex = maxTotalIndex(items);
        topMissedIndex = maxMissedIndex(items);
        topOutgoingIndex = maxOutgoingIndex(items);
        topIncomingIndex = maxIncomingIndex(items);

    }

    /**
     * Linear scan that keeps the first position of the largest getDuration value, which is the
     * number the incoming column shows. Strict > makes ties keep the earlier row, so "3", "7", "7"
     * gives 1. A null or non-numeric string makes Integer.parseInt throw NumberFormatException out
     * of the constructor.
     */
    private int maxIncomingIndex(ArrayList<CallRecordItem>  callRecordItems) {
        if (callRecordItems == null || callRecordItems.size() == 0)
            return -1;
        int max = 0;
        for (int i = 1; i < callRecordItems.size(); i++)
            if (Integer.parseInt(callRecordItems.get(i).getDuration()) > Integer.parseInt(callRecordItems.get(max).getDuration()))
                max = i;
        return max;
    }
    /**
     * Same scan over getTime, the number the missed column shows.
     */
    private int maxMissedIndex(ArrayList<CallRecordItem>  callRecordItems) {
        if (callRecordItems == null || callRecordItems.size() == 0)
            return -1;
        int max = 0;
        for (int i = 1; i < callRecordItems.size(); i++)
            if (Integer.parseInt(callRecordItems.get(i).getTime()) > Integer.parseInt(callRecordItems.get(max).getTime()))
                max = i;
        return max;
    }
    /**
     * Same scan over getDate, the number the outgoing column shows.
     */
    private int maxOutgoingIndex(ArrayList<CallRecordItem>  callRecordItems) {
        if (callRecordItems == null || callRecordItems.size() == 0)
            return -1;
        int max = 0;
        for (int i = 1; i < callRecordItems.size(); i++)
            if (Integer.parseInt(callRecordItems.get(i).getDate()) > Integer.parseInt(callRecordItems.get(max).getDate()))
                max = i;
        return max;
    }
    /**
     * Same scan over getContactName, the number the total column shows.
     */
    private int maxTotalIndex(ArrayList<CallRecordItem>  callRecordItems) {
        if (callRecordItems == null || callRecordItems.size() == 0)
            return -1;
        int max = 0;
        for (int i = 1; i < callRecordItems.size(); i++)
            if (Integer.parseInt(callRecordItems.get(i).getContactName()) > Integer.parseInt(callRecordItems.get(max).getContactName()))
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

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        CompareCallHolder compareCallHolder;
        // A row is inflated only when no recycled view is offered. The holder stored as its tag
        // lets later calls reuse the looked-up TextViews without searching the layout again.
        if (view == null){
            compareCallHolder = new CompareCallHolder();
            view = LayoutInflater.from(context).inflate(R.layout.row_compare_call,null);
            bindViews(compareCallHolder,view);
            view.setTag(compareCallHolder);
        }else{
            compareCallHolder = (CompareCallHolder) view.getTag();
        }
        CallRecordItem item = items.get(i);

        compareCallHolder.nameView.setText(item.getFilePath()); //  for name

        int bold_color = ContextCompat.getColor(context,R.color.colorBlack_lite);
        Typeface bold = Typeface.defaultFromStyle(Typeface.BOLD);
        int normal = ContextCompat.getColor(context,R.color.colorWhite);
        Typeface normal_type = Typeface.defaultFromStyle(Typeface.NORMAL);

        // Both branches set colour and typeface, because a recycled view may still carry the bold
        // style of the row it showed before.
        if (topTotalIndex==i){
            compareCallHolder.totalView.setTextColor(bold_color);
            compareCallHolder.totalView.setTypeface(bold);
        }else{
            compareCallHolder.totalView.setTextColor(normal);
            compareCallHolder.totalView.setTypeface(normal_type);
        }
        if (topMissedIndex==i){
            compareCallHolder.missedView.setTextColor(bold_color);
            compareCallHolder.missedView.setTypeface(bold);
        }else{
            compareCallHolder.missedView.setTextColor(normal);
            compareCallHolder.missedView.setTypeface(normal_type);
        }
        if (topIncomingIndex==i){
            compareCallHolder.incomingView.setTextColor(bold_color);
            compareCallHolder.incomingView.setTypeface(bold);
        }else{
            compareCallHolder.incomingView.setTextColor(normal);
            compareCallHolder.incomingView.setTypeface(normal_type);
        }
        if (topOutgoingIndex==i){
            compareCallHolder.outgoingView.setTextColor(bold_color);
            compareCallHolder.outgoingView.setTypeface(bold);
        }else{
            compareCallHolder.outgoingView.setTextColor(normal);
            compareCallHolder.outgoingView.setTypeface(normal_type);
        }
        compareCallHolder.totalView.setText(item.getContactName()); // for total
        compareCallHolder.incomingView.setText(item.getDuration());   // for incoming
        compareCallHolder.outgoingView.setText(item.getDate()); // for outgoing
        compareCallHolder.missedView.setText(item.getTime());  // for missed
        return view;
    }

    private void bindViews(CompareCallHolder view, View v) {
        view.nameView = v.findViewById(R.id.txtName);
        view.totalView = v.findViewById(R.id.txtTotal);
        view.incomingView = v.findViewById(R.id.txtIncoming);
        view.outgoingView = v.findViewById(R.id.txtOutgoing);
        view.missedView = v.findViewById(R.id.txtMissed);

    }
    class  CompareCallHolder{
        TextView nameView,totalView,incomingView,outgoingView,missedView;
    }
}
