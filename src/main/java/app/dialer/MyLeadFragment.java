/*
 * Shows a paged list of leads fetched from the server for every connected SIM, and lets the user
 * filter, sort, refresh and act on each row. fetchLeads starts a background thread running
 * fetchLeadsForCompanies, which builds request parameters per SIM with buildLeadParams and sends
 * them to one of two endpoints; the responses land in onLeadsLoaded or onFilteredLeadsLoaded,
 * which fill the static leads list and hand it to setupLeadAdapter. Filter chips live in
 * activeFilters, mirror the search fields and are persisted in AppPreferences, so restoreFilters
 * must run before the first fetch. After a call placed from a row, onPause, onResume and
 * verifyCallStatus copy the newest local call log entry into that row.
 */
package app.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.ClientError;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;
import com.rallevo.callyzerbiz.activity.MyLeadAdvanceSearchActivity;
import com.rallevo.callyzerbiz.activity.MyLeadCallbackDuaActivity;
import com.rallevo.callyzerbiz.activity.MyLeadDetailActivity;
import com.rallevo.callyzerbiz.activity.MyLeadEditFormActivity;
import com.rallevo.callyzerbiz.activity.NotesActivity;

import app.adapter.LeadAdapter;
import app.adapter.LeadFilterAdapter2;
import app.api.ApiCallServices;
import app.calllog.db.CallLogDbHelper;
import app.callback.CallStateListener;
import app.callback.CallbackAdapter;
import app.model.CallLogDetailsItem;
import app.model.FilterItem;
import app.model.LeadModel;
import app.model.LeadStatus;
import app.model.SimDetails;
import app.parser.LeadParser;
import app.call.util.AppPreferences;
import app.call.util.CallFormatUtils;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.DialogHelper;
import app.call.util.NetworkStatus;
import app.call.util.NotificationHelper;
import app.call.util.SyncCallHistory;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the lead tab; it also implements the swipe-to-refresh callback, so a pull gesture
 * lands in onRefresh.
 */
public class MyLeadFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private AppPreferences prefs;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayoutManager leadLayoutManager;
    private RecyclerView leadRecycler, filterRecycler;
    private Menu menu;
    /**
     * True while a reload started from the advanced search result is in flight; every response or
     * error clears it, and loadLeadsIfEmpty will not start a second fetch while it is set.
     */
    private boolean pendingReload = false;
    private LeadFilterAdapter2 filterAdapter;
    private CallLogDbHelper dbHelper;
    /**
     * Static so other screens reach the current adapter; it is rebuilt on every page 0 load and
     * bound to the same leads list.
     */
    public static LeadAdapter leadAdapter;
    private TextView noDataText;
    private LinearLayout emptyLayout;
    private ProgressDialog progressDialog;
    /**
     * Shared lead rows for this screen; initFields replaces it on each view creation, and
     * clearLeadCache empties it in place.
     */
    public static ArrayList<LeadModel> leads;
    /**
     * Record count shown in the first tab's label; it is summed across SIM responses in
     * onLeadsLoaded.
     */
    public static int totalRecords;
    public static ArrayList<LeadStatus> statusOptions;
    /**
     * Maps a trimmed SIM phone number to a JSON object with CompanyCode and Username, filled
     * during each fetch and read after a call to name the caller.
     */
    private final Map<String, JSONObject> userInfoByMobile = new HashMap<>();
    public static ArrayList<String> mobileNumbers;
    public static ArrayList<LeadStatus> statusOptionsWithBlank;
    /**
     * Index of the row last called or acted on, or -1 for none; verifyCallStatus and
     * LeadUpdateReceiver write into leads at this index.
     */
    public static int selectedPosition = -1;
    public static String screenTitle = "";
    private ArrayList<FilterItem> activeFilters;
    /**
     * Search values that back the filter chips, plus the sort pair. The "desc" and "createdDate"
     * defaults are replaced from preferences in onCreateView. companyCode and mobile hold the SIM
     * currently being processed.
     */
    private String firstName = "", lastName = "", phoneNumber = "", serialNumber = "", createdFrom = "", createdTo = "", companyCode = "", mobile = "", sortOrder = "desc", sortColumn = "createdDate", pendingCallNumber;
    private ArrayList<String> selectedStatuses, selectedTags;
    /**
     * pageNo is the zero-based page sent to the API. listOffset grows by 50 per scroll trigger and
     * gates the next trigger in the scroll listener.
     */
    private int listOffset = 0, pageNo = 0;
    private Handler handler = null;
    private MenuItem searchItem;
    private LeadUpdateReceiver updateReceiver;
    Context context;
    /**
     * Call tracking moves through three steps: callLead sets callInitiated, onPause turns it into
     * awaitingCallLog, and onResume then schedules verifyCallStatus. loading blocks further
     * scroll-triggered fetches until a response or error arrives.
     */
    private boolean callInitiated = false, awaitingCallLog = false, loading = false;
    /**
     * Counts responses within one fetchLeads run; fetchLeads resets it to 0 so the first response
     * can replace the list.
     */
    private int batchResponses = 0;

    /**
     * Handle lead API failure.
     */
    private void onLeadLoadError(VolleyError error) {
        // Failure callback for getLeadData. It first undoes every in-flight indicator, spinner,
        // progress dialog and loading flag, so the screen does not stay blocked after an error.
        String ttt = "onError: new handle " + error.getMessage();
        swipeRefresh.setRefreshing(false);
        pendingReload = false;
        hideProgressLater();
        loading = false;
        // The empty state is shown only for a first-page failure; a failed later page keeps the
        // rows already loaded.
        if (pageNo == 0) {
            noDataText.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        NetworkResponse networkResponse = error.networkResponse;
        try {
            String logMessage = " FragmentMylead response fails ========== \n  " + error.getMessage() + " \n ";
            new ErrorLogger(getContext(), logMessage);
        } catch (Exception E) {
            E.printStackTrace();
        }
        // Volley raises ClientError for 4xx responses, and those carry a JSON body. errorCode "3"
        // shows the server's own message; any other code shows a generic toast. parseCharset falls
        // back to utf-8 when the Content-Type header names no charset.
        if (error instanceof ClientError) {
            try {
                String s_2 = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                JSONObject mainObject = new JSONObject(s_2);
                String ttt_2 = "onError: " + mainObject;
                if (mainObject.optString("errorCode").equals("3")) {
                    Toast.makeText(getActivity(), "" + mainObject.optString("message"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Please something is wrong. please try after some time ", Toast.LENGTH_LONG).show();
                }
                String errorMessage = " FragmentMylead ClientError message  ========== " + mainObject.optString("message");
                new ErrorLogger(getContext(), errorMessage);
            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
                String ttt_3 = " FragmentMylead ClientError ========== \n  " + e.getMessage();
                new ErrorLogger(getContext(), ttt_3);
            }
        } else {
            try {
                new ErrorLogger(getContext(), "FragmentMyLead >> appGetLeadData >> onError >> " + error.getMessage());
            } catch (Exception E) {
                E.printStackTrace();
            }
        }
    }

    /**
     * Parses the lead list response.
     */
    private void onLeadsLoaded(String response) {
        // Success callback for getLeadData; one fetch can produce one response per connected SIM.
        new ErrorLogger(getContext(), "FragmentMyLead appGetLeadData onSuccess  ========== \n ");
        swipeRefresh.setRefreshing(false);
        loading = false;
        // The post-increment makes only the first response after fetchLeads see 0. With two SIMs,
        // the first response clears the list and the second appends to it.
        boolean firstOfBatch = batchResponses++ == 0;
        try {
            // The first page 0 response of a fetch replaces the list; other responses append to it.
            if (pageNo == 0 && firstOfBatch) {
                leads.clear();
            }
            pendingReload = false;
        } catch (Exception e) {
            pendingReload = false;
            e.printStackTrace();
        }
        if (response != null) {
            try {
                JSONObject responseRoot = new JSONObject(response);
                String recordsTotal = responseRoot.getString("recordsTotal");
                // The first response sets the total and each later one adds to it. Example: with
                // SIM responses of 120 and 30, the tab reads "(120)" and then "(150)".
                totalRecords = firstOfBatch ? Integer.parseInt(recordsTotal) : totalRecords + Integer.parseInt(recordsTotal);
                String totalLog = "totalLeadRecord: " + MyLeadContainerFragment.pendingFlag;
                try {
                    // The tab lives in the parent container's static tabLayout; any exception here
                    // is swallowed so parsing continues.
                    if (MyLeadContainerFragment.tabLayout.getTabAt(0) != null) {
                        MyLeadContainerFragment.tabLayout.getTabAt(0).setText(getString(R.string.lead_title) + " (" + totalRecords + ")");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Rows come from data.leadDataDtos; LeadParser can return null for an entry, and
                // such entries are skipped.
                JSONObject dataObj = responseRoot.getJSONObject("data");
                JSONArray leadArray = dataObj.getJSONArray("leadDataDtos");
                if (leadArray.length() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                    for (int i = 0; i < leadArray.length(); i++) {
                        JSONObject leadObj = leadArray.getJSONObject(i);
                        LeadModel leadModel = LeadParser.parseLead(leadObj);
                        if (leadModel != null) {
                            leads.add(leadModel);
                        }
                    }

                    // setupLeadAdapter creates and binds a new adapter on page 0 and only notifies
                    // the existing one on later pages.
                    if (leads != null && leads.size() > 0) {
                        setupLeadAdapter();
                    }
                } else {
                    // An empty page still dismisses the progress dialog. The "no lead" message
                    // appears only when this is page 0 and no other SIM's response has added rows.
                    hideProgressLater();
                    if (pageNo == 0 && leads.isEmpty()) {
                        noDataText.setText(getString(R.string.no_lead_available));
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                    new ErrorLogger(getContext(), " FragmentMylead onSuccess No lead data available ========== \n  ");
                }
            } catch (JSONException e) {
                pendingReload = false;
                new ErrorLogger(getContext(), " FragmentMylead onSuccess JSONException ========== \n  ");
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests leads for every connected SIM.
     */
    private void fetchLeadsForCompanies(AtomicReference logRef) {
        // Runs on the background thread from fetchLeads, so all UI work here goes through
        // handler.post to the main thread.
        List<SimDetails> userList = dbHelper.getConnectedLeadSims();
        if (userList != null && userList.size() > 0) {
            for (SimDetails list : userList) {
                if (list != null) {
                    // Only connected SIMs with both a phone number and a company code take part.
                    if (!CallUtils.isBlankText(list.getPhoneNumber()) && !CallUtils.isBlankText(list.getCompanyCode()) && list.isConnect()) {
                        // companyCode and mobile are fields read by buildLeadParams and
                        // fetchLeadStatuses, so each SIM's request must be built inside this loop
                        // before the next SIM overwrites them.
                        companyCode = list.getCompanyCode().trim();
                        mobile = list.getPhoneNumber().trim();
                        String username = !CallUtils.isBlankText(list.getUserName()) ? list.getUserName().trim() : "";
                        JSONObject userInfo = new JSONObject();
                        try {
                            userInfo.put("CompanyCode", companyCode);
                            userInfo.put("Username", username);
                            // Stores the SIM's user name for updateLeadAfterCall, keyed by the
                            // same trimmed number that lead rows carry as simNumber.
                            userInfoByMobile.put(mobile, userInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!CallUtils.isBlankText(companyCode) && !CallUtils.isBlankText(mobile)) {
                            logRef.set("FragmentMylead CompanyCode :==========\n");
                            new ErrorLogger(getContext(), (String) logRef.get());
                            mobileNumbers.add(mobile);
                            if (new NetworkStatus(getActivity()).isConnected()) {
                                // The VIEW_NOT_CONTACTED_LEAD flag picks the endpoint. When set,
                                // params include fromDate and go to getNotContactedLeads, whose
                                // results reach onFilteredLeadsLoaded. Otherwise
                                // requestNotContactedLeads sends them to getLeadData and
                                // onLeadsLoaded.
                                if (prefs.getFlag("VIEW_NOT_CONTACTED_LEAD")) {
                                    Map<String, String> params = buildLeadParams(true);
                                    fetchFilteredLeads(params);
                                } else {
                                    Map<String, String> params = buildLeadParams(false);
                                    requestNotContactedLeads(params);
                                }

                                // Statuses are requested once per SIM on the first page only, not
                                // on scroll pages.
                                if (pageNo == 0) {
                                    fetchLeadStatuses();
                                }
                            } else {
                                pendingReload = false;
                                logRef.set("FragmentMyLead Connection off   ========== \n");
                                new ErrorLogger(getContext(), (String) logRef.get());
                                handler.post(() -> showNoInternetToast());
                            }
                        }
                    }
                }
            }
        } else {
            // No connected SIM at all means no request and no callback, so the refresh spinner is
            // stopped directly.
            handler.post(() -> stopRefreshing());
        }
    }

    /**
     * Parses filtered lead response.
     */
    private void onFilteredLeadsLoaded(String response) {
        // Success callback for the not-contacted endpoint. It follows onLeadsLoaded's page 0 and
        // batch rules, but takes totalRecords from this response alone rather than adding it to
        // earlier ones.
        swipeRefresh.setRefreshing(false);
        loading = false;
        boolean firstOfBatch = batchResponses++ == 0;
        try {
            if (pageNo == 0 && firstOfBatch) {
                leads.clear();
            }
            pendingReload = false;
        } catch (Exception e) {
            pendingReload = false;
            e.printStackTrace();
        }
        if (response != null) {
            try {
                JSONObject responseObj = new JSONObject(response);
                String recordsTotal = responseObj.getString("recordsTotal");
                totalRecords = Integer.parseInt(recordsTotal);
                try {
                    // No null check on the tab; the surrounding try absorbs a missing tab or
                    // tabLayout.
                    MyLeadContainerFragment.tabLayout.getTabAt(0).setText(getString(R.string.lead_title) + " (" + totalRecords + ")");
                } catch (Exception en) {
                    en.printStackTrace();
                }
                JSONObject dataObject = responseObj.getJSONObject("data");
                JSONArray leadArray = dataObject.getJSONArray("leadDataDtos");
                if (leadArray.length() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                    for (int i = 0; i < leadArray.length(); i++) {
                        JSONObject leadObj = leadArray.getJSONObject(i);
                        LeadModel leadModel = LeadParser.parseLead(leadObj);
                        if (leadModel != null) {
                            leads.add(leadModel);
                        }
                    }

                    if (leads != null && leads.size() > 0) {
                        setupLeadAdapter();
                    }
                } else {
                    hideProgressLater();
                    // The empty message uses a fixed English string here, unlike the string
                    // resource used by onLeadsLoaded.
                    if (pageNo == 0 && leads.isEmpty()) {
                        noDataText.setText("No lead data available");
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
                pendingReload = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * Handle filtered lead API failure.
     */
    private void onFilteredLeadsError(VolleyError error) {
        String ttt = "onError: new handle " + error.getMessage();
        // Failure callback for the not-contacted endpoint. It resets the same indicators as
        // onLeadLoadError but leaves the empty-state views as they are.
        swipeRefresh.setRefreshing(false);
        pendingReload = false;
        hideProgressLater();
        loading = false;
        NetworkResponse networkResponse = error.networkResponse;
        if (error instanceof ClientError) {
            try {
                String s_2 = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                JSONObject mainObject = new JSONObject(s_2);
                String ttt_2 = "onError: " + mainObject.toString();
                if (mainObject.optString("errorCode").equals("3")) {
                    Toast.makeText(getActivity(), "" + mainObject.optString("message"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Please something is wrong. please try after some time ", Toast.LENGTH_LONG).show();
                }

            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Toast.makeText(getContext(), "Server timeout", Toast.LENGTH_SHORT).show();
                new ErrorLogger(getContext(), "FragmentMyLead >> appGetLeadData >> onError >> " + error.getMessage());
            } catch (Exception E) {
                E.printStackTrace();
            }
        }
    }

    /**
     * Refresh filter chip adapter.
     */
    private void refreshFilterItems() {
        // Called through filterRecycler.post, so the notify runs after the current layout pass.
        filterAdapter.notifyDataSetChanged();
    }

    private void refreshFilterItemsAfterReset() {
        filterAdapter.notifyDataSetChanged();
    }

    /**
     * Notify the user that network access is required.
     */
    private void showNoInternetToast() {
        Toast.makeText(getActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
    }

    /**
     * Stops the swipe refresh indicator.
     */
    private void stopRefreshing() {
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Refresh filter chips after refresh action.
     */
    private void refreshFilterItemsOnRefresh() {
        filterAdapter.notifyDataSetChanged();
    }

    /**
     * Dismiss active progress dialog.
     */
    private void dismissProgress() {
        // Skips dismissal when the host activity is gone or finishing; progressDialog is always
        // created in initFields, so it is not null-checked here.
        if (progressDialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Show progress dialog for lead loading.
     */
    private void showProgress() {
        // Shows the dialog only while the container's first tab is selected and no swipe refresh
        // is already showing its own indicator.
        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing() && MyLeadContainerFragment.selectedTabPosition == 0 && !swipeRefresh.isRefreshing()) {
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Remove one filter chip and its underlying filter value.
     */
    private void onFilterRemoved(int removedIndex) {
        // removedIndex comes from the chip adapter's removal callback. Each case clears the value
        // behind that chip and then calls removeFilterAt, which saves the list and reloads. A key
        // matching no case leaves the chip in place.
        if (activeFilters != null && activeFilters.size() > 0) {
            String filterName = activeFilters.get(removedIndex).getKey();
            switch (filterName) {
                case "First Name":
                    firstName = "";
                    removeFilterAt(removedIndex);
                    break;
                case "Last Name":
                    lastName = "";
                    removeFilterAt(removedIndex);
                    break;
                case "Phone Number":
                    phoneNumber = "";
                    removeFilterAt(removedIndex);
                    break;
                case "Status":
                    // Status and Tags chips hold one value each, so only that value is removed
                    // from the selected list, found by equality.
                    selectedStatuses.remove(activeFilters.get(removedIndex).getValue());
                    removeFilterAt(removedIndex);
                    break;
                case "Serial Number":
                    serialNumber = "";
                    removeFilterAt(removedIndex);
                    break;
                case "Tags":
                    selectedTags.remove(activeFilters.get(removedIndex).getValue());
                    removeFilterAt(removedIndex);
                    break;
                // The created-date range also lives in preferences, because restoreFilters
                // rebuilds this chip from those keys.
                case "Created Date":
                    createdFrom = "";
                    createdTo = "";
                    prefs.saveString("CREATE_DATE_START_DATE", "");
                    prefs.saveString("CREATE_DATE_END_DATE", "");
                    removeFilterAt(removedIndex);
                    break;
                case "Not Contacted Since":
                    prefs.saveString("NOT_CONTACTED_SINCE", "");
                    removeFilterAt(removedIndex);
                    break;
                // Turning off not-contacted mode also drops its "Not Contacted Since" chip; if
                // several match, the loop keeps the last one.
                case "not_contacted_lead":
                    prefs.saveBoolean("VIEW_NOT_CONTACTED_LEAD", false);
                    prefs.saveString("NOT_CONTACTED_SINCE", "");
                    FilterItem sinceFilter = null;
                    for (int i = 0; i < activeFilters.size(); i++) {
                        if (activeFilters.get(i).getKey().equalsIgnoreCase("Not Contacted Since")) {
                            sinceFilter = activeFilters.get(i);
                        }
                    }
                    // The reload inside removeFilterAt already runs with the flag off and the
                    // since date cleared. The since chip is removed by object afterwards, so the
                    // index shift from the first removal does not matter.
                    removeFilterAt(removedIndex);
                    if (sinceFilter != null && filterAdapter != null) {
                        activeFilters.remove(sinceFilter);
                        prefs.saveItemList("MY_LEAD_FILTER", activeFilters);
                        filterRecycler.post(() -> refreshFilterItemsAfterReset());
                        if (activeFilters.size() <= 0) {
                            filterRecycler.setVisibility(View.GONE);
                            setFilterIcon(false);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Refresh filter chips when the filter list is shown.
     */
    private void refreshFilterItemsOnCreate() {
        filterAdapter.notifyDataSetChanged();
    }

    /**
     * Restores the not-contacted-leads modifier into the applied filter list.
     */
    private void restoreNotContactedFilter() {
        // Adds chips that mirror the not-contacted preferences; onActivityResult calls it after
        // rebuilding the other chips, so these come last.
        if (prefs.getFlag("VIEW_NOT_CONTACTED_LEAD")) {
            activeFilters.add(new FilterItem("not_contacted_lead", "Not Contacted Leads"));
            String lastLog = prefs.getString("NOT_CONTACTED_SINCE");
            if (!CallUtils.isBlankText(lastLog)) {
                activeFilters.add(new FilterItem("Not Contacted Since", lastLog));
            }
        }
    }

    /**
     * Removes the filter chip at the given index, saves the filters and reloads leads.
     */
    private void removeFilterAt(int index) {
        // Persists the list under MY_LEAD_FILTER so restoreFilters sees it next time. The list row
        // is hidden and the icon reset once the last chip goes. reloadLeads then restarts from
        // page 0.
        if (filterAdapter != null) {
            activeFilters.remove(index);
            prefs.saveItemList("MY_LEAD_FILTER", activeFilters);
            filterRecycler.post(() -> refreshFilterItems());
            if (activeFilters.size() <= 0) {
                filterRecycler.setVisibility(View.GONE);
                setFilterIcon(false);
            }
            reloadLeads(sortOrder, sortColumn);
        }
    }

    /**
     * Initializes lead fragment state before the first API call.
     */
    private void initFields() {
        // Runs on every onCreateView. It replaces the static lists with fresh ones, so other
        // classes reading them see only this view's data. prefs, dbHelper and progressDialog must
        // exist before restoreFilters and fetchLeads run.
        leads = new ArrayList<>();
        statusOptions = new ArrayList<>();
        statusOptionsWithBlank = new ArrayList<>();
        mobileNumbers = new ArrayList<>();
        selectedStatuses = new ArrayList<>();
        prefs = new AppPreferences(getActivity());
        dbHelper = CallLogDbHelper.getInstance(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        activeFilters = new ArrayList<>();
        updateReceiver = new LeadUpdateReceiver();
        selectedTags = new ArrayList<>();
        // The main-thread handler is created once and reused, because posted progress and verify
        // tasks rely on it.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Opens the advanced lead search screen with the current lead filters.
     */
    private void openAdvancedSearch() {
        // Request code 111 is handled in onActivityResult, which rebuilds every chip from the
        // extras returned here.
        Intent searchIntent = new Intent(getActivity(), MyLeadAdvanceSearchActivity.class);
        searchIntent.putExtra("first_name", firstName);
        searchIntent.putExtra("last_name", lastName);
        searchIntent.putExtra("number", phoneNumber);
        searchIntent.putExtra("statusList", selectedStatuses);
        searchIntent.putExtra("fromDate", "");
        searchIntent.putExtra("toDate", "");
        searchIntent.putExtra("fromScreen", getString(R.string.lead_title));
        searchIntent.putExtra("serialNumber", serialNumber);
        searchIntent.putExtra("fromCreateDate", createdFrom);
        searchIntent.putExtra("toCreateDate", createdTo);
        // The tag list extra is added only when tags are selected, so the search screen gets no
        // tag extra otherwise.
        if (selectedTags.size() > 0) {
            searchIntent.putStringArrayListExtra("selectedTagList", selectedTags);
        }
        startActivityForResult(searchIntent, 111);
    }

    private void loadStatusOptions() {
        // Rebuilds the status choices from the local database rather than from the API response. A
        // "Select Status" placeholder goes first only when at least one status exists; the search
        // menu later strips it out.
        if (statusOptions != null) {
            statusOptions.clear();
        }
        if (statusOptionsWithBlank != null) {
            statusOptionsWithBlank.clear();
        }
        ArrayList<LeadStatus> statusesInDB = dbHelper.getLeadStatuses();
        if (statusesInDB != null) {
            statusOptions.addAll(statusesInDB);
        }
        if (statusOptions.size() > 0) {
            statusOptions.add(0, new LeadStatus("Select Status", "", false));
        }
    }

    private void callLead(String contactNumber, int position) {
        // Marks this row as the target for the post-call update, and clears the index and title
        // kept by the two callback screens.
        selectedPosition = position;
        LeadCallbackFragment.selectedIndex = -1;
        MyLeadCallbackDuaActivity.selectedIndex = -1;
        screenTitle = context.getString(R.string.lead_title);
        LeadCallbackFragment.screenTitle = "";
        MyLeadCallbackDuaActivity.screenTitle = "";
        // The lookup key for the local call log: numbers starting with "+" are normalised through
        // CallUtils.getValidNumber against the connected SIM list, and others are just trimmed.
        // The dialer still receives the raw trimmed number.
        pendingCallNumber = contactNumber.startsWith("+") ? CallUtils.getValidNumber(context, contactNumber.trim(), null, MainActivity.userList) : contactNumber.trim();
        CallUtils.callNumber(getActivity(), contactNumber.trim());
        // onPause turns this into awaitingCallLog once the call screen covers the fragment.
        callInitiated = true;
    }

    /**
     * Builds the lead API params from the selected UI filters.
     */
    private Map<String, String> buildLeadParams(boolean useNotContactedDate) {
        // Base paging and sort params are always present. A length of 50 matches the page size
        // that the scroll listener checks.
        Map<String, String> leadParams = new HashMap<>();
        leadParams.put("companyCode", companyCode.trim());
        leadParams.put("mobile", mobile.trim());
        leadParams.put("pageNo", String.valueOf(pageNo));
        leadParams.put("length", String.valueOf(50));
        leadParams.put("orderColumn", sortColumn);
        leadParams.put("order", sortOrder);

        try {
            // Search columns are sent only when chips exist. colName and colValue are parallel
            // comma-separated lists, and commas inside text values become spaces so the server can
            // pair them by position. Example: first name "Ann" and tags a and b give
            // "firstName,tags" and "Ann,a;b".
            if (activeFilters != null && activeFilters.size() > 0) {
                String colName = "", colValue = "";

                if (!CallUtils.isBlankText(firstName)) {
                    colName = colName + "firstName";
                    colValue = colValue + firstName.trim().replace(",", " ");
                }

                if (!CallUtils.isBlankText(lastName)) {
                    if (colName.length() > 0 && colValue.length() > 0) {
                        colName = colName + ",";
                        colValue = colValue + ",";
                    }
                    colName = colName + "lastName";
                    colValue = colValue + lastName.trim().replace(",", " ");
                }

                if (!CallUtils.isBlankText(phoneNumber)) {
                    if (colName.length() > 0 && colValue.length() > 0) {
                        colName = colName + ",";
                        colValue = colValue + ",";
                    }
                    colName = colName + "number";
                    colValue = colValue + phoneNumber.trim().replace(",", " ");
                }

                if (selectedTags != null && selectedTags.size() > 0) {
                    for (int i = 0; i < selectedTags.size(); i++) {
                        // Trims the tag entries in place, so selectedTags itself keeps the trimmed
                        // values after this call.
                        selectedTags.set(i, selectedTags.get(i).trim());
                    }
                    String tagData = TextUtils.join(";", selectedTags);
                    if (colName.length() > 0 && colValue.length() > 0) {
                        colName = colName + ",";
                        colValue = colValue + ",";
                    }
                    colName = colName + "tags";
                    colValue = colValue + tagData;
                }

                if (selectedStatuses != null && selectedStatuses.size() > 0) {
                    for (int i = 0; i < selectedStatuses.size(); i++) {
                        selectedStatuses.set(i, selectedStatuses.get(i).trim());
                    }
                    // Multiple statuses are joined with ";", and the "(Blank)" choice added by the
                    // search menu is sent as EMPTY_STRING.
                    String joinedStatuses = TextUtils.join(";", selectedStatuses).replace("(Blank)", "EMPTY_STRING");
                    if (colName.length() > 0 && colValue.length() > 0) {
                        colName = colName + ",";
                        colValue = colValue + ",";
                    }
                    colName = colName + "status";
                    colValue = colValue + joinedStatuses;
                }

                if (!CallUtils.isBlankText(serialNumber)) {
                    if (colName.length() > 0 && colValue.length() > 0) {
                        colName = colName + ",";
                        colValue = colValue + ",";
                    }
                    colName = colName + "searchBySrNo";
                    colValue = colValue + serialNumber;
                }

                // The start date is parsed and re-formatted as yyyy-MM-dd. When no end date is
                // set, toCreatedDate becomes today's date from DateUtils.currentMillis, so a start
                // date alone still sends a closed range.
                if (!CallUtils.isBlankText(createdFrom)) {
                    long fromCreatedMillis = DateUtils.parseMillis("yyyy-MM-dd", createdFrom);
                    if (colName.length() > 0 && colValue.length() > 0) {
                        colName = colName + ",";
                        colValue = colValue + ",";
                    }
                    colName = colName + "fromCreatedDate";
                    colValue = colValue + DateUtils.formatTimestamp(fromCreatedMillis, "yyyy-MM-dd");
                    long toCreatedMillis = !CallUtils.isBlankText(createdTo) ? DateUtils.parseMillis("yyyy-MM-dd", createdTo) : DateUtils.currentMillis();
                    String toDisplay = DateUtils.formatTimestamp(toCreatedMillis, "yyyy-MM-dd");
                    if (!CallUtils.isBlankText(toDisplay)) {
                        if (colName.length() > 0 && colValue.length() > 0) {
                            colName = colName + ",";
                            colValue = colValue + ",";
                        }
                        colName = colName + "toCreatedDate";
                        colValue = colValue + toDisplay;
                    }
                }

                // fromDate is sent only in not-contacted mode and, being inside the chip check,
                // only when at least one chip exists.
                if (useNotContactedDate) {
                    String dateToCheck = prefs.getString("NOT_CONTACTED_SINCE");
                    if (!CallUtils.isBlankText(dateToCheck)) {
                        leadParams.put("fromDate", dateToCheck);
                    }
                }

                leadParams.put("searchColName", colName.trim());
                leadParams.put("searchColValue", colValue.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorLogger(context, useNotContactedDate ? "Lead screen not contacted lead api prams build error \n" : "FragmentMylead appGetLeadData  parameter list build error ========== \n " + e.getLocalizedMessage());
        }

        String params = "getNotContactedLead: params " + leadParams;
        new ErrorLogger(context, useNotContactedDate ? "Lead screen not contacted lead api params " : "FragmentMylead appGetLeadData  parameter list  ========== \n " + leadParams);
        return leadParams;
    }

    /**
     * Posts dismissal of the progress dialog to the main thread.
     */
    private void hideProgressLater() {
        // Posting lets background threads and response callbacks dismiss the dialog on the main
        // thread.
        handler.post(() -> dismissProgress());
    }

    private void fetchLeadStatuses() {
        // Uses the SIM currently held in companyCode and mobile, so it must be called within the
        // SIM loop.
        Map<String, String> leadStatusParam = new HashMap<>();
        leadStatusParam.put("companyCode", companyCode.trim());
        leadStatusParam.put("mobile", mobile.trim());
        String params = "apiGetLeadStatus: params " + leadStatusParam;
        // A status response only triggers a reload of statuses from the local database in
        // onLeadStatusLoaded.
        ApiCallServices.getLeadStatus(getActivity(), leadStatusParam, MyLeadFragment.this::onLeadStatusLoaded, MyLeadFragment.this::onLeadStatusError);
    }

    /**
     * Posts showing the progress dialog to the main thread.
     */
    private void showProgressLater() {
        handler.post(() -> showProgress());
    }

    /**
     * Requests the lead list for the supplied parameters.
     */
    private void requestNotContactedLeads(Map<String, String> leadParams) {
        // Sends the params to getLeadData, with onLeadsLoaded and onLeadLoadError as callbacks; an
        // empty map sends nothing.
        if (leadParams != null && leadParams.size() > 0) {
            showProgressLater();
            ApiCallServices.getLeadData(getActivity(), leadParams, MyLeadFragment.this::onLeadsLoaded, MyLeadFragment.this::onLeadLoadError);
        }
    }

    private void updateLeadAfterCall(List<CallLogDetailsItem> latestCallLogs) {
        String responseUserName;
        // simNumber is the SIM number the lead belongs to; it keys userInfoByMobile, filled in
        // fetchLeadsForCompanies, to find the user name for that SIM.
        String responseMobile = leads.get(selectedPosition).simNumber;
        try {
            JSONObject mapData = userInfoByMobile.get(responseMobile);
            if (mapData != null) {
                responseUserName = mapData.getString("Username");
            } else {
                responseUserName = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseUserName = "";
        }
        // Copies the newest call log entry, element 0, into the row. The duration string holds
        // seconds and is read twice: "75" gives durationInSecond 75 and display text from
        // CallFormatUtils.formatSeconds. Only an "Outgoing" call adds one attempt.
        try {
            LeadModel leadToUpdate = leads.get(selectedPosition);
            leadToUpdate.duration = CallFormatUtils.formatSeconds(Integer.parseInt(latestCallLogs.get(0).getDuration()));
            leadToUpdate.durationInSecond = Long.parseLong(latestCallLogs.get(0).getDuration());
            leadToUpdate.callerName = responseUserName;
            leadToUpdate.callType = latestCallLogs.get(0).getCallType();
            leadToUpdate.callerNumber = responseMobile;
            leadToUpdate.lastCallTime = latestCallLogs.get(0).getDateTime();
            leadToUpdate.toNumber = latestCallLogs.get(0).getPhoneNumber();
            leadToUpdate.callStatus = "";
            leadToUpdate.note = "";
            if (leadToUpdate.callType.equals("Outgoing")) {
                leadToUpdate.noOfAttempts = leads.get(selectedPosition).noOfAttempts + 1;
            }
            leads.set(selectedPosition, leadToUpdate);
            leadAdapter.notifyDataSetChanged();
            // Clearing these stops later resumes from applying the same call again; if any step
            // above throws, both stay set.
            awaitingCallLog = false;
            pendingCallNumber = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restore saved lead filters from preference and build the visible filter list.
     */
    private void restoreFilters() {
        // The saved chip list becomes activeFilters, and each chip's value is copied back into its
        // search field. A null list from preferences falls into the else branch, which resets the
        // fields to empty.
        activeFilters = prefs.getItemList("MY_LEAD_FILTER");
        if (activeFilters != null && activeFilters.size() > 0) {
            for (int i = 0; i < activeFilters.size(); i++) {
                if (activeFilters.get(i) != null) {
                    String filterName = activeFilters.get(i).getKey();
                    switch (filterName) {
                        case "First Name":
                            firstName = activeFilters.get(i).getValue();
                            break;
                        case "Last Name":
                            lastName = activeFilters.get(i).getValue();
                            break;
                        case "Phone Number":
                            phoneNumber = activeFilters.get(i).getValue();
                            break;
                        case "Status":
                            selectedStatuses.add(activeFilters.get(i).getValue().trim());
                            break;
                        case "Serial Number":
                            serialNumber = activeFilters.get(i).getValue();
                            break;
                        case "Tags":
                            selectedTags.add(activeFilters.get(i).getValue().trim());
                            break;
                        // The created-date chip is rewritten as "start to end" from the preference
                        // keys only when both dates are saved; otherwise the chip and createdFrom
                        // and createdTo keep their prior values.
                        case "Created Date":
                            String startDate = prefs.getString("CREATE_DATE_START_DATE");
                            String endDate = prefs.getString("CREATE_DATE_END_DATE");
                            if (!CallUtils.isBlankText(startDate) && !CallUtils.isBlankText(endDate)) {
                                createdFrom = startDate.trim();
                                createdTo = endDate.trim();
                                startDate = createdFrom + " to " + createdTo;
                                activeFilters.set(i, new FilterItem("Created Date", startDate.trim()));
                            }
                            break;
                        // The since chip takes its value from the NOT_CONTACTED_SINCE preference
                        // when that is set.
                        case "Not Contacted Since":
                            String sinceDate = prefs.getString("NOT_CONTACTED_SINCE");
                            if (!CallUtils.isBlankText(sinceDate)) {
                                activeFilters.set(i, new FilterItem("Not Contacted Since", sinceDate));
                            }
                            break;
                    }
                }
            }
        } else {
            activeFilters = new ArrayList<>();
            firstName = "";
            lastName = "";
            phoneNumber = "";
            serialNumber = "";
            selectedTags = new ArrayList<>();
        }
    }

    /**
     * Set adapter and click listener.
     */
    private void setupLeadAdapter() {

        // Page 0 builds a fresh adapter on the shared leads list; later pages only notify, posted
        // to the recycler, because rows were appended to the same list.
        if (pageNo == 0) {
            leadAdapter = new LeadAdapter(getActivity(), leads, getString(R.string.lead_title));
            // The listener's call-state callbacks act as row actions here: notes, call, edit form,
            // email, DialogHelper's dialog, copy number and detail screen. Each one checks that
            // the position is in range before reading leads.
            leadAdapter.setListener(new CallStateListener() {
                @Override
                public void onRinging(final int position) {
                    if (position > -1 && leads != null && leads.size() > 0 && leads.get(position) != null && getActivity() != null) {
                        Intent intent = new Intent(getActivity(), NotesActivity.class);
                        intent.putExtra("data1", leads.get(position));
                        intent.putExtra("from", getString(R.string.lead_title));
                        getActivity().startActivity(intent);
                    }
                }

                @Override
                public void onAnswered(int position) {
                    // When the lead has an alternate number, the user picks one in
                    // showContactOptions; otherwise the number is dialled, prefixed "+" and the
                    // country code when present. Example: countryCode "44" and number "7000" give
                    // "+447000".
                    if (position > -1 && leads != null && leads.size() > 0 && leads.size() > position && leads.get(position) != null && !CallUtils.isBlankText(leads.get(position).number) && getActivity() != null) {
                        if (!CallUtils.isBlankText(leads.get(position).alterNumber)) {
                            showContactOptions("CALL", position);
                        } else {
                            String callingNo = "";
                            if (!CallUtils.isBlankText(leads.get(position).countryCode)) {
                                callingNo = "+" + leads.get(position).countryCode + leads.get(position).number;
                            } else {
                                callingNo = leads.get(position).number;

                            }
                            callLead(callingNo, position);
                        }
                    }
                }

                @Override
                public void onMissed(int position) {
                    if (position > -1 && leads != null && leads.size() > 0 && leads.size() > position && leads.get(position) != null && getActivity() != null) {
                        // Request code 113 reloads the list in onActivityResult when the edit form
                        // returns RESULT_OK.
                        Intent intent = new Intent(getActivity(), MyLeadEditFormActivity.class);
                        intent.putExtra("data1", leads.get(position));
                        intent.putExtra("from", getString(R.string.lead_title));
                        startActivityForResult(intent, 113);
                    }
                }

                @Override
                public void onOutgoing(int position) {
                    if (position > -1 && leads != null && leads.size() > 0 && leads.size() > position && leads.get(position) != null && getActivity() != null) {
                        if (!CallUtils.isBlankText(leads.get(position).email)) {
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            // The resolveActivity check avoids starting an intent no installed app
                            // can handle, showing a toast instead.
                            emailIntent.setType("plain/text");
                            String[] emailAddress = {leads.get(position).email.trim()};
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddress);
                            if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                context.startActivity(emailIntent);
                            } else {
                                Toast.makeText(context, getString(R.string.intent_action_error), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, getString(R.string.lead_email_not_available), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onEnded(int position) {
                    // With an alternate number the chooser runs with "WP_SENT"; otherwise
                    // DialogHelper's dialog opens for the lead's SIM and its formatted number.
                    if (position > -1 && getActivity() != null) {
                        if (leads != null && leads.size() > 0 && leads.size() > position && leads.get(position) != null && !CallUtils.isBlankText(leads.get(position).number)) {
                            if (!CallUtils.isBlankText(leads.get(position).alterNumber)) {
                                showContactOptions("WP_SENT", position);
                            } else {
                                String callingNo = "";
                                if (!CallUtils.isBlankText(leads.get(position).countryCode)) {
                                    callingNo = "+" + leads.get(position).countryCode + leads.get(position).number.trim();
                                } else {
                                    callingNo = leads.get(position).number.trim();

                                }
                                new DialogHelper().showWhatsappDialog(getActivity(), leads.get(position).simNumber, callingNo);
                            }
                        }
                    }
                }

                @Override
                public void onRejected(int position) {
                    // Copies the formatted number to the clipboard, or lets the user choose when
                    // an alternate number exists.
                    if (position > -1 && leads != null && leads.size() > 0 && leads.size() > position && leads.get(position) != null && getActivity() != null) {
                        if (!CallUtils.isBlankText(leads.get(position).number)) {
                            if (!CallUtils.isBlankText(leads.get(position).alterNumber)) {
                                showContactOptions("COPY_NUMBER", position);
                            } else {
                                String callingNo = "";
                                if (!CallUtils.isBlankText(leads.get(position).countryCode)) {
                                    callingNo = "+" + leads.get(position).countryCode + leads.get(position).number.trim();
                                } else {
                                    callingNo = leads.get(position).number.trim();

                                }
                                CallUtils.copyToClipboard(getActivity(), callingNo);
                            }
                        }
                    }
                }

                @Override
                public void onRecording(int position) {
                    if (position > -1 && leads != null && leads.size() > 0 && position < leads.size() && leads.get(position) != null && getActivity() != null) {
                        Intent intent = new Intent(getActivity(), MyLeadDetailActivity.class);
                        intent.putExtra("data1", leads.get(position));
                        intent.putExtra("selectedPosition", position);
                        intent.putExtra("screenName", getString(R.string.lead_title));
                        getActivity().startActivity(intent);
                    }
                }
            });
            leadRecycler.setAdapter(leadAdapter);
        } else {
            leadRecycler.post(() -> {
                if (leadAdapter != null) {
                    leadAdapter.notifyDataSetChanged();
                }
            });
        }
        // Both branches dismiss the progress dialog started by the request.
        hideProgressLater();
    }

    /**
     * Broadcasts the sync start and syncs call logs with the server.
     */
    private void syncCallLogs(Context context) {
        // Sends the "com.biz.callLogs.syncprocess" broadcast before the sync starts. A successful
        // sync needs no action here.
        SyncCallHistory syncCallHistory = new SyncCallHistory(context);
        context.sendBroadcast(new Intent("com.biz.callLogs.syncprocess"));
        syncCallHistory.startSync(new SyncCallHistory.SyncListener() {
            @Override
            public void onSuccess(JSONObject data) {
            }

            @Override
            public void onError(Exception e) {
                String ttt = "onError:" + e;
                String logMessage = "FragmentMyLead call_sync_api  onErrors ========== \n " + e;
                new ErrorLogger(getContext(), logMessage);
                if (e instanceof VolleyError) {
                    VolleyError error = (VolleyError) e;
                    NetworkResponse networkResponse = error.networkResponse;
                    // For a 4xx with errorCode "2" and non-empty data, the entry named by data
                    // gets connect status "0". MainActivity.userList is reloaded from the
                    // connected SIMs and a notification shows the server message. return skips the
                    // generic log below.
                    if (error instanceof ClientError) {
                        try {
                            String body = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            JSONObject mainObject = new JSONObject(body);
                            if (mainObject.optString("errorCode").equals("2") && mainObject.has("data") && mainObject.optString("data").trim().length() > 0) {
                                CallLogDbHelper.getInstance(context).updateConnectStatus(mainObject.optString("data").trim(), "0");
                                MainActivity.userList = CallLogDbHelper.getInstance(context).getConnectedSims();
                                NotificationHelper notificationHelper = new NotificationHelper(context);
                                notificationHelper.showTextNotification("Call History not sync", mainObject.getString("message"));
                            }
                        } catch (Exception E) {
                            E.printStackTrace();
                        }
                        return;
                    }
                }
                try {
                    new ErrorLogger(getContext(), "FragmentMyLead >> syncCallLog >> onError >> " + e.getMessage());
                } catch (Exception E) {
                    E.printStackTrace();
                }
            }
        });
    }

    private void setupFilterAdapter() {
        // The adapter holds the activeFilters list it is given, and reports a chip's position back
        // through onFilterRemoved.
        filterAdapter = new LeadFilterAdapter2(getContext(), activeFilters, position -> onFilterRemoved(position));
        filterRecycler.setAdapter(filterAdapter);
    }

    private void setFilterIcon(boolean toFilter) {
        // searchItem is null until onCreateOptionsMenu has run. true shows the filled filter icon
        // and false the other drawable.
        if (searchItem != null) {
            if (toFilter) {
                searchItem.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_filter_fill));
            } else {
                searchItem.setIcon(ContextCompat.getDrawable(context, 2131231200));
            }
        }
    }

    /**
     * Update filter chip visibility and search icon according to applied filters.
     */
    private void refreshFilterVisibility() {
        // Creates the chip adapter the first time chips exist and only refreshes it afterwards;
        // the icon and row visibility follow whether any chip exists.
        if (activeFilters != null && activeFilters.size() > 0) {
            if (filterAdapter != null) {
                filterRecycler.post(() -> refreshFilterItemsOnCreate());
            } else {
                setupFilterAdapter();
            }
            setFilterIcon(true);
            filterRecycler.setVisibility(View.VISIBLE);
        } else {
            setFilterIcon(false);
            filterRecycler.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the shared lead list and screen title.
     */
    public static void clearLeadCache() {
        // Static, so it works without an instance. It clears the list in place, so any adapter
        // bound to it sees the change.
        screenTitle = "";
        if (leads != null) {
            leads.clear();
        }
    }

    /**
     * Reset pagination and reload the lead list with a new sort configuration.
     */
    private void reloadLeads(String sortLog, String column) {
        // Persists the sort choice so onCreateView restores it. Paging state is reset so the fetch
        // starts again at page 0 with listOffset 0.
        prefs.setLeadSortingValue(column);
        prefs.setLeadSortingKey(sortLog);
        sortOrder = sortLog;
        sortColumn = column;
        pageNo = 0;
        loading = false;
        listOffset = 0;
        if (leads != null && leads.size() > 0) {
            leads.clear();
            leadAdapter.notifyDataSetChanged();
        } else if (leads == null) {
            leads = new ArrayList<>();
        }
        fetchLeads();
    }

    private void restoreStatusFilters() {
        // Adds one Status chip per selected status, after the text chips in onActivityResult.
        if (selectedStatuses != null && selectedStatuses.size() > 0) {
            for (int i = 0; i < selectedStatuses.size(); i++) {
                activeFilters.add(new FilterItem("Status", selectedStatuses.get(i)));
            }
        }
    }

    /**
     * Start the lead loading process.
     */
    private void fetchLeads() {
        // Resetting batchResponses before the thread starts lets the first response of this fetch
        // replace the list.
        AtomicReference logRef = new AtomicReference<>("FragmentMyLead getCompanyCode  start ========== \n ");
        new ErrorLogger(getContext(), (String) logRef.get());
        batchResponses = 0;
        new Thread(() -> fetchLeadsForCompanies(logRef)).start();
    }

    private void restoreTagFilters() {
        // Adds one Tags chip per selected tag.
        if (selectedTags != null && selectedTags.size() > 0) {
            for (String tag : selectedTags) {
                activeFilters.add(new FilterItem("Tags", tag));
            }
        }
    }

    /**
     * Checks the latest call log of the called number and updates the lead.
     */
    private void verifyCallStatus() {
        // Runs 6 seconds after resume. It needs a valid selectedPosition and a pending number,
        // then takes the newest local log for that number and checks that the log's SIM matches
        // the lead's simNumber.
        try {
            if (leads != null && leads.size() > selectedPosition && selectedPosition >= 0 && !CallUtils.isBlankText(pendingCallNumber)) {
                List<CallLogDetailsItem> latestCallLogs = dbHelper.getLatestCallLogByNumber(pendingCallNumber);
                if (latestCallLogs != null && latestCallLogs.size() > 0 && latestCallLogs.get(0).getSimPhoneNumber().equalsIgnoreCase(leads.get(selectedPosition).simNumber)) {
                    try {
                        String oldLog = leads.get(selectedPosition).lastCallTime;
                        // Both times use "yyyy-MM-dd HH:mm:ss". The row updates only for a newer
                        // call: a row at 10:00:00 and a log at 10:05:30 on the same day update.
                        // Equal or older times just redraw the list.
                        if (!CallUtils.isBlankText(oldLog)) {
                            String callLogDate = latestCallLogs.get(0).getDateTime();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                            Date oldDate = sdf.parse(oldLog);
                            Date callDate = sdf.parse(callLogDate);
                            if (oldDate != null && callDate != null && callDate.after(oldDate)) {
                                updateLeadAfterCall(latestCallLogs);
                            } else {
                                leadAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // A row with no earlier call takes any log that has a time.
                            if (!CallUtils.isBlankText(latestCallLogs.get(0).getDateTime())) {
                                updateLeadAfterCall(latestCallLogs);
                            } else {
                                leadAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    leadAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showContactOptions(String action, int position) {

        // The popup lists the main and alternate numbers, each prefixed "+" and its country code
        // when present. onMessage receives the chosen number and runs the requested action with
        // it.
        if (getActivity() != null) {
            try {
                new DialogHelper().showSecondaryNumberPopup(getActivity(), getString(R.string.select_number_txt), !CallUtils.isBlankText(leads.get(position).countryCode) ? "+" + leads.get(position).countryCode + leads.get(position).number.trim() : leads.get(position).number.trim(), !CallUtils.isBlankText(leads.get(position).alterCountryCode) ? "+" + leads.get(position).alterCountryCode + leads.get(position).alterNumber.trim() : leads.get(position).alterNumber.trim(), new CallbackAdapter() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // Redraws rows when the popup opens, as long as the adapter still holds
                        // this position.
                        if (leadAdapter != null && leadAdapter.getItemCount() > position) {
                            leadAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onMessage(String message) {
                        super.onMessage(message);
                        switch (action) {
                            case "CALL":
                                callLead(message.trim(), position);
                                break;
                            case "WP_SENT":
                                new DialogHelper().showWhatsappDialog(getActivity(), leads.get(position).simNumber, message);
                                break;
                            case "COPY_NUMBER":
                                CallUtils.copyToClipboard(getActivity(), message);
                                break;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests leads with the not-contacted filter from the API.
     */
    private void fetchFilteredLeads(Map<String, String> leadParams) {
        // Not-contacted mode: shows progress on the main thread, then requests
        // getNotContactedLeads.
        if (leadParams != null && leadParams.size() > 0) {
            showProgressLater();
            ApiCallServices.getNotContactedLeads(getActivity(), leadParams, MyLeadFragment.this::onFilteredLeadsLoaded, MyLeadFragment.this::onFilteredLeadsError);
        }
    }

    /**
     * Handles the lead status response and reloads the status options.
     */
    private void onLeadStatusLoaded(String response) {
        // Checks only that the data array is non-empty, then reloads statuses from the local
        // database; the array's entries are not read here.
        if (response != null) {
            try {
                JSONObject responseRoot = new JSONObject(response);
                JSONArray statuesArray = responseRoot.getJSONArray("data");
                if (statuesArray.length() > 0) {
                    loadStatusOptions();
                } else {
                    new ErrorLogger(getContext(), "FragmentMyLead APi LeadStatus empty  ");
                }
            } catch (JSONException e) {
                new ErrorLogger(getContext(), "FragmentMyLead APi LeadStatus JSONException ");
                e.printStackTrace();
            }
        }
    }

    /**
     * Handle lead status API failure.
     */
    private void onLeadStatusError(VolleyError error) {
        // Status failures are only logged; the list and the progress state are not touched.
        String ttt = "onError: new handle " + error.getMessage();
        NetworkResponse networkResponse = error.networkResponse;
        if (error instanceof ClientError) {
            try {
                String s_2 = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                JSONObject mainObject = new JSONObject(s_2);
                String ttt_2 = "onError: " + mainObject.toString();
                String failMessage = "FragmentMyLead APi LeadStatus Fails  " + mainObject.toString();
                new ErrorLogger(getContext(), failMessage);
                ttt_2 = "onError: " + mainObject.toString();
                if (mainObject.optString("errorCode").equals("3")) {
                    String ttt_3_msg = "onError: " + mainObject.optString("message");
                }
            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                new ErrorLogger(getContext(), "FragmentMyLead >> appGetLeadStatus >> onError >> " + error.getMessage());
            } catch (Exception E) {
                E.printStackTrace();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps repeated calls from stacking duplicate items. Only the first menu
        // is kept in this.menu, which onOptionsItemSelected uses to uncheck sort items.
        menu.clear();
        inflater.inflate(R.menu.my_lead_sort, menu);
        if (this.menu == null) {
            this.menu = menu;
        }
        searchItem = menu.findItem(R.id.menu_search);

        // The filled icon is set only after the chip adapter exists; refreshFilterVisibility
        // handles the icon otherwise.
        if (filterAdapter != null && activeFilters != null && activeFilters.size() > 0) {
            setFilterIcon(true);
        }

        // Checks the sort item matching sortColumn; any unknown column falls back to "newly
        // added".
        if (sortColumn.equalsIgnoreCase("firstName")) {
            MenuItem item = menu.findItem(R.id.sort_AZ);
            item.setChecked(true);
        } else if (sortColumn.equalsIgnoreCase("modifiedDate")) {
            MenuItem item = menu.findItem(R.id.sort_last_modified);
            item.setChecked(true);
        } else if (sortColumn.equalsIgnoreCase("createdDate")) {
            MenuItem item = menu.findItem(R.id.sort_newly_added);
            item.setChecked(true);
        } else {
            MenuItem item = menu.findItem(R.id.sort_newly_added);
            item.setChecked(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup order matters: initFields, then the saved sort, view lookups, restoreFilters,
        // refreshFilterVisibility, and only then the first fetch, so the first request carries the
        // saved filters and sort.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.my_lead_fragment, container, false);
        initFields();
        sortOrder = prefs.getLeadSortingKey();
        sortColumn = prefs.getLeadSortingValue();
        ProgressBar pb = rootView.findViewById(R.id.progress_more);
        pb.setVisibility(View.GONE);
        LinearLayout ll = rootView.findViewById(R.id.ll_bottom_progress_view);
        ll.setVisibility(View.GONE);
        noDataText = rootView.findViewById(R.id.tvNoDataFound);
        emptyLayout = rootView.findViewById(R.id.lv_lead_msg);

        TextView callBackDua = rootView.findViewById(R.id.tvCallBackDua);
        leadRecycler = rootView.findViewById(R.id.lv_myLead);

        leadLayoutManager = new LinearLayoutManager(getContext());
        leadRecycler.setLayoutManager(leadLayoutManager);
        // Pads the list bottom by the parent's add button height plus 20 px so the last row can
        // scroll clear of the button. The listener removes itself after the first layout.
        if (getParentFragment() != null) {
            MyLeadContainerFragment leadContainerFragment = (MyLeadContainerFragment) getParentFragment();
            leadContainerFragment.addLeadButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getParentFragment() != null) {
                        MyLeadContainerFragment leadContainerFragment = (MyLeadContainerFragment) getParentFragment();
                        leadContainerFragment.addLeadButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int buttonHeight = leadContainerFragment.addLeadButton.getMeasuredHeight();
                        leadRecycler.setPadding(0, 0, 0, buttonHeight + (20));
                    }
                }
            });
        }

        filterRecycler = rootView.findViewById(R.id.rv_lead_filter);
        LinearLayoutManager filterLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        filterRecycler.setLayoutManager(filterLayoutManager);

        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);

        restoreFilters();
        refreshFilterVisibility();
        // Offline at creation: the empty layout shows and no fetch starts; onRefresh or
        // loadLeadsIfEmpty can load later.
        if (!new NetworkStatus(getActivity()).isConnected()) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            fetchLeads();
        }

        callBackDua.setVisibility(View.GONE);

        leadRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Triggers when the last item is visible, loading is false and the item count has
                // reached listOffset. Example: with 50 rows loaded, listOffset goes from 0 to 50
                // and page 1 is requested. With fewer than 50 rows no request is sent, and loading
                // stays true until a refresh or reload resets it.
                int visibleItemCount = leadLayoutManager.getChildCount();
                int totalItemCount = leadLayoutManager.getItemCount();
                int pastVisibleItems = leadLayoutManager.findFirstVisibleItemPosition();
                if (!loading && (visibleItemCount + pastVisibleItems) >= totalItemCount && totalItemCount >= listOffset) {
                    loading = true;
                    listOffset += 50;
                    if (leads != null && leads.size() >= 50) {
                        pageNo++;
                        fetchLeads();
                    }
                }
            }
        });

        // Listens for "com.biz.lead.update" so an edited lead can replace its row; onDestroyView
        // unregisters it.
        if (getActivity() != null && updateReceiver != null) {
            CallUtils.registerAppReceiver(getActivity(), updateReceiver, new IntentFilter("com.biz.lead.update"));
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering throws when the receiver was never registered; the catch absorbs that.
        try {
            if (updateReceiver != null && getContext() != null) {
                getContext().unregisterReceiver(updateReceiver);
            }
        } catch (Exception E) {
            E.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Empties the shared static list so a later instance does not show stale rows.
        clearLeadCache();
        super.onDestroy();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each sort item checks itself and unchecks the other two. It reloads only when rows are
        // present, so an empty list keeps the old sort stored.
        switch (item.getItemId()) {
            case R.id.sort_AZ:
                item.setChecked(true);
                MenuItem logItem = menu.findItem(R.id.sort_last_modified);
                logItem.setChecked(false);
                logItem = menu.findItem(R.id.sort_newly_added);
                logItem.setChecked(false);
                if (leads != null && leads.size() > 0) {
                    reloadLeads("asc", "firstName");
                }
                break;

            case R.id.sort_last_modified:
                item.setChecked(true);
                logItem = menu.findItem(R.id.sort_AZ);
                logItem.setChecked(false);
                logItem = menu.findItem(R.id.sort_newly_added);
                logItem.setChecked(false);
                if (leads != null && leads.size() > 0) {
                    reloadLeads("desc", "modifiedDate");
                }
                break;
            case R.id.sort_newly_added:
                item.setChecked(true);
                logItem = menu.findItem(R.id.sort_last_modified);
                logItem.setChecked(false);
                logItem = menu.findItem(R.id.sort_AZ);
                logItem.setChecked(false);
                if (leads != null && leads.size() > 0) {
                    reloadLeads("desc", "createdDate");
                }
                break;
            // Before opening search, rebuilds selectedStatuses from the Status chips, and builds
            // statusOptionsWithBlank without the "Select Status" placeholder plus a trailing
            // "(Blank)" choice that buildLeadParams sends as EMPTY_STRING. This happens only when
            // statuses have loaded.
            case R.id.menu_search:
                if (new NetworkStatus(getActivity()).isConnected()) {
                    if (statusOptions != null && statusOptions.size() > 0) {
                        if (selectedStatuses != null) {
                            selectedStatuses.clear();
                        } else {
                            selectedStatuses = new ArrayList<>();
                        }
                        if (activeFilters != null && activeFilters.size() > 0) {
                            for (int i = 0; i < activeFilters.size(); i++) {
                                if (activeFilters.get(i) != null && "Status".equals(activeFilters.get(i).getKey())) {
                                    selectedStatuses.add(activeFilters.get(i).getValue().trim());
                                }
                            }
                        }
                        statusOptionsWithBlank.clear();
                        for (int i = 0; i < statusOptions.size(); i++) {
                            if (!statusOptions.get(i).getName().equalsIgnoreCase("Select Status")) {
                                statusOptionsWithBlank.add(statusOptions.get(i));
                            }
                        }
                        statusOptionsWithBlank.add(new LeadStatus("(Blank)", "", false));
                    }

                    if (selectedTags == null) {
                        selectedTags = new ArrayList<>();
                    }

                    openAdvancedSearch();

                } else {
                    Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();

                }
                break;
        }
        // true is returned for every item, including unknown ones, so none is passed on to other
        // handlers.
        return true;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Schedules verifyCallStatus 6 seconds after returning from a call placed here.
        // LeadUpdateReceiver cancels it if an update broadcast arrives first.
        if (awaitingCallLog && selectedPosition >= 0) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.postDelayed(() -> verifyCallStatus(), 6000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Placing a call pauses the fragment, which turns the call-initiated flag into the
        // awaiting-log flag that onResume acts on.
        if (callInitiated) {
            awaitingCallLog = true;
            callInitiated = false;
        }
    }

    @Override
    public void onRefresh() {
        // Resets paging and clears visible rows. When online, it syncs call logs and fetches
        // again; when offline, it only stops the spinner.
        pageNo = 0;
        loading = false;
        listOffset = 0;
        if (filterAdapter != null) {
            filterRecycler.post(() -> refreshFilterItemsOnRefresh());
            setFilterIcon(activeFilters != null && activeFilters.size() > 0);
        }

        if (leads.size() > 0) {
            leads.clear();
            leadAdapter.notifyDataSetChanged();
        }
        if (new NetworkStatus(getActivity()).isConnected()) {
            syncCallLogs(getActivity());
            fetchLeads();
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Reloads leads with the current sort order.
     */
    public void refreshLeads() {
        reloadLeads(sortOrder, sortColumn);
    }

    public void loadLeadsIfEmpty(boolean isVisibleToUser) {
        // Used when the tab becomes visible; pendingReload stops it racing the reload started from
        // the search result.
        if (isVisibleToUser && leads != null && leads.size() == 0 && !pendingReload) {
            fetchLeads();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Search result: rebuilds every chip in a fixed order. Text fields come first, then
        // statuses, tags and created date, and the not-contacted chips last. The list is cleared
        // in place, so the chip adapter keeps its reference.
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    activeFilters.clear();
                    firstName = data.getStringExtra("first_name");
                    lastName = data.getStringExtra("last_name");
                    phoneNumber = data.getStringExtra("number");
                    serialNumber = data.getStringExtra("serialNumber");
                    // Dates arrive as milliseconds, and 0 means not set, which becomes null. Only
                    // a start date gives a single-date chip; an end date alone gets no chip.
                    long createdFromMillis = data.getLongExtra("fromCreatedDate", 0);
                    long createdToMillis = data.getLongExtra("toCreatedDate", 0);

                    if (firstName.trim().length() > 0) {
                        activeFilters.add(new FilterItem("First Name", firstName));
                    }
                    if (lastName.trim().length() > 0) {
                        activeFilters.add(new FilterItem("Last Name", lastName));
                    }
                    if (phoneNumber.trim().length() > 0) {
                        activeFilters.add(new FilterItem("Phone Number", phoneNumber));
                    }
                    if (!CallUtils.isBlankText(serialNumber)) {
                        activeFilters.add(new FilterItem("Serial Number", serialNumber));
                    }


                    selectedStatuses = data.getStringArrayListExtra("statusList");
                    restoreStatusFilters();

                    selectedTags = data.getStringArrayListExtra("selectedTagList");
                    restoreTagFilters();


                    createdFrom = (createdFromMillis != 0 ? DateUtils.formatMillis(createdFromMillis, "yyyy-MM-dd") : null);
                    createdTo = (createdToMillis != 0 ? DateUtils.formatMillis(createdToMillis, "yyyy-MM-dd") : null);

                    if (!CallUtils.isBlankText(createdFrom) && !CallUtils.isBlankText(createdTo)) {
                        activeFilters.add(new FilterItem("Created Date", createdFrom + " to " + createdTo));
                    } else if (!CallUtils.isBlankText(createdFrom)) {
                        activeFilters.add(new FilterItem("Created Date", createdFrom));
                    }

                    prefs.saveString("CREATE_DATE_START_DATE", createdFrom);
                    prefs.saveString("CREATE_DATE_END_DATE", createdTo);
                    restoreNotContactedFilter();
                    refreshFilterVisibility();
                    // Set before the reload so loadLeadsIfEmpty does not start a second fetch
                    // while the list is empty.
                    pendingReload = true;
                    prefs.saveItemList("MY_LEAD_FILTER", activeFilters);
                    reloadLeads(sortOrder, sortColumn);
                }
            } else if (resultCode == 7430) {
                try {
                    Fragment leadFragment = getParentFragment();
                    if (leadFragment instanceof MyLeadContainerFragment && ((MyLeadContainerFragment) leadFragment).viewPager != null) {
                        ((MyLeadContainerFragment) leadFragment).viewPager.setCurrentItem(2);
                        leadFragment.onActivityResult(7431, Activity.RESULT_OK, data);
                    }
                } catch (Exception E) {
                    E.printStackTrace();
                }
            }
        } else if (requestCode == 113) {
            if (resultCode == Activity.RESULT_OK) {
                LeadAdapter.selectedRow = -1;
                refreshLeads();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for callLead, setFilterIcon and the row listeners, which use it instead of
        // getContext().
        this.context = context;
    }


    /**
     * Replaces the row at selectedPosition with the "lead_obj" parcel from an update broadcast.
     */
    private class LeadUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                if (intent.getAction() != null && intent.getParcelableExtra("lead_obj") != null) {
                    LeadModel dataObj = intent.getParcelableExtra("lead_obj");
                    if (selectedPosition > -1) {
                        if (handler != null) {
                            // Drops every pending task on the handler, including a scheduled
                            // verifyCallStatus, so the call log check does not overwrite the
                            // broadcast data.
                            handler.removeCallbacksAndMessages(null);
                        }
                        if (leads != null && leads.size() > 0 && dataObj != null) {
                            leads.set(selectedPosition, dataObj);
                            if (leadAdapter != null) {
                                leadAdapter.notifyDataSetChanged();
                            }
                        }
                        // Reset after handling so a later broadcast does not write into the same
                        // row.
                        selectedPosition = -1;
                    }
                }
            } catch (Exception E) {
                E.printStackTrace();
            }
        }
    }
}
