/*
 * Lists the top outgoing callers ranked by duration for the dashboard's current date range, capped
 * at FrequentCallTabsFragment.defaultCount. On view creation it binds the list and an empty-state
 * text, queries CallLogDbHelper with DashboardFragment's exclude flag and dates plus
 * MainActivity.excludeNames, and sets a TopCallersAdapter. The list view is exposed through a
 * public static field, which is cleared when this fragment's view is destroyed.
 */
package app.dialer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.adapter.TopCallersAdapter;
import app.calllog.db.CallLogDbHelper;
import app.call.util.AppConstants;
import app.model.CallLogDetailsItem;

import java.util.List;

public class FrequentOutgoingFragment extends Fragment {

    CallLogDbHelper callDb;
    private View rootView;
    private List<CallLogDetailsItem> entries;
    private TopCallersAdapter adapter;
    /**
     * Static and shared by all instances; onDestroyView clears it only when it still refers to
     * this fragment's list.
     */
    public static ListView frequentListView;
    LinearLayout rootLayout;

    private void loadFrequentCalls(final int topDuration) {

        // The "Outgoing" argument selects the call type, and topDuration caps how many callers
        // come back.
        entries = callDb.getTopCallersByDuration(DashboardFragment.excludeFlag, "Outgoing",
                topDuration, DashboardFragment.startDate, DashboardFragment.endDate, MainActivity.excludeNames);
        adapter = new TopCallersAdapter(getActivity(), entries);
        frequentListView.setAdapter(adapter);

    }

    private void bindViews() {
        frequentListView = (ListView) rootView.findViewById(R.id.lvFrequentCallOutgoing);
        rootLayout = (LinearLayout) rootView.findViewById(R.id.ll_background);
        TextView tvEmptyList = (TextView) rootView.findViewById(R.id.tv_empty_list);
        // The empty-view text replaces the list when the query returns no entries.
        frequentListView.setEmptyView(tvEmptyList);

    }

    private void initDb() {
        callDb = CallLogDbHelper.getInstance(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater,

                             ViewGroup container,

                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_frequent_call_outgoing, container, false);
        bindViews();
        // Sets the shared selected position to 2 on every view creation.
        AppConstants.selectedPosition = 2;
        initDb();
        // initDb has to run first because this load queries callDb.
        loadFrequentCalls(FrequentCallTabsFragment.defaultCount); // Pass Desired values

        // Consumes clicks on the background layout
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The check runs before super.onDestroyView() while rootView is still held, and clears the
        // static field only if it points at this view's list.
        if (rootView != null && frequentListView == rootView.findViewById(R.id.lvFrequentCallOutgoing)) {
            frequentListView = null;
        }
        super.onDestroyView();
    }
}
