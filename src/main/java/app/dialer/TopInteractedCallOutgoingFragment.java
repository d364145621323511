/*
 * Shows the top contacts by outgoing calls. onCreateView binds the views, sets
 * AppConstants.selectedPosition to 1, gets the database helper and loads
 * InteractedCallTabsFragment.defaultCount rows. The query filters come from static
 * DashboardFragment fields and MainActivity.excludeNames.
 */
package app.dialer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapter.TopCallersAdapter;
import app.calllog.db.CallLogDbHelper;
import app.call.util.AppConstants;
import app.model.CallLogDetailsItem;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import java.util.List;

public class TopInteractedCallOutgoingFragment extends Fragment {

    CallLogDbHelper database;
    private List<CallLogDetailsItem> calls;
    private TopCallersAdapter adapter;
    /**
     * Static, so other classes can reach the current list; onDestroyView clears it when this
     * fragment's view is destroyed.
     */
    public static ListView outgoingList;
    private View rootView;
    TextView emptyView;

    public TopInteractedCallOutgoingFragment() {
    }

    private void bindViews() {
        outgoingList = rootView.findViewById(R.id.llTopInteractedCallOutgoing);
        emptyView = rootView.findViewById(R.id.tv_empty_list);
    }

    private void initDatabase() {
        database = CallLogDbHelper.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_top_interacted_call_outgoing, container, false);
        bindViews();
        AppConstants.selectedPosition = 1;
        initDatabase();
        loadCalls(InteractedCallTabsFragment.defaultCount);
        return rootView;
    }

    /**
     * Can be called again with another count; each call builds a new adapter, and needs
     * initDatabase and bindViews to have run first.
     */
    public void loadCalls(int calCount) {
        calls = database.getTopCallStatistics(DashboardFragment.excludeFlag, "Outgoing", calCount, DashboardFragment.startDate, DashboardFragment.endDate, MainActivity.excludeNames);
        adapter = new TopCallersAdapter(getActivity(), calls);
        outgoingList.setEmptyView(emptyView);
        outgoingList.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The identity check keeps a newer instance's list from being cleared when an older view
        // is destroyed.
        if (rootView != null && outgoingList == rootView.findViewById(R.id.llTopInteractedCallOutgoing)) {
            outgoingList = null;
        }
    }
}
