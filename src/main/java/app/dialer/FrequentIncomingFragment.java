/*
 * Lists the top incoming callers ranked by duration for the dashboard's current date range, capped
 * at the count in FrequentCallTabsFragment.defaultCount. On view creation it binds the list with
 * an empty-state text, queries CallLogDbHelper with DashboardFragment's exclude flag and dates
 * plus MainActivity.excludeNames, and sets a TopCallersAdapter. The list view is also published
 * through a public static field, which is cleared when this fragment's view is destroyed.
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

public class FrequentIncomingFragment extends Fragment {
    CallLogDbHelper callDb;
    private View rootView;
    private List<CallLogDetailsItem> entries;
    private TopCallersAdapter adapter;
    /**
     * Static and shared by all instances; onDestroyView clears it only while it still points at
     * this fragment's list, so a newer instance's list is left in place.
     */
    public static ListView frequentListView;
    private LinearLayout containerLayout;

    private void loadFrequentCalls(final int topDuration) {
        // The "Incoming" argument selects the call type, and topDuration caps how many callers are
        // returned.
        entries = callDb.getTopCallersByDuration(DashboardFragment.excludeFlag, "Incoming",
                topDuration, DashboardFragment.startDate, DashboardFragment.endDate, MainActivity.excludeNames);
        adapter = new TopCallersAdapter(getActivity(), entries);
        frequentListView.setAdapter(adapter);

    }

    private void bindViews() {
        frequentListView = (ListView) rootView.findViewById(R.id.lvFrequentCallIncoming);
        containerLayout = (LinearLayout) rootView.findViewById(R.id.ll_main);
        TextView tvEmptyList = (TextView) rootView.findViewById(R.id.tv_empty_list);
        // The empty-view text shows instead of the list when the query returns no entries.
        frequentListView.setEmptyView(tvEmptyList);
    }

    private void initDb() {
        callDb = CallLogDbHelper.getInstance(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_frequent_call_incoming, container, false);
        bindViews();

        // Sets the shared selected position to 2 each time this view is created.
        AppConstants.selectedPosition = 2;
        initDb();
        // callDb must be set by initDb before this load runs.
        loadFrequentCalls(FrequentCallTabsFragment.defaultCount); // Pass Desired value


        // Consumes clicks on the background layout
        containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The identity comparison limits clearing to the case where the static field still holds
        // this view's list.
        if (rootView != null && frequentListView == rootView.findViewById(R.id.lvFrequentCallIncoming)) {
            frequentListView = null;
        }
    }
}
