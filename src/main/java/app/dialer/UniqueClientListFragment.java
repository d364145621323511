/*
 * Lists the distinct contacts called within a date range. onCreateView shows a waiting message,
 * creates a main-thread handler and reads the filter and dates from the arguments. Each onStart
 * shows a progress dialog and runs loadClients on a new thread. loadClients queries the database
 * only when all three arguments are non-blank, then posts showClients to the main thread.
 * showClients fills the list or shows a no-data message, shows the info overlay on the first
 * visit, and dismisses the dialog. The info overlay can also be reopened from the toolbar menu
 * item.
 */
package app.dialer;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.adapter.ContactDisplayAdapter;
import app.calllog.db.CallLogDbHelper;
import app.call.util.AppPreferences;
import app.call.util.CallUtils;
import app.call.util.DialogHelper;
import app.model.ContactDetailsItem;

import me.toptas.fancyshowcase.FancyShowCaseView;

import java.util.ArrayList;

public class UniqueClientListFragment extends Fragment {
    /**
     * The filter and dates come from the "isExclude", "startDate" and "endDate" arguments and stay
     * null when no arguments were given.
     */
    private String excludeFilter;
    private String startDate;
    private String endDate;
    /**
     * Written on the worker thread and read on the main thread after the post; it stays null when
     * an argument is blank or the query fails, which leads to the no-data message.
     */
    private ArrayList<ContactDetailsItem> uniqueClients;
    private ListView excludeList;
    private TextView emptyView;
    private LinearLayout infoLayout;
    private Toolbar toolbar;
    /**
     * Bound to the main looper, so the worker thread started in onStart can hand view updates back
     * to the main thread.
     */
    private Handler handler;
    private ProgressDialog progressDialog;

    public UniqueClientListFragment() {
        // Required empty public constructor
    }

    private void readArguments() {
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            excludeFilter = bundle.getString("isExclude");
            startDate = bundle.getString("startDate");
            endDate = bundle.getString("endDate");
        }
    }

    /**
     * Runs off the main thread. postShowClients is reached even after a failed query, so the
     * dialog is still dismissed and a message shown.
     */
    private void loadClients() {
        try {
            if (!CallUtils.isBlankText(excludeFilter) && !CallUtils.isBlankText(startDate) && !CallUtils.isBlankText(endDate)) {
                uniqueClients = CallLogDbHelper.getInstance(requireActivity())
                        .getCallContacts(excludeFilter, MainActivity.excludeNames, startDate, endDate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        postShowClients();
    }

    private void showClients() {
        try {
            // The info dialog is shown automatically only once
            if (AppPreferences.getInstance(requireActivity()).getFlagOrTrue("Unique Clients")) {
                showUniqueClientInfo();
                AppPreferences.getInstance(requireActivity()).saveBoolean("Unique Clients", false);
            }
            // Either the list or the empty text is visible, never both.
            if (uniqueClients != null && uniqueClients.size() > 0) {
                ContactDisplayAdapter adapter = new ContactDisplayAdapter(requireActivity(), uniqueClients, this);
                excludeList.setAdapter(adapter);
                emptyView.setVisibility(View.GONE);
                excludeList.setVisibility(View.VISIBLE);
            } else {
                excludeList.setVisibility(View.GONE);
                emptyView.setText(R.string.data_not_available);
                emptyView.setVisibility(View.VISIBLE);
            }
            // Dismisses only while the dialog is showing and the activity is not finishing.
            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing() && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            try {
                Exception exception = new CustomException(e);
                exception.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void postShowClients() {
        // View changes must happen on the main thread, so showClients is queued to the handler.
        handler.post(() -> showClients());
    }

    private void showUniqueClientInfo() {
        FancyShowCaseView.Builder builder = new FancyShowCaseView.Builder(getActivity());;
        builder.title(getString(R.string.unique_client_info));
        builder.enableAutoTextPosition();
        builder.titleStyle(R.style.fancyViewText, Gravity.CENTER);
        FancyShowCaseView build = builder.build();
        build.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_exclude_number_list, container, false);
        excludeList = rootView.findViewById(R.id.lv_exclude_list);
        // The list stays hidden until showClients has data; the toolbar and info layout are not
        // used on this screen.
        excludeList.setVisibility(View.GONE);
        emptyView = rootView.findViewById(R.id.tv_empty);
        infoLayout = rootView.findViewById(R.id.lv_info);

        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
        infoLayout.setVisibility(View.GONE);
        emptyView.setText(R.string.please_wait);
        emptyView.setVisibility(View.VISIBLE);
        handler = new Handler(Looper.getMainLooper());

        readArguments();
        // Lets onPrepareOptionsMenu add the info item.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // 100 is the id given to the info item in onPrepareOptionsMenu.
            case 100:
                showUniqueClientInfo();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first drops items added by other screens, leaving only the info icon.
        menu.clear();
        menu.add(0, 100, 0, "Unique Clients").setIcon(R.drawable.ic_info_white)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStop() {
        // Keeps the dialog from staying on screen after the fragment stops.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // A new dialog and a new query run on every start, so the list reloads each time the
            // fragment returns to view.
            progressDialog = DialogHelper.showProgressDialog(requireActivity());
            if (getActivity() != null && !getActivity().isFinishing())
                progressDialog.show();
            new Thread(() -> loadClients()).start();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.some_error, Toast.LENGTH_LONG).show();
            try {
                Exception exception = new CustomException("UniqueClientListError>>>"
                        + "\tisExclude:=" + excludeFilter + "\tstartDate:=" + startDate
                        + "\tendDate:=" + endDate, e);
                exception.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing())
                progressDialog.dismiss();
            getActivity().onBackPressed();
        }
    }
}
