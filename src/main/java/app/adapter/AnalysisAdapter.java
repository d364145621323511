/*
 * Binds a fixed set of call-analysis cards into a RecyclerView and turns a tap on a card into
 * navigation to the matching detail screen. Each row is inflated from one layout and passed to the
 * slide-in animator when it is created. onBindViewHolder colours the title by row position and
 * uses the item's type code to decide which text fields show. The click listener passes the bound
 * item to openAnalysis, which picks a fragment by the item's key and asks the hosting MainActivity
 * to show it, so the adapter's context must be that activity.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.call.util.AppPreferences;
import app.call.util.ItemSlideInAnimator;
import app.dialer.AverageDurationFragment;
import app.dialer.CallListFragment;
import app.dialer.FrequentCallTabsFragment;
import app.dialer.InteractedCallTabsFragment;
import app.dialer.LongestCallFragment;
import app.dialer.LongestCallFragment2;
import app.dialer.TopCallerFragment;
import app.model.AnalysisItem;

import java.util.ArrayList;

public class AnalysisAdapter extends RecyclerView.Adapter<AnalysisAdapter.AnalysisHolder> {
    Context context;
    /**
     * Created once per adapter for the RecyclerView given to the constructor; every new row view
     * passes through it in onCreateViewHolder.
     */
    private ItemSlideInAnimator recyclerDecorator;
    private ArrayList<AnalysisItem> items;

    public AnalysisAdapter(Context context, ArrayList<AnalysisItem> items, RecyclerView recyclerView) {
        // Copies the caller's list, so later edits to that list do not reach the adapter;
        // updateItems is the way to change what is shown.
        this.items = new ArrayList<>(items);
        this.context = context;
        recyclerDecorator = new ItemSlideInAnimator(recyclerView);
    }

    @NonNull
    @Override
    public AnalysisAdapter.AnalysisHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View v = LayoutInflater.from(context).inflate(R.layout.row_horizontal_analysis, parent, false);
        // Animation is attached when a view is created, not on each bind, so a recycled row is not
        // animated again.
        recyclerDecorator.animateItem(v);
        return new AnalysisHolder(v);
    }

    public void updateItems(ArrayList<AnalysisItem> updatedList) {
        this.items.clear();
        this.items.addAll(updatedList);
        // Redraws every row, since the replaced list may differ in length and order.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Keys not listed in the switch fall through it, so tapping such a card does nothing. The view
     * argument is not read.
     */
    private void openAnalysis(AnalysisItem item,View v) {
        switch (item.getKey()) {
            case "ATTENDED_CALLS":
                // Both call-list keys use the same CallListFragment class and differ only in the
                // screen_name argument and the screen title, which ends with the item's count in
                // brackets; for example, a count of 7 gives a title ending in "(7)".
                // IS_FROM_DRAWER is saved as false before the screen is shown.
                Bundle bundle = new Bundle();
                bundle.putString("screen_name", "ATTENDED_CALLS");
                Fragment fragment = new CallListFragment();
                fragment.setArguments(bundle);
                AppPreferences appPreferences = new AppPreferences(context);
                appPreferences.saveBoolean("IS_FROM_DRAWER", false);
                ((MainActivity) context).showFragment(fragment, false, context.getString(R.string.never_attended_call) + "(" + item.getCount() + ")", true);
                break;
            case "RECEIVED_CALLS":
                Bundle bundle1 = new Bundle();
                bundle1.putString("screen_name", "RECEIVED_CALLS");
                Fragment fragment1 = new CallListFragment();
                fragment1.setArguments(bundle1);
                AppPreferences appPreferences1 = new AppPreferences(context);
                appPreferences1.saveBoolean("IS_FROM_DRAWER", false);
                ((MainActivity) context).showFragment(fragment1, false, context.getString(R.string.never_received_call) + "(" + item.getCount() + ")", true);
                break;
            // The remaining keys open a screen with no arguments and a fixed title; several of
            // these titles are literal text rather than string resources.
            case "Average Talk":
                ((MainActivity) context).showFragment(new AverageDurationFragment(), false, context.getString(R.string.average_talk), true);
                break;
            case "Most Frequent Calls":
                ((MainActivity) context).showFragment(new FrequentCallTabsFragment(), false, "Top 10 Call Duration", true);
                break;
            case "Longest Call":
                ((MainActivity) context).showFragment(new LongestCallFragment(), false, "Longest Call", true);
                break;
            case "Most Interacted Calls":
                ((MainActivity) context).showFragment(new InteractedCallTabsFragment(), false, "Top 10 Frequently Talked", true);
                break;
            case "Highest Total Call Duration":
                ((MainActivity) context).showFragment(new LongestCallFragment2(), false, "Highest Total Call Duration", true);
                break;
            case "Top Count Caller":
                ((MainActivity) context).showFragment(new TopCallerFragment(), false, "Top Caller", true);
                break;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull AnalysisAdapter.AnalysisHolder holder, int position) {

        final AnalysisItem item = items.get(position);

        // The colour array is indexed by row position, so it must hold at least as many entries as
        // there are items.
        int []rainbow = context.getResources().getIntArray(R.array.analysis_rainbow);

        holder.titleView.setText(item.getTitle());
        holder.titleView.setTextColor(rainbow[position]);

        holder.descriptionView.setText(item.getDescription());
        // Colours and visibility are set on every bind because holders are recycled and may still
        // carry state from an earlier row.
        holder.descriptionView.setTextColor(Color.BLACK);
        holder.descriptionView.setVisibility(View.VISIBLE);
        // Type "0" shows both the count and the description. Type "3" first takes the else branch,
        // which hides the name view, and the next block shows it again with the count while hiding
        // the description. Any other type shows only the description.
        if(item.getType().equals("0")){
            holder.nameView.setText(item.getCount());
            holder.nameView.setTextColor(Color.BLACK);
            holder.nameView.setVisibility(View.VISIBLE);
        }else{
            holder.nameView.setVisibility(View.GONE);
        }

        if(item.getType().equals("3")){
            holder.nameView.setText(item.getCount());
            holder.nameView.setTextColor(Color.BLACK);
            holder.nameView.setVisibility(View.VISIBLE);
            holder.descriptionView.setVisibility(View.GONE);
        }

        // The lambda captures this row's item, so each rebind replaces the listener with one for
        // the item now shown.
        holder.cardView.setOnClickListener(v-> openAnalysis(item,v));
    }

    public static class AnalysisHolder extends RecyclerView.ViewHolder {

        TextView titleView, nameView, descriptionView;
        CardView cardView;


        /**
         * Looks up the card's views once per inflated row so that binding does not search the view
         * hierarchy again.
         */
        public AnalysisHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.txtTitle);
            nameView = itemView.findViewById(R.id.txtextra);
            nameView = itemView.findViewById(R.id.txtName);
            descriptionView = itemView.findViewById(R.id.txtDescription);
            cardView = itemView.findViewById(R.id.card_view);
            LinearLayout mainLayout = itemView.findViewById(R.id.llMain);

        }
    }
}
