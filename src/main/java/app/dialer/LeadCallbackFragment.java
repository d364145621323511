/*
 * Shows the scheduled call-back leads for each connected SIM that has a company code and number,
 * in a paged list grouped under date headers by call-back time. Filters chosen in the advanced
 * search screen become chips, are saved in preferences, and go to the lead API as parallel column
 * and value lists. Removing a chip, finishing a search or pulling to refresh resets paging to page
 * 0 and reloads on a worker thread, and replies are appended to the static leads list that the
 * static adapter renders. After a call placed from a row, onStop, onResume and a delayed call-log
 * check copy the newest matching log entry into that lead, and an update broadcast replaces or
 * removes the selected row.
 */
package app.dialer;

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
import android.widget.ImageView;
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
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.Widget.HeaderItemDecoration;
import com.rallevo.callyzerbiz.activity.MainActivity;
import com.rallevo.callyzerbiz.activity.MyLeadAdvanceSearchActivity;
import com.rallevo.callyzerbiz.activity.MyLeadCallbackDuaActivity;
import com.rallevo.callyzerbiz.activity.MyLeadDetailActivity;
import com.rallevo.callyzerbiz.activity.MyLeadEditFormActivity;
import com.rallevo.callyzerbiz.activity.NotesActivity;

import app.adapter.LeadAdapter;
import app.adapter.LeadFilterAdapter2;
import app.calllog.db.CallLogDbHelper;
import app.call.util.AppPreferences;
import app.call.util.SyncCallHistory;
import app.call.util.CallFormatUtils;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.DialogHelper;
import app.call.util.NetworkStatus;
import app.call.util.NotificationHelper;
import app.api.ApiCallServices;
import app.callback.CallStateListener;
import app.callback.CallbackAdapter;
import app.model.CallLogDetailsItem;
import app.model.FilterItem;
import app.model.LeadModel;
import app.model.SimDetails;
import app.parser.LeadParser;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OnRefreshListener lets the swipe container call onRefresh directly when the user
 * pulls down.
 */
public class LeadCallbackFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    Context appContext;
    private String logTag = "FragmentMyLeadCallbacksTab";
    private AppPreferences preferences;
    /**
     * Public and static, so the list is reached through the class and outlives a single view;
     * initFields replaces it on every onCreateView, and the adapter and the header decoration both
     * read this list, so every change must be followed by a notify.
     */
    public static ArrayList<LeadModel> leads;
    private ArrayList<String> statusFilters;
    /**
     * Row index of the lead a call was started from, or -1 for none; startCall sets it, while
     * openCallBackDua and LeadUpdateReceiver reset it, and checkCallLogAfterCall and the receiver
     * read it.
     */
    public static int selectedIndex = -1;
    private ProgressDialog progressDialog;
    /**
     * Set in onStop when a number was dialled, or when the due list was opened; onResume reads it
     * to decide whether to check the call log or refresh the due text.
     */
    private boolean pendingCallReturn = false;
    private ImageView refreshImageView;
    private CallLogDbHelper database;
    private String selectedNumber;
    private ArrayList<FilterItem> activeFilters;
    public static LeadAdapter leadAdapter;
    /**
     * Empty means the filter is not set; onActivityResult may store null in fromDate and toDate,
     * which is why fetchLeads checks for null before trimming.
     */
    private String firstName = "", lastName = "", phoneNumber = "", fromDate = "", toDate = "";
    /**
     * Today's date as yyyy-MM-dd, written by resetTodayDate and sent as fromDate by fetchDueCount.
     */
    public String todayDate = "";
    private ArrayList<String> tagFilters;

    /**
     * companyCode and mobile identify the SIM whose request is being built; sortField and
     * sortOrder are only stored by resetAndReload and passed back into it.
     */
    private String companyCode = "", mobile = "", sortField = "", sortOrder = "";
    private LinearLayoutManager layoutManager;
    /**
     * offset grows by 50 each time the scroll listener reaches the end, and pageNumber is sent as
     * pageNo, with 0 meaning a fresh load.
     */
    private int offset = 0, pageNumber = 0;
    /**
     * loadingMore stops the scroll listener from asking twice, initialLoading makes fetchLeads
     * show the blocking dialog, and firstErrorPending silences the first errorCode 3 reply.
     */
    private boolean loadingMore = false, initialLoading = false, firstErrorPending = true;
    private TextView noDataText, noMoreRecordText, dueCountText;
    private ProgressBar moreProgressBar;
    private LinearLayout bottomProgressView, emptyStateLayout;
    private RecyclerView filterRecyclerView, leadRecyclerView;
    private LeadFilterAdapter2 filterAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Stays -1 until a due-count reply arrives; updateDueText shows the banner only for values
     * above 0.
     */
    public static int dueCount = -1;
    private LeadUpdateReceiver leadUpdateReceiver;
    private String createdFromDate = "", createdToDate = "";
    public static String screenTitle = "";

    private Menu optionsMenu;
    /**
     * Taken from recordsTotal in each reply and lowered by one when LeadUpdateReceiver removes a
     * row; it is shown in the title of the container's second tab.
     */
    private int totalLeadCount;
    private String serialNumber = "";
    private MenuItem filterMenuItem;
    /**
     * Bound to the main looper so code running on the loader thread can post its view changes.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is set on the loader thread and read in the response handler, which runs
     * on another thread.
     */
    private volatile boolean clearOnFirstReply = false;

    /**
     * Copies the first call-log entry into the lead at selectedIndex: duration as formatted text
     * and as seconds, call type, time, dialled number and the SIM's user name, while note and
     * status are blanked. The caller name comes from userJsonByMobile keyed by the lead's SIM
     * number; a missing entry leaves it empty. Clearing selectedNumber and pendingCallReturn at
     * the end means one call is applied only once. Callers must pass a non-empty list and hold a
     * valid selectedIndex.
     */
    private void applyLatestCallLog(List<CallLogDetailsItem> callLogs) {
        String simNumber = leads.get(selectedIndex).simNumber;
        String userName = "";
        try {
            JSONObject json = userJsonByMobile.get(simNumber);
            userName = json.getString("Username");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            LeadModel lead = leads.get(selectedIndex);
            // The duration string is parsed before any field is written, so a non-numeric duration
            // throws into the catch below and leaves the lead unchanged.
            lead.duration = CallFormatUtils.formatSeconds(Integer.parseInt(callLogs.get(0).getDuration()));
            lead.durationInSecond = Long.parseLong(callLogs.get(0).getDuration());
            lead.callerName = userName;
            lead.callType = callLogs.get(0).getCallType();
            lead.callerNumber = simNumber;
            lead.lastCallTime = callLogs.get(0).getDateTime();
            lead.toNumber = callLogs.get(0).getPhoneNumber();
            lead.note = "";
            lead.callStatus = "";
            // Only outgoing calls count as an attempt; an incoming or missed entry keeps
            // noOfAttempts as it was.
            if (lead.callType.equals("Outgoing")) {
                lead.noOfAttempts = leads.get(selectedIndex).noOfAttempts + 1;
            }
            leads.set(selectedIndex, lead);
            leadAdapter.notifyDataSetChanged();
            selectedNumber = "";
            pendingCallReturn = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Response handlers and loader code may call this from any thread, so the dismiss is posted to
     * the main looper.
     */
    private void postDismissProgress() {
        mainHandler.post(() -> dismissProgress());
    }

    /**
     * On page 0 a new adapter and row listener are built over leads and attached; on later pages
     * the rows were already appended to the same list, so only a notify is posted. Each page-0
     * reply that adds rows calls this, so with several SIMs the adapter is rebuilt once per reply.
     */
    private void setupLeadAdapter() {
        if (pageNumber == 0) {
            LeadCallbackFragment.leadAdapter = new LeadAdapter(LeadCallbackFragment.this.getActivity(), leads, getString(R.string.scheduled_calls_title));
           // Each callback gets a row position, checks that it lies inside leads and that the
           // fragment still has an activity, and then starts that row's action; the actions are
           // chosen by the code in each method.
           LeadCallbackFragment.leadAdapter.setListener(new CallStateListener() {
                @Override
                public void onRinging(int positionRecord) {
                    // Guards against positions that went stale when the list was cleared or
                    // shortened between the tap and this call.
                    if (positionRecord > -1 && leads.size() > 0 && positionRecord < leads.size()) {
                        if (leads.get(positionRecord) != null && LeadCallbackFragment.this.getActivity() != null) {
                            // Opens NotesActivity with the whole lead as the "data1" extra and
                            // this screen's title as "from".
                            Intent intent = new Intent(LeadCallbackFragment.this.getActivity(), NotesActivity.class);
                            intent.putExtra("data1", leads.get(positionRecord));
                            intent.putExtra("from", getString(R.string.scheduled_calls_title));
                            LeadCallbackFragment.this.getActivity().startActivity(intent);
                        }
                    }
                }

                @Override
                public void onAnswered(int positionRecord) {
                    if (positionRecord > -1 && leads.size() > 0 && positionRecord < leads.size()) {
                        // Dialling needs a non-blank primary number; with an alternate number the
                        // user first picks which one to call.
                        if (leads.get(positionRecord) != null && !CallUtils.isBlankText(leads.get(positionRecord).number) && LeadCallbackFragment.this.getActivity() != null) {
                            if (!CallUtils.isBlankText(leads.get(positionRecord).alterNumber)) {
                                showNumberPicker("CALL", positionRecord);
                            } else {
                                // The number gets a "+" and the country code when one is set, e.g.
                                // code "91" and number " 98765 " give "+9198765"; without a code
                                // the trimmed number is used as it is.
                                startCall(!CallUtils.isBlankText(leads.get(positionRecord).countryCode) ? "+" + leads.get(positionRecord).countryCode + leads.get(positionRecord).number.trim() : leads.get(positionRecord).number.trim(), positionRecord);
                            }
                        }
                    }
                }

                @Override
                public void onMissed(int positionRecord) {
                    if (positionRecord > -1 && leads.size() > 0 && positionRecord < leads.size()) {
                        if (leads.get(positionRecord) != null && LeadCallbackFragment.this.getActivity() != null) {
                            // Opens the edit form for the lead, passing the lead and this screen's
                            // title the same way as the notes screen.
                            Intent addCallIntent = new Intent(LeadCallbackFragment.this.getActivity(), MyLeadEditFormActivity.class);
                            addCallIntent.putExtra("data1", leads.get(positionRecord));
                            addCallIntent.putExtra("from", getString(R.string.scheduled_calls_title));
                            LeadCallbackFragment.this.getActivity().startActivity(addCallIntent);
                        }
                    }
                }

                @Override
                public void onRejected(int positionRecord) {
                    if (positionRecord > -1 && leads.size() > 0 && positionRecord < leads.size()) {
                        if (leads.get(positionRecord) != null && LeadCallbackFragment.this.getActivity() != null) {
                            // Copying needs a primary number; with an alternate number the picker
                            // chooses which one lands on the clipboard.
                            if (!CallUtils.isBlankText(leads.get(positionRecord).number)) {
                                if (!CallUtils.isBlankText(leads.get(positionRecord).alterNumber)) {
                                    showNumberPicker("COPY_NUMBER", positionRecord);
                                } else {
                                    CallUtils.copyToClipboard(LeadCallbackFragment.this.getActivity(), !CallUtils.isBlankText(leads.get(positionRecord).countryCode) ? "+" + leads.get(positionRecord).countryCode + leads.get(positionRecord).number.trim() : leads.get(positionRecord).number.trim());
                                }
                            }
                        }
                    }
                }

                @Override
                public void onOutgoing(int positionRecord) {
                    if (positionRecord > -1 && leads.size() > 0 && positionRecord < leads.size()) {
                        if (leads.get(positionRecord) != null && LeadCallbackFragment.this.getActivity() != null) {
                            // Sends an ACTION_SEND intent with the trimmed email as recipient; if
                            // no activity can handle it, or the lead has no email, a toast is
                            // shown instead.
                            if (!CallUtils.isBlankText(leads.get(positionRecord).email)) {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("plain/text");
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{leads.get(positionRecord).email.trim()});
                                if (intent.resolveActivity(LeadCallbackFragment.this.getActivity().getPackageManager()) != null) {
                                    appContext.startActivity(intent);
                                } else {
                                    Toast.makeText(appContext, getString(R.string.intent_action_error), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(appContext, getString(R.string.lead_email_not_available), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }

                @Override
                public void onEnded(int positionRecord) {
                    if (positionRecord > -1 && leads.size() > 0 && positionRecord < leads.size()) {
                        if (LeadCallbackFragment.this.getActivity() != null) {
                            // With an alternate number the picker chooses the target; otherwise
                            // the messaging dialog gets the lead's SIM number and the formatted
                            // primary number.
                            if (!CallUtils.isBlankText(leads.get(positionRecord).alterNumber)) {
                                showNumberPicker("WP_SENT", positionRecord);
                            } else {
                                DialogHelper helper = new DialogHelper();
                                helper.showWhatsappDialog(LeadCallbackFragment.this.getActivity(), leads.get(positionRecord).simNumber, !CallUtils.isBlankText(leads.get(positionRecord).countryCode) ? "+" + leads.get(positionRecord).countryCode + leads.get(positionRecord).number.trim() : leads.get(positionRecord).number.trim());
                            }
                        }
                    }
                }

                @Override
                public void onRecording(int positionRecord) {
                    if (positionRecord > -1 && leads.size() > 0 && positionRecord < leads.size()) {
                        if (leads.get(positionRecord) != null && LeadCallbackFragment.this.getActivity() != null) {
                            // The detail screen also gets the row position as "selectedPosition"
                            // along with the lead and screen name.
                            Intent detailIntent = new Intent(LeadCallbackFragment.this.getActivity(), MyLeadDetailActivity.class);
                            detailIntent.putExtra("data1", leads.get(positionRecord));
                            detailIntent.putExtra("selectedPosition", positionRecord);
                            detailIntent.putExtra("screenName", getString(R.string.scheduled_calls_title));
                            LeadCallbackFragment.this.getActivity().startActivity(detailIntent);
                        }
                    }
                }
            });
            leadRecyclerView.setAdapter(leadAdapter);
        } else {
            // Posting the notify to the list view runs it on the main thread after the current
            // layout pass, which matters because this path may follow a reply for a later page.
            leadRecyclerView.post(() -> {
                if (leadAdapter != null) {
                    leadAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Builds the request for the SIM held in companyCode and mobile and the current pageNumber,
     * then sends it; it runs on the loader thread and posts every view change. Text filters,
     * status, serial number, tags and created dates go into the searchColName and searchColValue
     * lists, while the reminder date range goes in separate fromDate, toDate and dateCondition
     * params. Replies go to onLeadsResponse and failures to onLeadsError.
     */
    private void fetchLeads() {
        Map<String, String> params = new HashMap<>();
        params.put("companyCode", companyCode.trim());
        params.put("mobile", mobile.trim());
        params.put("pageNo", String.valueOf(pageNumber));
        // Page size 50 is matched by the fewer-than-50 check in onLeadsResponse and by the 50-row
        // step in the scroll listener.
        params.put("length", String.valueOf(50));
        try {
            // Column names and their values are sent as two parallel comma-separated lists
            String filterColumns = "";
            String filterValues = "";
            if (this.firstName != null && this.firstName.trim().length() > 0) {
                filterColumns += "firstName";
                // Commas inside a value are turned into spaces so the value list keeps one entry
                // per column, e.g. "Smith, Jr" becomes "Smith  Jr".
                filterValues += firstName.trim().replace(",", " ");
            }
            if (this.lastName != null && this.lastName.trim().length() > 0) {
                // A separator is added only when an earlier filter already wrote something, so the
                // lists never start with a comma.
                if (filterColumns.length() > 0 && filterValues.length() > 0) {
                    filterColumns += ",";
                    filterValues += ",";
                }
                filterColumns += "lastName";
                filterValues += lastName.trim().replace(",", " ");
            }
            if (this.phoneNumber != null && this.phoneNumber.trim().length() > 0) {
                if (filterColumns.length() > 0 && filterValues.length() > 0) {
                    filterColumns += ",";
                    filterValues += ",";
                }
                filterColumns += "number";
                filterValues += phoneNumber.trim().replace(",", " ");
            }
            if (statusFilters != null && statusFilters.size() > 0) {
                for (int i = 0; i < statusFilters.size(); i++) {
                    statusFilters.set(i, statusFilters.get(i).trim());
                }
                // Several statuses travel as one value joined by ";" and the "(Blank)" chip is
                // sent as EMPTY_STRING, e.g. ["Hot", "(Blank)"] becomes "Hot;EMPTY_STRING".
                String joinedStatus = TextUtils.join(";", statusFilters);
                joinedStatus = joinedStatus.replace("(Blank)", "EMPTY_STRING");
                if (filterColumns.length() > 0 && filterValues.length() > 0) {
                    filterColumns += ",";
                    filterValues += ",";
                }
                filterColumns += "status";
                filterValues += joinedStatus;
            }
            if (!CallUtils.isBlankText(serialNumber)) {
                if (filterColumns.length() > 0 && filterValues.length() > 0) {
                    filterColumns += ",";
                    filterValues += ",";
                }
                filterColumns += "searchBySrNo";
                filterValues += serialNumber;
            }
            if (fromDate != null && fromDate.trim().length() > 0) {
                // The stored date is parsed and formatted with the same yyyy-MM-dd pattern before
                // being sent, so only a value in that form reaches the request.
                String formattedDate = DateUtils.formatTimestamp(DateUtils.parseMillis("yyyy-MM-dd", fromDate), "yyyy-MM-dd");
                params.put("fromDate", formattedDate);
            }
            if (toDate != null && toDate.trim().length() > 0) {
                String formattedDate = DateUtils.formatTimestamp(DateUtils.parseMillis("yyyy-MM-dd", toDate), "yyyy-MM-dd");
                params.put("toDate", formattedDate);
            }
            // Both dates give "between", only a from date gives "after", and only a to date gives
            // "before"; with neither no dateCondition is sent. Because resetTodayDate sets
            // fromDate to today, a load with no reminder filter asks for call-backs after today's
            // date.
            if (!CallUtils.isBlankText(fromDate) && !CallUtils.isBlankText(toDate)) {
                params.put("dateCondition", "between");
            } else if (!CallUtils.isBlankText(fromDate) && TextUtils.isEmpty(toDate)) {
                params.put("dateCondition", "after");
            } else if (TextUtils.isEmpty(fromDate) && !CallUtils.isBlankText(toDate)) {
                params.put("dateCondition", "before");
            }
            if (tagFilters != null && tagFilters.size() > 0) {
                for (int i = 0; i < tagFilters.size(); i++) {
                    tagFilters.set(i, tagFilters.get(i).trim());
                }
                String joinedTags = TextUtils.join(";", tagFilters);
                if (filterColumns.length() > 0 && filterValues.length() > 0) {
                    filterColumns += ",";
                    filterValues += ",";
                }
                filterColumns += "tags";
                filterValues += joinedTags;
            }
            // The created-date filter only applies when a start date is set; with no end date,
            // today's date is used as toCreatedDate.
            if (!CallUtils.isBlankText(createdFromDate)) {
                if (filterColumns.length() > 0 && filterValues.length() > 0) {
                    filterColumns += ",";
                    filterValues += ",";
                }
                filterColumns += "fromCreatedDate";
                filterValues += DateUtils.formatTimestamp(DateUtils.parseMillis("yyyy-MM-dd", createdFromDate), "yyyy-MM-dd");
                String toCreatedDate = "";
                if (!CallUtils.isBlankText(createdToDate)) {
                    toCreatedDate = DateUtils.formatTimestamp(DateUtils.parseMillis("yyyy-MM-dd", createdToDate), "yyyy-MM-dd");
                } else {
                    toCreatedDate = DateUtils.formatTimestamp(DateUtils.currentMillis(), "yyyy-MM-dd");
                }
                if (!CallUtils.isBlankText(toCreatedDate)) {
                    if (filterColumns.length() > 0 && filterValues.length() > 0) {
                        filterColumns += ",";
                        filterValues += ",";
                    }
                    filterColumns += "toCreatedDate";
                    filterValues += toCreatedDate;
                }
            }
            params.put("searchColName", filterColumns.trim());
            params.put("searchColValue", filterValues.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Later pages show the footer spinner; page 0 hides it and shows the blocking dialog only
        // when resetAndReload set initialLoading.
        if (pageNumber > 0) {
            mainHandler.post(() -> showBottomProgress());
        } else {
            mainHandler.post(() -> hideBottomProgress());
            if (initialLoading) {
                postShowProgress();
            }
        }
        // The full param map is written through ErrorLogger before every lead request.
        new ErrorLogger(getActivity(), " Call back screen api params " + params);
        // requireActivity throws if the fragment is no longer attached; that exception is caught
        // in loadLeadsForCompanies.
        ApiCallServices.getLeadData(requireActivity(), params,
                response -> onLeadsResponse(response),
                error -> onLeadsError(error));
    }

    /**
     * Runs on the main thread through updateDueCount; e.g. a dueCount of 3 shows "There are (3)
     * leads due to call", while 0 or -1 hides the banner.
     */
    private void updateDueText() {
        if (dueCount > 0) {
            dueCountText.setVisibility(View.VISIBLE);
            dueCountText.setText("There are (" + dueCount + ") leads due to call");
        } else {
            dueCountText.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the chip row over activeFilters; tapping a chip clears the filter field that chip
     * stands for, then removeFilter drops the chip, saves the list and reloads from page 0.
     */
    private void setupFilterAdapter() {
        filterAdapter = new LeadFilterAdapter2(getContext(), activeFilters, new LeadFilterAdapter2.LeadFilterListener() {
            @Override
            public void onFilterSelected(int position) {
                switch (activeFilters.get(position).getKey()) {
                    case "Status":
                        // Removes the first status equal to the chip's text, so a list holding the
                        // same status twice keeps one copy.
                        statusFilters.remove(activeFilters.get(position).getValue());
                        removeFilter(position);
                        break;
                    case "Tags":
                        tagFilters.remove(activeFilters.get(position).getValue());
                        removeFilter(position);
                        break;
                    case "First Name":
                        firstName = "";
                        removeFilter(position);
                        break;
                    case "Last Name":
                        lastName = "";
                        removeFilter(position);
                        break;
                    case "Phone Number":
                        phoneNumber = "";
                        removeFilter(position);
                        break;
                    case "Reminder Date":
                    case "Call Back Date":
                        fromDate = "";
                        toDate = "";
                        preferences.saveString("CALL_BACK_START_DATE", fromDate);
                        preferences.saveString("CALL_BACK_END_DATE", toDate);
                        // Clearing the reminder date chip puts fromDate back to today, so the list
                        // returns to the default after-today filter rather than to no date limit.
                        resetTodayDate();
                        removeFilter(position);
                        break;
                    case "Serial Number":
                        serialNumber = "";
                        removeFilter(position);
                        break;
                    case "Created Date":
                        createdFromDate = "";
                        createdToDate = "";
                        // The created-date bounds are kept in their own preference keys, which
                        // loadFilters reads back to rebuild the chip.
                        preferences.saveString("CREATE_DATE_START_DATE", createdFromDate);
                        preferences.saveString("CREATE_DATE_END_DATE", createdToDate);
                        removeFilter(position);
                        break;
                }
            }
        });
        filterRecyclerView.setAdapter(filterAdapter);
        filterRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the due count from the "data" field as a string, stores it in the static dueCount and
     * posts the banner update; a JSON error leaves the old count.
     */
    private void onDueCountResponse(String response) {
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                dueCount = Integer.parseInt(json.getString("data"));
                updateDueCount();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For a ClientError the response body is decoded with the charset from its headers, defaulting
     * to UTF-8, and logged as JSON; other errors log only the message.
     */
    private void onDueCountError(VolleyError error) {
        String errorMessage = "onError: new handle " + error.getMessage();
        NetworkResponse networkResponse = error.networkResponse;
        if ((error instanceof ClientError)) {
            try {
                String jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiError = logTag + " APi appLeadCallBackTotalDue  " + jsonObject;
                new ErrorLogger(getContext(), apiError);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                new ErrorLogger(getContext(), logTag + " >> appLeadCallBackTotalDue >> onError >> " + error.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps each SIM phone number to a small JSON object holding its company code and user name;
     * loadLeadsForCompanies fills it, applyLatestCallLog reads it for the caller name.
     */
    private final Map<String, JSONObject> userJsonByMobile = new HashMap<>();

    private void hideBottomProgress() {
        bottomProgressView.setVisibility(View.GONE);
    }

    /**
     * Handles one lead reply: stops the spinners, ends the loading flags, clears the list if this
     * is the first page-0 reply, updates the tab title from recordsTotal, appends the parsed leads
     * and refreshes the adapter. With several SIMs each reply overwrites totalLeadCount, so the
     * tab shows the count from whichever reply arrived last.
     */
    private void onLeadsResponse(String response) {
        swipeRefreshLayout.setRefreshing(false);
        postDismissProgress();

        initialLoading = false;
        bottomProgressView.setVisibility(View.GONE);
        loadingMore = false;
        try {
            if (pageNumber == 0 && clearOnFirstReply) {
                clearOnFirstReply = false;
                leads.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                // recordsTotal arrives as a string and is parsed; a missing field throws
                // JSONException and the reply's rows are not added.
                totalLeadCount = Integer.parseInt(jsonResponse.getString("recordsTotal"));
                MyLeadContainerFragment.tabLayout.getTabAt(1).setText(getString(R.string.scheduled_calls_title) + " (" + totalLeadCount + ")");

                JSONObject dataObject = jsonResponse.getJSONObject("data");
                JSONArray leadArray = dataObject.getJSONArray("leadDataDtos");
                if (leadArray.length() > 0) {
                    // A page with fewer than 50 rows is the last one, so the footer shows the
                    // no-more-records text with its spinner hidden.
                    if (leadArray.length() < 50) {
                        bottomProgressView.setVisibility(View.VISIBLE);
                        moreProgressBar.setVisibility(View.GONE);
                        noMoreRecordText.setText(getString(R.string.no_more_record));
                    } else {
                        bottomProgressView.setVisibility(View.GONE);
                    }
                    emptyStateLayout.setVisibility(View.GONE);
                    for (int i = 0; i < leadArray.length(); i++) {
                        JSONObject leadJson = leadArray.getJSONObject(i);
                        // Rows that LeadParser returns as null are skipped, so leads can grow by
                        // fewer than the array length.
                        LeadModel lead = LeadParser.parseLead(leadJson);
                        if (lead != null) {
                            leads.add(lead);
                        }
                    }
                    if (leads != null && leads.size() > 0) {
                        setupLeadAdapter();
                    }
                } else {
                    // An empty later page leaves the rows already shown in place; only page 0
                    // with no rows from another SIM shows the empty state.
                    postDismissProgress();
                    if (pageNumber == 0 && leads.isEmpty()) {
                        noDataText.setText(getString(R.string.schedule_no_lead_available));
                        emptyStateLayout.setVisibility(View.VISIBLE);
                        refreshImageView.setVisibility(View.VISIBLE);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets loadingMore and initialLoading so a later scroll or reload can ask again, and on page
     * 0 shows the no-data text and refresh icon. A ClientError with errorCode "3" is silent the
     * first time and toasts its message afterwards; any other code gives a generic toast;
     * non-client errors are only logged.
     */
    private void onLeadsError(VolleyError error) {
        String errorMessage = "onError: new handle " + error.getMessage();
        try {
            if (pageNumber == 0) {
                noDataText.setText(getString(R.string.schedule_no_lead_available));
                refreshImageView.setVisibility(View.VISIBLE);
            }
            postDismissProgress();
            bottomProgressView.setVisibility(View.GONE);
            loadingMore = false;
            initialLoading = false;
            swipeRefreshLayout.setRefreshing(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NetworkResponse networkResponse = error.networkResponse;
        if ((error instanceof ClientError)) {
            try {
                String jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiError = logTag + " APi appGetLeadData  " + jsonObject;
                new ErrorLogger(getContext(), apiError);
                String errorCode = jsonObject.optString("errorCode");
                if (errorCode.equals("3")) {
                    // firstErrorPending is only ever set to false, so exactly one errorCode 3
                    // reply is silent during this fragment instance's life.
                    if (firstErrorPending) {
                        firstErrorPending = false;
                    } else {
                        Toast.makeText(getActivity(), "" + jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "There is some technical error, please try later", Toast.LENGTH_LONG).show();
                }
            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                new ErrorLogger(getContext(), logTag + " >> appGetLeadData >> onError >> " + error.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showBottomProgress() {
        bottomProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for the number of due call-backs from today's date for the SIM held in companyCode and
     * mobile; it is called only for page 0, once per SIM, and each reply overwrites dueCount.
     */
    private void fetchDueCount() {
        Map<String, String> params = new HashMap<>();
        params.put("companyCode", companyCode.trim());
        params.put("mobile", mobile.trim());
        String formattedDate = DateUtils.formatTimestamp(DateUtils.parseMillis("yyyy-MM-dd", todayDate), "yyyy-MM-dd");
        params.put("fromDate", formattedDate);
        ApiCallServices.getLeadCallBackTotalDue(getActivity(), params,
                response -> onDueCountResponse(response),
                error -> onDueCountError(error));
    }

    private void postShowProgress() {
        mainHandler.post(() -> showProgress());
    }

    /**
     * Runs on a worker thread and sends one lead request per active connected SIM. companyCode and
     * mobile hold the last SIM's values afterwards, and each response goes through the same
     * handler, so with page 0 only the first reply clears the list before adding its rows.
     */
    private void loadLeadsForCompanies() {
        // Reads the connected SIM rows on the loader thread; with none, only the swipe spinner is
        // stopped.
        List<SimDetails> lines = database.getConnectedLeadSims();
        if (lines != null && lines.size() > 0) {
            if (pageNumber == 0) {
                // Set before any request goes out so the first page-0 reply, whichever SIM it is
                // for, clears the old rows.
                clearOnFirstReply = true;
            }
            for (int i = 0; i < lines.size(); i++) {
                SimDetails line = lines.get(i);
                // A SIM is used only when it has a phone number, a company code and is marked
                // connected.
                if (line != null && !CallUtils.isBlankText(line.getPhoneNumber()) && !CallUtils.isBlankText(line.getCompanyCode()) && line.isConnect()) {
                    companyCode = line.getCompanyCode();
                    mobile = line.getPhoneNumber();
                    String userName = line.getUserName();
                    // Stored per number so applyLatestCallLog can later find the user name of the
                    // SIM a lead belongs to.
                    JSONObject userJson = new JSONObject();
                    try {
                        userJson.put("CompanyCode", companyCode);
                        userJson.put("Username", userName);
                        userJsonByMobile.put(mobile, userJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!CallUtils.isBlankText(companyCode) && !CallUtils.isBlankText(mobile)) {
                        try {
                            // Connectivity is checked per SIM; offline SIMs are skipped without
                            // any message, and any exception here, such as from requireContext, is
                            // printed.
                            NetworkStatus status = new NetworkStatus(requireContext());
                            if (status.isConnected()) {
                                // The loading view is posted to the main thread, while fetchLeads
                                // and fetchDueCount run here and post their own view changes.
                                mainHandler.post(() -> showLoadingState());
                                fetchLeads();
                                if (pageNumber == 0) {
                                    fetchDueCount();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            mainHandler.post(() -> stopRefreshing());
        }
    }

    /**
     * Each call starts a new thread, so two quick calls send two sets of requests for the same
     * page.
     */
    private void loadLeadsInBackground() {
        new Thread(() -> loadLeadsForCompanies()).start();
    }

    private void refreshFilterItems() {
        filterAdapter.notifyDataSetChanged();
    }

    /**
     * On page 0 the empty-state area shows the please-wait text with its spinner until a reply
     * hides it or replaces the text.
     */
    private void showLoadingState() {
        try {
            refreshImageView.setVisibility(View.GONE);
            if (pageNumber == 0) {
                noDataText.setText(getString(R.string.please_wait));
                emptyStateLayout.setVisibility(View.VISIBLE);
                moreProgressBar.setVisibility(View.VISIBLE);
                noMoreRecordText.setText(getString(R.string.please_wait));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Offers the lead's primary and alternate numbers, each with "+" and its own country code when
     * set, and sends the chosen text to the given action: "CALL" dials it, "COPY_NUMBER" copies
     * it, and "WP_SENT" opens the messaging dialog with the lead's SIM number. Any exception, such
     * as a stale position, is printed and no dialog appears.
     */
    private void showNumberPicker(final String action, final int position) {
        if (getActivity() != null) {
            try {
                DialogHelper helper = new DialogHelper();
                helper.showSecondaryNumberPopup(getActivity(),
                        getString(R.string.select_number_txt),
                        !CallUtils.isBlankText(leads.get(position).countryCode) ? "+" + leads.get(position).countryCode + leads.get(position).number.trim() : leads.get(position).number.trim(),
                        !CallUtils.isBlankText(leads.get(position).alterCountryCode) ? "+" + leads.get(position).alterCountryCode + leads.get(position).alterNumber.trim() : leads.get(position).alterNumber.trim(),
                        new CallbackAdapter() {
                            @Override
                            public void onMessage(String text) {
                                super.onMessage(text);
                                switch (action) {
                                    case "CALL":
                                        startCall(text.trim(), position);
                                        break;
                                    case "COPY_NUMBER":
                                        CallUtils.copyToClipboard(getActivity(), text);
                                        break;
                                    case "WP_SENT":
                                        DialogHelper helper = new DialogHelper();
                                        helper.showWhatsappDialog(getActivity(), leads.get(position).simNumber, text);
                                        break;
                                }
                            }

                            @Override
                            public void onStart() {
                                // The adapter is refreshed only when the position still fits its
                                // item count.
                                if (leadAdapter != null && leadAdapter.getItemCount() > position) {
                                    leadAdapter.notifyDataSetChanged();
                                }
                                super.onStart();
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshFilterItemsOnRefresh() {
        filterAdapter.notifyDataSetChanged();
    }

    private void dismissProgress() {
        // The dialog is dismissed only while its activity is alive and not finishing.
        if (progressDialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
            progressDialog.dismiss();
        }
    }

    private void showProgress() {
        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
            // No blocking dialog while the swipe spinner is showing, so only one progress
            // indicator appears; the dialog cannot be cancelled by back or outside taps.
            if (!swipeRefreshLayout.isRefreshing()) {
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    /**
     * Runs after the user returns from a call: it looks up the latest call-log entry for
     * selectedNumber and applies it only when the entry's SIM matches the lead's SIM and the entry
     * is newer than the lead's lastCallTime, or the lead has no last call time. Otherwise the
     * adapter is just refreshed.
     */
    private void checkCallLogAfterCall() {
        try {
            if (leads != null && leads.size() > selectedIndex && selectedIndex >= 0) {
                List<CallLogDetailsItem> callLogs = database.getLatestCallLogByNumber(selectedNumber);

                // The SIM comparison ignores case, and an entry made from a different SIM leaves
                // the lead untouched.
                if (callLogs != null && callLogs.size() > 0 && callLogs.get(0).getSimPhoneNumber().equalsIgnoreCase(leads.get(selectedIndex).simNumber)) {
                    try {
                        String leadCallTimeStr = leads.get(selectedIndex).lastCallTime;
                        if (leadCallTimeStr != null && !leadCallTimeStr.equals("null") && leadCallTimeStr.trim().length() > 0) {
                            String newCallTimeStr = callLogs.get(0).getDateTime();
                            // Both times must be in yyyy-MM-dd HH:mm:ss; Locale.ENGLISH keeps
                            // parsing independent of the device language, and a ParseException
                            // leaves the lead as it was.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                            Date leadCallTime = sdf.parse(leadCallTimeStr);
                            Date newCallTime = sdf.parse(newCallTimeStr);
                            // Strictly later only: a lead last called at 10:00:00 and a log entry
                            // at 10:05:00 on the same day is applied, while equal times are not.
                            if (newCallTime != null && newCallTime.after(leadCallTime)) {
                                String logDate = DateUtils.getDayLabel(callLogs.get(0).getDateTime(), "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy");
                                applyLatestCallLog(callLogs);
                            } else {
                                leadAdapter.notifyDataSetChanged();
                            }
                        } else {
                            String newCallTimeStr = callLogs.get(0).getDateTime();
                            if (newCallTimeStr != null && !newCallTimeStr.equals("null") && newCallTimeStr.trim().length() > 0) {
                                applyLatestCallLog(callLogs);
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

    /**
     * Drops the chip at position, saves the shortened list, hides the chip row and shows the plain
     * filter icon once no chips remain, then reloads from page 0 with the current sort.
     */
    private void removeFilter(int position) {
        if (filterAdapter != null) {
            activeFilters.remove(position);
            preferences.saveItemList("CALL_BACK_LEAD_FILTER", activeFilters);
            filterRecyclerView.post(() -> refreshFilterItems());
            if (activeFilters.size() <= 0) {
                filterRecyclerView.setVisibility(View.GONE);
                setFilterIcon(false);
            }
            resetAndReload(sortField, sortOrder);
        }
    }

    /**
     * Creates fresh lists, preferences, database helper, dialog and receiver each time the view is
     * built; leads becomes a new list, and the adapter is rebuilt over it on the next page-0
     * reply.
     */
    private void initFields() {
        leads = new ArrayList<>();
        statusFilters = new ArrayList<>();
        preferences = new AppPreferences(getActivity());
        database = CallLogDbHelper.getInstance(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        leadUpdateReceiver = new LeadUpdateReceiver();
        tagFilters = new ArrayList<>();
    }

    /**
     * Passes every current filter to the search screen; tags are sent only when there are some,
     * and the result comes back in onActivityResult under request code 112.
     */
    private void openAdvancedSearch() {
        Intent intent = new Intent(getActivity(), MyLeadAdvanceSearchActivity.class);
        intent.putExtra("first_name", firstName);
        intent.putExtra("last_name", lastName);
        intent.putExtra("number", phoneNumber);
        intent.putExtra("statusList", statusFilters);
        intent.putExtra("fromDate", fromDate);
        intent.putExtra("toDate", toDate);
        intent.putExtra("fromScreen", getString(R.string.scheduled_calls_title));
        intent.putExtra("serialNumber", serialNumber);
        intent.putExtra("fromCreateDate", createdFromDate);
        intent.putExtra("toCreateDate", createdToDate);
        if (tagFilters.size() > 0) {
            intent.putStringArrayListExtra("selectedTagList", tagFilters);
        }
        startActivityForResult(intent, 112);
    }

    /**
     * Clears the selection and title statics of MyLeadFragment and MyLeadCallbackDuaActivity so
     * only this screen reacts when the call ends, and records this row and title.
     */
    private void startCall(String number, int position) {
        MyLeadFragment.selectedPosition = -1;
        LeadCallbackFragment.selectedIndex = position;
        MyLeadCallbackDuaActivity.selectedIndex = -1;
        MyLeadFragment.screenTitle = "";
        screenTitle = getActivity().getString(R.string.scheduled_calls_title);
        MyLeadCallbackDuaActivity.screenTitle = "";
        // Remember the dialled number so its call log can be matched when the screen resumes
        selectedNumber = number.startsWith("+") ? CallUtils.getValidNumber(appContext, number.trim(), null, MainActivity.userList) : number.trim();
        CallUtils.callNumber(getActivity(), number.trim());
    }

    /**
     * pendingCallReturn is set with selectedIndex at -1, so the next onResume takes the branch
     * that only refreshes the due banner.
     */
    private void openCallBackDua(View view) {
        startActivity(new Intent(getActivity(), MyLeadCallbackDuaActivity.class));
        pendingCallReturn = true;
        selectedIndex = -1;
    }

    /**
     * With chips present the chip adapter is built on first use or refreshed on a post, and the
     * filled filter icon is shown; with none the chip row is hidden.
     */
    private void updateFilterVisibility() {
        if (activeFilters != null && activeFilters.size() > 0) {
            if (filterAdapter != null) {
                filterRecyclerView.post(() -> refreshFilterItemsLater());
            } else {
                setupFilterAdapter();
            }
            setFilterIcon(true);
            filterRecyclerView.setVisibility(View.VISIBLE);
        } else {
            setFilterIcon(false);
            filterRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters: initFields must run before anything that uses preferences or leads, and
     * resetTodayDate runs before loadFilters so a saved reminder date can replace today's default.
     * The header decoration is built over the leads list created here, and leads are loaded only
     * when online; otherwise the empty state is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.my_lead_fragment, container, false);
        initFields();
        resetTodayDate();
        noDataText = rootView.findViewById(R.id.tvNoDataFound);
        bottomProgressView = rootView.findViewById(R.id.ll_bottom_progress_view);
        bottomProgressView.setVisibility(View.GONE);
        moreProgressBar = rootView.findViewById(R.id.progress_more);
        noMoreRecordText = rootView.findViewById(R.id.tv_no_more_record);
        refreshImageView = rootView.findViewById(R.id.iv_lead_refresh);
        dueCountText = rootView.findViewById(R.id.tvCallBackDua);
        emptyStateLayout = rootView.findViewById(R.id.lv_lead_msg);
        leadRecyclerView = rootView.findViewById(R.id.lv_myLead);
        layoutManager = new LinearLayoutManager(getContext());
        leadRecyclerView.setLayoutManager(layoutManager);
        // The decoration reserves this header height for each row where isHeaderPosition returns
        // true.
        int headerOffset = getResources().getDimensionPixelSize(R.dimen._30dp);
        HeaderItemDecoration header = new HeaderItemDecoration(headerOffset, true, createDateHeaderCallback(leads));
        leadRecyclerView.addItemDecoration(header);
        filterRecyclerView = rootView.findViewById(R.id.rv_lead_filter);
        LinearLayoutManager filterLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        filterRecyclerView.setLayoutManager(filterLayoutManager);
        filterRecyclerView.setVisibility(View.GONE);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        // loadFilters fills the filter fields from saved chips before the first request so that
        // request already carries them.
        loadFilters();
        updateFilterVisibility();
        if (new NetworkStatus(requireActivity()).isConnected()) {
            loadLeadsInBackground();
        } else {
            refreshImageView.setVisibility(View.VISIBLE);
            noDataText.setText(R.string.schedule_no_lead_available);
            emptyStateLayout.setVisibility(View.VISIBLE);
        }
        dueCountText.setOnClickListener(view -> openCallBackDua(view));
        leadRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // firstVisible holds the number of attached children and visibleItems the first
                // visible position; their sum reaching totalItems means the last row is on screen,
                // e.g. 10 + 40 >= 50.
                int firstVisible = layoutManager.getChildCount();
                int totalItems = layoutManager.getItemCount();
                int visibleItems = layoutManager.findFirstVisibleItemPosition();
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                // The footer appears only when the last row is visible and more than 4 rows are
                // loaded.
                if (leads != null && (leads.size() - 1 == lastVisible) && leads.size() > 4) {
                    bottomProgressView.setVisibility(View.VISIBLE);
                } else {
                    bottomProgressView.setVisibility(View.GONE);
                }
                // Request the next page of 50 once the end of the list is reached
                if (!loadingMore && firstVisible + visibleItems >= totalItems) {
                    // totalItems must have reached offset, which grows by 50 per trigger; no
                    // request is made while fewer than 50 rows are held.
                    if (totalItems >= offset) {
                        loadingMore = true;
                        offset += 50;
                        if (leads != null && leads.size() >= 50) {
                            pageNumber++;
                            loadLeadsInBackground();
                        }
                    }
                }
            }
        });
        if (getActivity() != null && leadUpdateReceiver != null) {
            // Listens for lead updates broadcast under this action; CallUtils does the
            // registering, and onDestroyView unregisters.
            IntentFilter updateFilter = new IntentFilter("com.biz.lead.update");
            CallUtils.registerAppReceiver(getActivity(), leadUpdateReceiver, updateFilter);
        }
        return rootView;
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which the
     * catch here prints.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (leadUpdateReceiver != null && getActivity() != null) {
                getActivity().unregisterReceiver(leadUpdateReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
    }

    /**
     * Reloads from page 0 keeping the current sort field and order.
     */
    public void reloadLeads() {
        resetAndReload(sortField, sortOrder);
    }

    /**
     * Applies a lead edited elsewhere: it replaces the row at selectedIndex with the broadcast's
     * "lead_obj", and when that lead no longer has a call-back time the row is removed and the tab
     * count drops by one. selectedIndex is then reset, so later broadcasts are ignored until
     * another call selects a row.
     */
    class LeadUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction() != null && intent.getParcelableExtra("lead_obj") != null) {
                    LeadModel lead = intent.getParcelableExtra("lead_obj");
                    if (selectedIndex > -1 && lead != null) {
                        if (leads != null && leads.size() > 0) {
                            // An out-of-range selectedIndex throws here and is caught below,
                            // leaving the list unchanged.
                            leads.set(selectedIndex, lead);
                            if (leadAdapter != null) {
                                if (CallUtils.isBlankText(lead.callBackTime)) {
                                    leads.remove(selectedIndex);
                                    totalLeadCount -= 1;
                                    MyLeadContainerFragment.tabLayout.getTabAt(1).setText(getString(R.string.scheduled_calls_title) + " (" + totalLeadCount + ")");
                                }
                                leadAdapter.notifyDataSetChanged();
                            }
                        }
                        selectedIndex = -1;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Public and posted to the main looper so it can be called from any thread.
     */
    public void updateDueCount() {
        mainHandler.post(() -> updateDueText());
    }

    /**
     * Resets paging to page 0, stores the sort, sets initialLoading so the blocking dialog shows,
     * and empties the list with a notify before loading again.
     */
    private void resetAndReload(String sortField, String sortOrder) {
        this.sortField = sortField;
        this.sortOrder = sortOrder;
        pageNumber = 0;
        loadingMore = false;
        offset = 0;
        initialLoading = true;
        if (leads.size() > 0) {
            leads.clear();
            leadAdapter.notifyDataSetChanged();
        }
        loadLeadsInBackground();
    }

    /**
     * Shows the filled icon when filters are active; before the menu is created filterMenuItem is
     * null and nothing changes.
     */
    private void setFilterIcon(boolean active) {
        if (filterMenuItem != null) {
            filterMenuItem.setIcon(ContextCompat.getDrawable(appContext, active ? R.drawable.ic_filter_fill : R.drawable.ic_filter));
        }
    }

    /**
     * Loads only when the tab is visible and no rows are held, so switching back to a filled tab
     * sends no request.
     */
    public void loadIfEmpty(boolean visible) {
        if (visible) {
            if (leads == null || leads.size() <= 0) {
                loadLeadsInBackground();
            }
        }
    }

    /**
     * Sets both fromDate and todayDate to today in yyyy-MM-dd; if formatting fails, fromDate
     * becomes empty so no reminder date is sent, and todayDate keeps its old value.
     */
    private void resetTodayDate() {
        try {
            fromDate = DateUtils.formatNow("yyyy-MM-dd");
            todayDate = DateUtils.formatNow("yyyy-MM-dd");
        } catch (Exception e) {
            fromDate = "";
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from an earlier inflation from piling up on each menu
        // rebuild.
        menu.clear();
        inflater.inflate(R.menu.my_lead_callback_sort, menu);
        // optionsMenu keeps only the first menu passed in, while filterMenuItem is looked up again
        // on every rebuild.
        if (optionsMenu == null) {
            optionsMenu = menu;
        }
        filterMenuItem = menu.findItem(R.id.menu_search);
        // The filled icon is set only when the chip adapter already exists and chips are present.
        if (filterAdapter != null) {
            if (activeFilters != null && activeFilters.size() > 0) {
                setFilterIcon(true);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Static so other screens can empty the shared list and title without holding this fragment.
     */
    public static void clearLeads() {
        screenTitle = "";
        if (leads != null) {
            leads.clear();
        }
    }

    /**
     * Restores filters from the saved chips: each chip's key fills the matching field, and the
     * date chips take their bounds from separate preference keys. With no saved chips every text
     * filter and the tag list are cleared.
     */
    private void loadFilters() {
        activeFilters = preferences.getItemList("CALL_BACK_LEAD_FILTER");
        if (activeFilters != null && activeFilters.size() > 0) {
            for (int i = 0; i < activeFilters.size(); i++) {
                if (activeFilters.get(i) != null) {
                    switch (activeFilters.get(i).getKey()) {
                        case "Status":
                            statusFilters.add(activeFilters.get(i).getValue().trim());
                            break;
                        case "Tags":
                            tagFilters.add(activeFilters.get(i).getValue().trim());
                            break;
                        case "First Name":
                            firstName = activeFilters.get(i).getValue().trim();
                            break;
                        case "Last Name":
                            lastName = activeFilters.get(i).getValue().trim();
                            break;
                        case "Phone Number":
                            phoneNumber = activeFilters.get(i).getValue().trim();
                            break;
                        // Both saved keys are read under the "Reminder Date" label; an older "Call
                        // Back Date" chip is rewritten to that key.
                        case "Reminder Date":
                        case "Call Back Date":
                            String mDateFrom = preferences.getString("CALL_BACK_START_DATE");
                            String mDateTo = preferences.getString("CALL_BACK_END_DATE");
                            String displayLabel = "";

                            if (mDateFrom != null && !mDateFrom.equals("") && !mDateFrom.equals("null")) {
                                fromDate = mDateFrom.trim();
                            }
                            if (mDateTo != null && !mDateTo.equals("") && !mDateTo.equals("null")) {
                                toDate = mDateTo.trim();
                            }
                            // With only the start saved, or none, the chip shows fromDate alone;
                            // when nothing was saved that is today's date set earlier by
                            // resetTodayDate.
                            if (fromDate.trim().length() > 0 && toDate.trim().length() > 0) {
                                displayLabel = fromDate + " to " + toDate;
                                activeFilters.set(i, new FilterItem("Reminder Date", displayLabel.trim()));
                            } else if (fromDate.trim().length() > 0) {
                                activeFilters.set(i, new FilterItem("Reminder Date", fromDate.trim()));
                            }
                            break;
                        case "Serial Number":
                            serialNumber = activeFilters.get(i).getValue().trim();
                            break;
                        case "Created Date":
                            String mCreateStartDate = preferences.getString("CREATE_DATE_START_DATE");
                            String mCreateEndDate = preferences.getString("CREATE_DATE_END_DATE");
                            String displayCreateFilter;
                            // Both created bounds must be saved; otherwise the chip keeps its
                            // stored text and createdFromDate stays empty, so no created-date
                            // filter is sent.
                            if (!CallUtils.isBlankText(mCreateStartDate) && !CallUtils.isBlankText(mCreateEndDate)) {
                                createdFromDate = mCreateStartDate.trim();
                                createdToDate = mCreateEndDate.trim();
                                displayCreateFilter = createdFromDate + " to " + createdToDate;
                                activeFilters.set(i, new FilterItem("Created Date", displayCreateFilter.trim()));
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
            tagFilters = new ArrayList<>();
        }
    }

    /**
     * Broadcasts that a call-log sync is starting, then runs SyncCallHistory; success does nothing
     * here. A ClientError with errorCode "2" and a non-blank "data" marks that number's SIM as
     * disconnected, reloads MainActivity.userList and shows a notification. Any other error is
     * logged and triggers another lead load on top of the one onRefresh already started.
     */
    private void syncCallLogs(Context context) {
        SyncCallHistory syncCallHistory = new SyncCallHistory(context);
        context.sendBroadcast(new Intent("com.biz.callLogs.syncprocess"));
        syncCallHistory.startSync(new SyncCallHistory.SyncListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
            }

            @Override
            public void onError(Exception error) {
                if (error instanceof VolleyError) {
                    VolleyError volleyError = (VolleyError) error;
                    NetworkResponse networkResponse = volleyError.networkResponse;
                    if ((volleyError instanceof ClientError)) {
                        try {
                            String jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            JSONObject jsonObject = new JSONObject(jsonString);
                            String errorCode = jsonObject.optString("errorCode");
                            if (errorCode.equals("2") && jsonObject.has("data") && jsonObject.optString("data").trim().length() > 0) {
                                CallLogDbHelper.getInstance(context).updateConnectStatus(jsonObject.optString("data").trim(), "0");
                                MainActivity.userList = CallLogDbHelper.getInstance(context).getConnectedSims();
                                NotificationHelper helper = new NotificationHelper(context);
                                helper.showTextNotification("Call History not sync", jsonObject.getString("message"));
                            }
                        } catch (UnsupportedEncodingException | JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                }
                try {
                    new ErrorLogger(getContext(), logTag + " >> syncCallLog >> onError >> " + error.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadLeadsInBackground();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the filter item is handled, yet true is returned for every item, which stops
        // further menu handling.
        if (item.getItemId() == R.id.menu_search) {
            NetworkStatus status = new NetworkStatus(getActivity());
            if (status.isConnected()) {
                // Before opening search, statusFilters is rebuilt from the Status chips, and the
                // shared statusOptionsWithBlank list is refilled from MyLeadFragment's options
                // without the "Select Status" entry.
                if (MyLeadFragment.statusOptions != null && MyLeadFragment.statusOptions.size() > 0) {
                    if (statusFilters != null) {
                        statusFilters.clear();
                    } else {
                        statusFilters = new ArrayList<>();
                    }
                    if (activeFilters != null && activeFilters.size() > 0) {
                        for (int i = 0; i < activeFilters.size(); i++) {
                            if (activeFilters.get(i) != null && activeFilters.get(i).getKey().equals("Status")) {
                                statusFilters.add(activeFilters.get(i).getValue().trim());
                            }
                        }
                    }
                    MyLeadFragment.statusOptionsWithBlank.clear();
                    for (int i = 0; i < MyLeadFragment.statusOptions.size(); i++) {
                        if (!MyLeadFragment.statusOptions.get(i).getName().equalsIgnoreCase("Select Status")) {
                            MyLeadFragment.statusOptionsWithBlank.add(MyLeadFragment.statusOptions.get(i));
                        }
                    }
                }
                if (tagFilters == null) {
                    tagFilters = new ArrayList<>();
                }
                openAdvancedSearch();
            } else {
                Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    /**
     * Decides where date headers go over the given list: row 0 always starts a section, and any
     * other row starts one when its call-back date differs from the previous row's. Blank
     * call-back times compare as empty text, so consecutive blank rows share one section.
     */
    private HeaderItemDecoration.HeaderProvider createDateHeaderCallback(List<LeadModel> mList) {
        return new HeaderItemDecoration.HeaderProvider() {
            @Override
            public boolean isHeaderPosition(int position) {
                if (position == 0) {
                    return true;
                }
                boolean equals;
                try {
                    // A new header starts where the call back date differs from the previous row
                    equals = (!CallUtils.isBlankText(mList.get(position).callBackTime) ? DateUtils.convertLabelToIsoDate(mList.get(position).callBackTime) : "")
                            .equals(!CallUtils.isBlankText(mList.get(position - 1).callBackTime) ? DateUtils.convertLabelToIsoDate(mList.get(position - 1).callBackTime) : "");
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return !equals;
            }

            @Override
            public CharSequence getHeaderText(int position) {
                try {
                    // The label is reformatted from "dd MMM yyyy, HH:mm" to "dd MMMM yyyy"; any
                    // failure, such as an unparsable time, gives an empty header.
                    if (mList != null && mList.size() >= position && !CallUtils.isBlankText(mList.get(position).callBackTime)) {
                        return DateUtils.reformatDate("dd MMM yyyy, HH:mm", "dd MMMM yyyy", mList.get(position).callBackTime);
                    }
                    return "";
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
        };
    }

    /**
     * After a call from this list the call-log check runs 4000 ms later through a handler on the
     * main looper; after a return from the due list only the due banner is refreshed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pendingCallReturn && selectedIndex >= 0) {
            new Handler().postDelayed(() -> checkCallLogAfterCall(), 4000);
        } else if (pendingCallReturn) {
            try {
                updateDueCount();
            } catch (Exception e) {
                try {
                    throw new CustomException(e);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        }
    }

    /**
     * A non-blank dialled number marks the return as pending; applyLatestCallLog clears that
     * number once it has been used.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (!CallUtils.isBlankText(selectedNumber)) {
            pendingCallReturn = true;
        }
    }

    /**
     * Resets paging and empties the list without setting initialLoading, so only the swipe spinner
     * shows. When online it also starts a call-log sync before reloading; offline it just stops
     * the spinner.
     */
    @Override
    public void onRefresh() {
        pageNumber = 0;
        loadingMore = false;
        offset = 0;
        bottomProgressView.setVisibility(View.GONE);
        if (filterAdapter != null) {
            filterRecyclerView.post(() -> refreshFilterItemsOnRefresh());
            setFilterIcon(activeFilters != null && activeFilters.size() > 0);
        }
        if (leads.size() > 0) {
            leads.clear();
            leadAdapter.notifyDataSetChanged();
        }
        NetworkStatus status = new NetworkStatus(requireActivity());
        if (status.isConnected()) {
            syncCallLogs(getActivity());
            loadLeadsInBackground();
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Rebuilds every filter from the search result: text fields, serial, statuses, tags, then the
     * reminder and created date chips in that order. Timestamps of 0 mean not set and become null;
     * the dates and chips are saved, the chip row refreshed, and the list reloaded from page 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search leaves the current filters unchanged.
        if (requestCode == 112 && resultCode == Activity.RESULT_OK && data != null) {
            try {
                activeFilters.clear();
                firstName = data.getStringExtra("first_name");
                lastName = data.getStringExtra("last_name");
                phoneNumber = data.getStringExtra("number");
                long fromTimestamp = data.getLongExtra("fromDate", 0);
                long toTimestamp = data.getLongExtra("toDate", 0);
                serialNumber = data.getStringExtra("serialNumber");
                long createFromTimestamp = data.getLongExtra("fromCreatedDate", 0);
                long createToTimestamp = data.getLongExtra("toCreatedDate", 0);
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
                statusFilters = data.getStringArrayListExtra("statusList");
                addStatusFilterChips();
                tagFilters = data.getStringArrayListExtra("selectedTagList");
                addTagFilterChips();

                // A reminder range with only an end date gets a chip showing just that date.
                fromDate = fromTimestamp != 0 ? DateUtils.formatMillis(fromTimestamp, "yyyy-MM-dd") : null;
                toDate = toTimestamp != 0 ? DateUtils.formatMillis(toTimestamp, "yyyy-MM-dd") : null;
                if (!CallUtils.isBlankText(fromDate) && !CallUtils.isBlankText(toDate)) {
                    activeFilters.add(new FilterItem("Reminder Date", fromDate + " to " + toDate));
                } else if (!CallUtils.isBlankText(fromDate)) {
                    activeFilters.add(new FilterItem("Reminder Date", fromDate));
                } else if (!CallUtils.isBlankText(toDate)) {
                    activeFilters.add(new FilterItem("Reminder Date", toDate));
                }

                // An end created date alone adds no chip, and fetchLeads ignores it without a
                // start date.
                createdFromDate = createFromTimestamp != 0 ? DateUtils.formatMillis(createFromTimestamp, "yyyy-MM-dd") : null;
                createdToDate = createToTimestamp != 0 ? DateUtils.formatMillis(createToTimestamp, "yyyy-MM-dd") : null;
                if (!CallUtils.isBlankText(createdFromDate) && !CallUtils.isBlankText(createdToDate)) {
                    activeFilters.add(new FilterItem("Created Date", createdFromDate + " to " + createdToDate));
                } else if (!CallUtils.isBlankText(createdFromDate)) {
                    activeFilters.add(new FilterItem("Created Date", createdFromDate));
                }
                preferences.saveString("CALL_BACK_START_DATE", fromDate);
                preferences.saveString("CALL_BACK_END_DATE", toDate);
                preferences.saveString("CREATE_DATE_START_DATE", createdFromDate);
                preferences.saveString("CREATE_DATE_END_DATE", createdToDate);
                updateFilterVisibility();
                preferences.saveItemList("CALL_BACK_LEAD_FILTER", activeFilters);
                // With no start date, fromDate goes back to today, so a search with only an end
                // date sends "between" today and that end date.
                if (TextUtils.isEmpty(fromDate)) {
                    resetTodayDate();
                }
                resetAndReload(sortField, sortOrder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshFilterItemsLater() {
        filterAdapter.notifyDataSetChanged();
    }

    /**
     * Adds one "Status" chip per selected status, after the text and serial chips.
     */
    private void addStatusFilterChips() {
        if (statusFilters != null && statusFilters.size() > 0) {
            for (int i = 0; i < statusFilters.size(); i++) {
                activeFilters.add(new FilterItem("Status", statusFilters.get(i)));
            }
        }
    }

    /**
     * Adds one "Tags" chip per selected tag; a null or empty tag list adds none.
     */
    private void addTagFilterChips() {
        if (tagFilters != null && tagFilters.size() > 0) {
            for (String tag : tagFilters) {
                activeFilters.add(new FilterItem("Tags", tag));
            }
        }
    }
}
