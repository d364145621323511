/*
 * Shows the dashboard's summary cards (call counts, durations and a work-hours card) in a
 * RecyclerView and opens a filtered call screen when one is tapped. Rows are inflated and animated
 * when created, then bound by title. Most cards show a coloured count circle, which either counts
 * up over one second or is set at once depending on MainActivity.dashboardFlag, and a time line
 * chosen by title. removeWorkHoursRow and setWorkHoursValue act only when the last item is titled
 * Work hours, and the latter lets that value arrive after the list is first shown. Taps switch on
 * the title and, for some cards, reset the shared static date range before the hosting
 * MainActivity shows the fragment.
 */
package app.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.pavlospt.CircleView;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.calllog.db.CallLogDbHelper;
import app.call.util.CallFormatUtils;
import app.call.util.CallUtils;
import app.call.util.ItemSlideInAnimator;
import app.dialer.CallListFragment2;
import app.dialer.CallLogTotalFragment;
import app.dialer.DashboardFragment;
import app.dialer.UniqueClientListFragment;
import app.model.SummaryItem;

import java.util.ArrayList;

public class SummaryAdapter extends RecyclerView.Adapter<SummaryAdapter.SummaryHolder> implements View.OnClickListener {
    Context context;
    private final ItemSlideInAnimator recyclerDecorator;
    /**
     * Static and shared by every instance. The Missed, Outgoing and Incoming cards set both fields
     * to null before opening their screen, while the Rejected and Unique Clients cards leave them
     * as they are.
     */
    public static String selectedStartDate;
    public static String selectedEndDate;
    public ArrayList<SummaryItem> items;

    /**
     * The database helper argument is not stored or used. The item list is copied, so the caller's
     * list can change without affecting the rows.
     */
    public SummaryAdapter(Context context, ArrayList<SummaryItem> items, CallLogDbHelper callLogDbHelper, RecyclerView recyclerView) {
        this.items = new ArrayList<>(items);
        this.context = context;
        recyclerDecorator = new ItemSlideInAnimator(recyclerView);
    }

    @NonNull
    @Override
    public SummaryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.row_horizontal_summary, parent, false);
        // Animation is attached only to newly created views, not to recycled ones on rebind.
        recyclerDecorator.animateItem(v);
        return new SummaryHolder(v);
    }

    /**
     * Requires a non-empty list, because the last item is read before any check. If that item is
     * not titled Work hours, nothing changes.
     */
    public void removeWorkHoursRow(){
        if (items.get(items.size() - 1).getTitle().equals("Work hours")) {
            items.remove(items.size() - 1);
            // Notifies removal at the removed row's old position, which is the new size.
            notifyItemRemoved(items.size());
        }
    }

    /**
     * Replaces the contents and redraws all rows. A Work hours row has to be last in the new list
     * for removeWorkHoursRow and setWorkHoursValue to find it.
     */
    public void updateItems(ArrayList<SummaryItem> updatedList) {
        this.items.clear();
        this.items.addAll(updatedList);
        notifyDataSetChanged();
    }

    /**
     * Stores the value on the last item in place and rebinds only that row, which then shows the
     * text and hides its progress bar. Like removeWorkHoursRow, it needs a non-empty list and does
     * nothing when the last row is not Work hours.
     */
    public void setWorkHoursValue(String workHours) {
        if (items.get(items.size() - 1).getTitle().equals("Work hours")) {
            SummaryItem newObj = items.get(items.size() - 1);
            newObj.setWorkHours(workHours);
            items.set(items.size() - 1, newObj);
            notifyItemChanged(items.size() - 1);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class SummaryHolder extends RecyclerView.ViewHolder {

        CircleView circleView;
        TextView callTypeView, totalTimeView, dateView;
        CardView cardView;
        LinearLayout containerView;
        ProgressBar progressBar;

        public SummaryHolder(View itemView) {
            super(itemView);

            circleView = itemView.findViewById(R.id.txtCircelview);
            callTypeView = itemView.findViewById(R.id.txtCallType);
            totalTimeView = itemView.findViewById(R.id.txtTotalTime);
            dateView = itemView.findViewById(R.id.txtDate);
            cardView = itemView.findViewById(R.id.card_view);
            containerView = itemView.findViewById(R.id.llMain);
            progressBar = itemView.findViewById(R.id.summaryProgress);
        }
    }

    /**
     * Required by View.OnClickListener but empty; taps are handled by the listener that
     * onBindViewHolder sets on each row.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBindViewHolder(@NonNull SummaryHolder holder, int position) {

        final SummaryItem item = items.get(position);

        // A null entry keeps its position but hides its card. The card is made visible again on
        // every non-null bind because holders are recycled.
        if(item == null){
            holder.cardView.setVisibility(View.GONE);
        }else{
            holder.cardView.setVisibility(View.VISIBLE);
            // Colours come from a resource array indexed by position, so it needs at least one
            // entry per row. The same colour tints both the circle and the call-type text.
            int color = context.getResources().getIntArray(R.array.summary_rainbow)[position];

            if (item.getTitle().equals("Work hours")) {
                holder.circleView.setVisibility(View.GONE);
            } else {
                holder.circleView.setVisibility(View.VISIBLE);
                // Count up from zero unless the dashboard flag says to show the value directly
                if (!MainActivity.dashboardFlag) {
                    int count = (int) item.getCount();
                    ValueAnimator valueAnimator = new ValueAnimator();
                    valueAnimator.setObjectValues(0, count);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            holder.circleView.setTitleText(String.valueOf(animation.getAnimatedValue()));
                            holder.circleView.setSubtitleText("");
                            holder.circleView.setBackgroundColor(color);
                            holder.circleView.setTitleColor(Color.WHITE);
                        }
                    });
                    valueAnimator.setDuration(1000);
                    valueAnimator.start();
                } else {
                    holder.circleView.setTitleText(String.valueOf(item.getCount()));
                    holder.circleView.setSubtitleText("");
                    holder.circleView.setBackgroundColor(color);
                    holder.circleView.setTitleColor(Color.WHITE);
                }

            }

            holder.callTypeView.setText(item.getValue());
            holder.callTypeView.setTextColor(color);

            // Count-only cards clear the time line. Work hours shows a please-wait text until a
            // value is set, then shows the value and hides the progress bar. Every other card
            // shows its duration formatted by CallFormatUtils.
            if (item.getTitle().equals("Missed Calls") || item.getTitle().equals("Rejected Calls") || item.getTitle().equals("Connected Calls") || item.getTitle().equals("Unique Clients")) {
                holder.totalTimeView.setText("");
            } else if (item.getTitle().equals("Work hours")) {
                if (item.getWorkHours() == null || CallUtils.isBlankText(item.getWorkHours())) {
                    holder.totalTimeView.setText(R.string.please_wait);
                    holder.totalTimeView.setVisibility(View.VISIBLE);
                } else {
                    holder.totalTimeView.setText(item.getWorkHours());
                    holder.progressBar.setVisibility(View.GONE);
                }
            } else {
                holder.totalTimeView.setText(CallFormatUtils.formatDuration(item.getDuration()));
            }

            holder.totalTimeView.setTextColor(Color.BLACK);
            holder.dateView.setTextColor(Color.BLACK);

            // A new listener is set on each bind and captures this row's item, so the switch uses
            // the title of the item currently shown. Titles not listed in the switch, such as Work
            // hours, open nothing.
            holder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (item.getTitle()) {
                        case "Total Phone Calls":
                            ((MainActivity) context).showFragment(new CallLogTotalFragment(), false, context.getString(R.string.total_calls)+"s" + "(" + item.getCount() + ")", true);
                            break;
                        case "Missed Calls":
                            selectedStartDate = null;
                            selectedEndDate = null;
                            // The four call-type cards share CallListFragment2 and differ only in
                            // the CallType argument passed in the bundle.
                            Bundle bundle = new Bundle();
                            bundle.putString("CallType", "Missed");
                            Fragment fragment = new CallListFragment2();
                            fragment.setArguments(bundle);
                            ((MainActivity) context).showFragment(fragment, false, context.getString(R.string.missed_calls)+"s" + "(" + item.getCount() + ")", true);
                            break;
                        case "Rejected Calls":
                            Bundle bundle2 = new Bundle();
                            bundle2.putString("CallType", "Rejected");
                            Fragment fragment2 = new CallListFragment2();
                            fragment2.setArguments(bundle2);
                            ((MainActivity) context).showFragment(fragment2, false, context.getString(R.string.rejected_calls)+"s" + "(" + item.getCount() + ")", true);
                            break;
                        case "Outgoing Calls":
                            selectedStartDate = null;
                            selectedEndDate = null;
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("CallType", "Outgoing");
                            Fragment fragment1 = new CallListFragment2();
                            fragment1.setArguments(bundle1);
                            ((MainActivity) context).showFragment(fragment1, false, context.getString(R.string.outgoing_calls)+"s" + "(" + item.getCount() + ")", true);
                            break;
                        case "Incoming Calls":
                            selectedStartDate = null;
                            selectedEndDate = null;
                            Bundle bundle5 = new Bundle();
                            bundle5.putString("CallType", "Incoming");
                            Fragment fragment5 = new CallListFragment2();
                            fragment5.setArguments(bundle5);
                            ((MainActivity) context).showFragment(fragment5, false, context.getString(R.string.incoming_calls) + "s" + "(" + item.getCount() + ")", true);
                            break;
                        case "Unique Clients":
                            // Passes the dashboard's exclude flag and date range, read from
                            // DashboardFragment's static fields when the card is tapped rather
                            // than when the row was bound.
                            Bundle bundle6 = new Bundle();
                            bundle6.putString("isExclude", DashboardFragment.excludeFlag);
                            bundle6.putString("startDate", DashboardFragment.startDate);
                            bundle6.putString("endDate", DashboardFragment.endDate);
                            Fragment fragment6 = new UniqueClientListFragment();
                            fragment6.setArguments(bundle6);
                            ((MainActivity) context).showFragment(fragment6, false, context.getString(R.string.unique_client)+"s" + "(" + item.getCount() + ")", true);
                            break;
                    }
                }
            });
        }

    }
}
