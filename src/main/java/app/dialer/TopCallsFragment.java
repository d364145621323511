/*
 * Shows the top incoming callers in a list. The count comes from
 * InteractedCallTabsFragment.defaultCount, and the date range and exclusion settings come from
 * static fields in DashboardFragment and MainActivity.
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

public class TopCallsFragment extends Fragment {
    private ListView topCallsList;
    public CallLogDbHelper dataSource;
    private LinearLayout mainContainer;
    private View rootView;

    private void findViews() {
        topCallsList = (ListView)rootView. findViewById(R.id.lvTopInteractedCallsIncoming);
        mainContainer= (LinearLayout)rootView.findViewById(R.id.ll_main);
        TextView emptyView = (TextView) rootView.findViewById(R.id.tv_empty_list);
        // When the query returns no rows, the list shows this text view in its place.
        topCallsList.setEmptyView(emptyView);
    }

    private void initData() {
        dataSource = CallLogDbHelper.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_top_interacted_call_incoming, container, false);

        findViews();
        // Records position 1 in the shared AppConstants before the data loads.
        AppConstants.selectedPosition=1;
        initData();
        loadCalls(InteractedCallTabsFragment.defaultCount);
        // Setting a listener makes the container clickable, so taps on it are consumed here and do
        // nothing.
        mainContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return rootView;
    }

    /**
     * Public so the count can be changed later. It needs dataSource and topCallsList from
     * onCreateView, and it replaces the adapter on each call.
     */
    public void loadCalls(int callsCount){
        List<CallLogDetailsItem> callsList = dataSource.getTopCallStatistics(DashboardFragment.excludeFlag,"Incoming",callsCount, DashboardFragment.startDate, DashboardFragment.endDate,MainActivity.excludeNames);
        TopCallersAdapter adapterInteractedCallsReceived = new TopCallersAdapter(getActivity(), callsList);
        topCallsList.setAdapter(adapterInteractedCallsReceived);
    }


}
