/*
 * Shows the call history of one lead in a vertical RecyclerView backed by
 * MyLeadDetailActivity.callHistoryList.
 */
package app.dialer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MyLeadDetailActivity;

import app.adapter.LeadCallHistoryAdapter;

public class LeadCallHistoryFragment extends Fragment {
    /**
     * Static so other code can reach the empty-state label and adapter; each onCreateView replaces
     * both with the newest view's instances.
     */
    public static TextView tvNoData;
    public static LeadCallHistoryAdapter callHistoryAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_history_of_lead_deatail, container, false);

        RecyclerView rvCallHistory = (RecyclerView) view.findViewById(R.id.rv_call_history);
        tvNoData = (TextView) view.findViewById(R.id.tvNoDataFound);


        // Lets the list scroll along with its scrolling parent rather than on its own.
        rvCallHistory.setNestedScrollingEnabled(false);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvCallHistory.setLayoutManager(linearLayoutManager);
        // The adapter gets the activity's static list, so later changes to that list show once the
        // adapter is notified.
        callHistoryAdapter = new LeadCallHistoryAdapter(getActivity(), this, MyLeadDetailActivity.callHistoryList);
        rvCallHistory.setAdapter(callHistoryAdapter);

        return view;
    }

}
