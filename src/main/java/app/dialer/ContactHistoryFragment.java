/*
 * Shows the contact's call logs from ContactReportFragment's static list in a ListView through
 * CallRecordAdapter, and shows an empty-state message instead when that list has no entries.
 */
package app.dialer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rallevo.callyzerbiz.R;

import app.adapter.CallRecordAdapter;
import app.model.CallLogDetailsItem;

import java.util.ArrayList;

public class ContactHistoryFragment extends Fragment {
    private ArrayList<CallLogDetailsItem> callLogList = new ArrayList<>();
    private ListView listView;
    private TextView emptyView;
    private View rootView;

    public ContactHistoryFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void bindViews() {
        listView = rootView.findViewById(R.id.lvContactHistoryDisplay);
        emptyView = rootView.findViewById(R.id.txtdisplay);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(
                R.layout.fragment_contact_history_tab, container, false);

        bindViews();
        refreshList();
        return rootView;
    }

    /**
     * Reads the shared list at call time and builds a new adapter each time, so calling it again
     * shows the current logs. It needs the views from bindViews, so it works only after
     * onCreateView. The message text is set on every call but is visible only when the list is
     * empty.
     */
    public void refreshList() {
        if (ContactReportFragment.callLogs.size() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        emptyView.setText("No interaction ");
        CallRecordAdapter dataAdapter = new CallRecordAdapter(getActivity(), ContactReportFragment.callLogs);
        listView.setAdapter(dataAdapter);
    }

}
