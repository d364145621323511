/*
 * Shows a call-log dashboard for a chosen date period: summary cards with counts and durations by
 * call type, connected calls, unique clients and working hours, and analysis cards covering the
 * top caller, the longest durations and short-call counts. The period spinner sets the static
 * startDate and endDate range in selectDateRange. prepareList or onPrepareOptionsMenu then query
 * the local database on a fresh single-thread executor into shared fields, rebuild summaryItems
 * and analysisItems, and post a UI-thread step that binds the adapters or shows the empty view.
 * During a swipe refresh the exclude-number lists are first fetched per connected SIM, and the
 * dashboard reloads when the reply for the last requested SIM arrives. Working hours come from a
 * separate per-SIM request whose reply patches the last summary row, and the ignoreSelection flag
 * lets one spinner report pass without starting a load.
 */
package app.dialer;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.ExcludeNumberActivity;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.adapter.AnalysisAdapter;
import app.adapter.SummaryAdapter;
import app.calllog.db.CallLogDbHelper;
import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.NetworkStatus;
import app.api.ApiCallServices;
import app.model.AnalysisItem;
import app.model.ContactDetailsItem;
import app.model.SimDetails;
import app.model.SummaryItem;
import app.parser.CallLogParser;

import me.toptas.fancyshowcase.FancyShowCaseView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker threads write the counters and caller fields, and prepareSummary and prepareAnalysis read
 * them on that same thread. The UI thread later reads only the two item lists, through the
 * adapters.
 */
public class DashboardFragment extends Fragment {

    private Spinner periodSpinner;
    private RecyclerView summaryList, analysisList;
    private LinearLayout summaryLayout, analysisLayout;
    private ProgressBar summaryProgress, analysisProgress;
    private TextView emptyText, dateText;

    /**
     * The same two list objects are cleared and refilled on every load and are also the monitors
     * locked while rows are added. Each load ends with one of them empty when its range has no
     * data, which the UI step turns into the empty view.
     */
    private final ArrayList<SummaryItem> summaryItems = new ArrayList<>();
    private final ArrayList<AnalysisItem> analysisItems = new ArrayList<>();
    private SummaryAdapter summaryAdapter;
    private AnalysisAdapter analysisAdapter;

    private View rootView;
    Context context;
    private CallLogDbHelper database;
    AppPreferences prefs;
    Calendar calendar;
    private SimpleDateFormat dateFormat;

    /**
     * Filled by the loaders: calls and call are the incoming count and duration, callAns and
     * callERs the outgoing count and duration, allCalls the missed count and callLRs the rejected
     * count. callEes is the sum of those four counts and totalDuration is call plus callERs.
     */
    private long callERs, callEes, callLRs, call, callAns, allCalls, calls, totalDuration, connectedCalls, uniqueClient;
    /**
     * Each of these triples is copied from a database row list where index 0 is the name, 1 the
     * number and 2 the value. The longest-duration fields fall back to "--" when their query
     * returns no row.
     */
    private String topCallerName, topCallerNo, topCallerCount;
    private String highestCallDurationName, hightestCallDurationNo, highestCallDuration;
    private String longestCallDurationName, longestCallDuration, longestCallDurationNo;
    /**
     * startWork resets this to the text "null" before sending its requests. Replies replace it
     * with the server's data, and it becomes "0s" when still blank at the last reply.
     */
    private String workHours;
    private LinearLayout excludeInfoLayout;
    private TextView excludeText;
    private CheckBox excludeCheckBox;
    private ArrayList<ContactDetailsItem> excludeList;
    private ArrayList<String> excludeIds;

    /**
     * Static and passed to every database query as "1" or "0". The checkbox sets it, a successful
     * exclude-list load forces it to "1", and updateExcludeInfo forces it to "0" when no numbers
     * are excluded.
     */
    public static String excludeFlag = "1";
    /**
     * Static, so the last chosen range survives a new instance of this fragment. Both dates are
     * yyyy-MM-dd strings produced by dateFormat.
     */
    private static boolean isCustom;
    public static String startDate, endDate;
    private int callNotAtc = 0;
    private int callReceivedByClient = 0;
    /**
     * Set to 1 by fromClick and 2 by toClick so the shared dateSetListener knows which dialog
     * field to fill.
     */
    private int dateChanger = 0;
    /**
     * Starts true so the spinner's first report after onCreateView can be absorbed while the load
     * started there runs. It stays true while a load started by onPeriodChanged runs and is
     * cleared when that load's UI step binds or empties the lists.
     */
    private boolean ignoreSelection = true;
    /**
     * The position saved before the latest selection, restored when the custom-range dialog closes
     * without being applied; -1 means nothing has been selected yet.
     */
    private int prevSpinnerPosition = -1;
    /**
     * Main-looper handler the worker threads post their UI steps to; onDestroyView drops whatever
     * is still queued on it.
     */
    private Handler handler;

    /**
     * Views are bound and prefs created before the saved period is read, and the spinner gets that
     * position before selectDateRange, so the range matches the restored selection. The load is
     * then started once here: a swipe refresh fetches exclude numbers first, a non-custom period
     * loads directly, and a custom period with saved dates is loaded by selectDateRange's custom
     * branch, which is why the direct load is skipped when isCustom is true.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_home, container, false);

        bindViews();
        initDependencies();
        updateExcludeInfo();

        int savedPeriod = prefs.getInt("dashboard_period");
        if (savedPeriod == 7) { // Custom period
            String savedStart = prefs.getString("dashboard_startDate");
            String savedEnd = prefs.getString("dashboard_endDate");
            // Saved dates are used only when both are non-null, non-empty and not the text "null";
            // otherwise isCustom keeps whatever static value it already holds.
            if (savedEnd != null && !savedEnd.equals("") && !savedEnd.equals("null") &&
                    savedStart != null && !savedStart.equals("") && !savedStart.equals("null")) {
                isCustom = true;
                startDate = savedStart;
                endDate = savedEnd;
            }
        } else {
            isCustom = false;
        }

        // The spinner reports this selection to the listener registered below once it is laid out,
        // and ignoreSelection decides whether that report starts another load.
        periodSpinner.setSelection(savedPeriod);
        selectDateRange();

        // Offline, nothing loads here. The swipe flag is cleared and ignoreSelection is set false
        // so the spinner's first report runs onPeriodChanged, which reads the local database;
        // prepareList skips startWork while offline.
        if (new NetworkStatus(getContext()).isConnected()) {
            if (AppConstants.isSwipe) {
                summaryProgress.setVisibility(View.VISIBLE);
                analysisProgress.setVisibility(View.VISIBLE);
                // The exclude-list replies end in onPrepareOptionsMenu or onPeriodChanged, so the
                // dashboard loads after the exclusions are known.
                loadExcludeNumbers();
            } else if (!isCustom) {
                summaryProgress.setVisibility(View.VISIBLE);
                analysisProgress.setVisibility(View.VISIBLE);
                prepareList();
            }
        } else {
            AppConstants.isSwipe = false;
            ignoreSelection = false;
        }

        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The old position is read before it is overwritten, so a cancelled custom-range
                // dialog can put the spinner back.
                prevSpinnerPosition = prefs.getInt("dashboard_period");
                prefs.saveInt("dashboard_period", position);
                onPeriodChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        showExcludeNumberTutorial();

        // A toggle reloads through onPrepareOptionsMenu with the new flag. setChecked in
        // updateExcludeInfo also reaches this listener whenever it changes the checked state.
        excludeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                excludeFlag = "1";
            } else {
                excludeFlag = "0";
            }
            summaryProgress.setVisibility(View.VISIBLE);
            analysisProgress.setVisibility(View.VISIBLE);
            onPrepareOptionsMenu();
        });
        return rootView;
    }

    /**
     * The adapters are detached and dropped with the view. The handler's pending callbacks are
     * removed so an afterWorkHours or onPostExecute already queued by a running load does not
     * touch the destroyed views.
     */
    @Override
    public void onDestroyView() {
        analysisList.setAdapter(null);
        summaryList.setAdapter(null);
        analysisAdapter = null;
        summaryAdapter = null;
        super.onDestroyView();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Reloads when AppConstants.syncEnabled is set; onPostExecute clears that flag after a load.
     * The reload still passes through ignoreSelection and can be skipped by it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppConstants.syncEnabled) {
            onPeriodChanged();
        }
    }

    /**
     * Must run before anything reads prefs, the database or dateFormat. Locale.ENGLISH keeps the
     * yyyy-MM-dd digits ASCII whatever the device locale is, which the database queries and the
     * date comparisons depend on.
     */
    public void initDependencies() {
        database = CallLogDbHelper.getInstance(getActivity());
        prefs = new AppPreferences(getActivity());
        calendar = Calendar.getInstance();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Removes the work-hours row; startWork posts this to the main thread when sending a request
     * for the last SIM throws.
     */
    private void startWorkHours() {
        updateWorkHours(true);
    }

    /**
     * UI-thread tail of onPrepareOptionsMenu. The progress bars stay up while a swipe refresh is
     * still flagged. Existing adapters get the refilled lists through updateItems; if either
     * adapter is missing, setupAdapters builds both. If either list is empty, the empty view is
     * shown instead.
     */
    private void afterWorkHours() {
        if (!AppConstants.isSwipe) {
            summaryProgress.setVisibility(View.GONE);
            analysisProgress.setVisibility(View.GONE);
        }
        if (summaryItems != null && !summaryItems.isEmpty()) {
            if (analysisItems != null && !analysisItems.isEmpty()) {
                if (analysisAdapter != null && summaryAdapter != null) {
                    showMainContent();
                    summaryAdapter.updateItems(summaryItems);
                    analysisAdapter.updateItems(analysisItems);
                    // A working-hours reply that came before the rows were bound is shown now.
                    if (!CallUtils.isBlankText(workHours)) updateWorkHours(false);
                    ignoreSelection = false;
                    return;
                }
                setupAdapters();
                return;
            }
        }
        showEmpty();
        ignoreSelection = false;
    }

    /**
     * selectDateRange runs even when the reload is skipped, so startDate, endDate and the date
     * label always follow the spinner. No load starts during a swipe refresh, because
     * loadExcludeNumbers ends with its own. Custom is excluded as well, because selectDateRange
     * and the filter dialog load custom ranges themselves.
     */
    private void onPeriodChanged() {
        selectDateRange();
        // A programmatic selection change skips one reload
        if (ignoreSelection) {
            ignoreSelection = false;
            return;
        }
        // Held true until the UI step of the load started below clears it, so spinner reports
        // arriving meanwhile update the range without starting another load.
        ignoreSelection = true;
        if (isAdded() && getActivity() != null && !getActivity().isFinishing() && !AppConstants.isSwipe
                && !periodSpinner.getSelectedItem().equals(getString(R.string.custom))) {
            summaryProgress.setVisibility(View.VISIBLE);
            analysisProgress.setVisibility(View.VISIBLE);
            prepareList();
        }
    }

    /**
     * Builds fresh adapters over the shared lists. onPostExecute uses it after every prepareList
     * load, and afterWorkHours uses it when the adapters do not exist yet. Both lists must be
     * non-empty or the empty view is shown.
     */
    private void setupAdapters() {
        if (summaryItems != null && !summaryItems.isEmpty() && analysisItems != null && !analysisItems.isEmpty()) {
            showMainContent();
            summaryAdapter = new SummaryAdapter(getActivity(), summaryItems, database, summaryList);
            summaryList.setAdapter(summaryAdapter);
            analysisAdapter = new AnalysisAdapter(getContext(), analysisItems, analysisList);
            analysisList.setAdapter(analysisAdapter);
            // A working-hours reply that came before the rows were bound is shown now.
            if (!CallUtils.isBlankText(workHours)) updateWorkHours(false);
        } else {
            showEmpty();
        }
        ignoreSelection = false;
    }

    /**
     * Sends one getExcludeList request per connected SIM that has a phone number and company code.
     * Every reply adds to the same excludeList and excludeIds, which are published to
     * MainActivity's static fields when the reply for the last requested index arrives. Each
     * outcome for that last index ends in a reload, apart from a null response.
     */
    private void loadExcludeNumbers() {
        // The static lists are created empty so the database queries below never receive null
        // exclude names.
        if (MainActivity.excludeNames == null) {
            MainActivity.excludeNames = new ArrayList<>();
        }
        if (MainActivity.excludedContactDetails == null) {
            MainActivity.excludedContactDetails = new ArrayList<>();
        }

        // The connected-SIM list is re-read from the database on each refresh and shared through
        // MainActivity.
        MainActivity.appConnectSimList = database.getConnectedSims();
        if (MainActivity.appConnectSimList != null && !MainActivity.appConnectSimList.isEmpty()) {
            excludeList = new ArrayList<>();
            excludeIds = new ArrayList<>();

            // For SIMs [A connected, B not connected, C connected], requests go to indices 0 and 2
            // and this is 2. The lists are published on C's reply even if A's arrives later; A's
            // rows still land in the same list objects that were published.
            final int lastRequestIndex = lastRequestIndex();

            for (int i = 0; i < MainActivity.appConnectSimList.size(); i++) {
                SimDetails model = MainActivity.appConnectSimList.get(i);
                if (model != null && !CallUtils.isBlankText(model.getPhoneNumber()) && !CallUtils.isBlankText(model.getCompanyCode()) && model.isConnect()) {
                    StringBuilder errorReport = new StringBuilder("Dashboard").append("\t");
                    Map<String, String> map = new HashMap<>();
                    map.put("companyCode", model.getCompanyCode().trim());
                    map.put("mobile", model.getPhoneNumber().trim());
                    errorReport.append("getExcludeList params ").append(map).append("\n");
                    final int finalIndex = i;
                    ApiCallServices.getExcludeList(getActivity(), map,
                            response -> {
                                if (response != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        // An errorCode of "-1" together with a "data" entry is
                                        // treated as success. Any other reply for the last index
                                        // reloads without new exclusions.
                                        if (jsonObject.optString("errorCode").equals("-1") && jsonObject.has("data") && jsonObject.opt("data") != null) {
                                            try {
                                                JSONArray array = jsonObject.getJSONArray("data");
                                                if (array.length() > 0) {
                                                    for (int j = 0; j < array.length(); j++) {
                                                        JSONObject jsonObject1 = array.getJSONObject(j);
                                                        ContactDetailsItem details = CallLogParser.parseContactJson(jsonObject1);

                                                        if (details != null) {
                                                            excludeIds.add(details.getPhoneNumber());
                                                            excludeList.add(details);
                                                        }
                                                    }
                                                }
                                                // The merged lists are published when the response
                                                // for the last requested index arrives, whatever order
                                                // the responses come back in.
                                                if (finalIndex == lastRequestIndex) {
                                                    MainActivity.excludedContactDetails = excludeList;
                                                    MainActivity.excludeNames = excludeIds;
                                                    // Clearing the swipe flag before
                                                    // onPrepareOptionsMenu lets afterWorkHours hide the
                                                    // progress bars when the reload finishes.
                                                    AppConstants.isSwipe = false;
                                                    excludeFlag = "1";
                                                    updateExcludeInfo();
                                                    onPrepareOptionsMenu();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                if (finalIndex == lastRequestIndex) endSwipeAndReload();
                                            }
                                        } else if (finalIndex == lastRequestIndex) {
                                            endSwipeAndReload();
                                        }
                                    } catch (JSONException errorLog) {
                                        errorLog.printStackTrace();
                                        if (finalIndex == lastRequestIndex) endSwipeAndReload();
                                    }
                                }
                            }, error -> {
                        // A failed request for the last index still reloads, using whatever
                        // exclude lists MainActivity already holds.
                        if (MainActivity.appConnectSimList != null && finalIndex == lastRequestIndex) {
                            AppConstants.isSwipe = false;
                            summaryProgress.setVisibility(View.GONE);
                            analysisProgress.setVisibility(View.GONE);
                            ignoreSelection = false;
                            onPeriodChanged();
                        }
                        // A ClientError's body is decoded with the response charset, falling back
                        // to utf-8, and parsed as JSON into the report; other errors add only
                        // their message. Any failure while building the report is swallowed.
                        NetworkResponse networkResponse = error.networkResponse;
                        if (error instanceof ClientError) {
                            try {
                                String res = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                                JSONObject obj = new JSONObject(res);
                                errorReport.append("onError >> ");
                                errorReport.append(obj.toString());
                                new ErrorLogger(getActivity(), errorReport.toString());
                            } catch (Exception e) {
                                // Invalid request
                                e.printStackTrace();
                            }

                        } else {
                            try {
                                errorReport.append("onError >> ");
                                errorReport.append(error.getMessage());
                                new ErrorLogger(getActivity(), errorReport.toString());
                            } catch (Exception e) {
                                // Invalid request
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
            // No SIM passed the checks, so no request was sent and no reply will trigger the
            // reload; it is started here instead.
            if (lastRequestIndex == -1) {
                endSwipeAndReload();
            }
        } else {
            // With no connected SIMs at all, the exclude step is skipped and the dashboard reloads
            // straight away.
            AppConstants.isSwipe = false;
            summaryProgress.setVisibility(View.GONE);
            analysisProgress.setVisibility(View.GONE);
            ignoreSelection = false;
            onPeriodChanged();
        }
    }

    /** The index of the last connected SIM a request goes to (it has a number and a company code), or -1. */
    private static int lastRequestIndex() {
        int lastRequest = -1;
        for (int i = 0; i < MainActivity.appConnectSimList.size(); i++) {
            SimDetails sim = MainActivity.appConnectSimList.get(i);
            // Same eligibility test as the request loops in loadExcludeNumbers and startWork, so
            // the returned index always belongs to a SIM that was actually sent a request.
            if (sim != null && !CallUtils.isBlankText(sim.getPhoneNumber()) && !CallUtils.isBlankText(sim.getCompanyCode()) && sim.isConnect()) {
                lastRequest = i;
            }
        }
        return lastRequest;
    }

    /**
     * ignoreSelection is cleared first so onPeriodChanged is not swallowed. With isSwipe now
     * false, it reloads unless the period is custom.
     */
    private void endSwipeAndReload() {
        AppConstants.isSwipe = false;
        summaryProgress.setVisibility(View.GONE);
        analysisProgress.setVisibility(View.GONE);
        ignoreSelection = false;
        onPeriodChanged();
    }

    /**
     * Reload path used by the checkbox and by a successful exclude-list load. It runs the same
     * queries as prepareList but does not save the dates to prefs, and it finishes with
     * afterWorkHours, which reuses the existing adapters. The handler is recreated if it is
     * missing.
     */
    private void onPrepareOptionsMenu() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Computes the dashboard in the background, then binds it on the UI thread

        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // The work-hours requests are sent before the queries. The summary row is
                // therefore built with whatever workHours holds at that moment, and a later reply
                // patches it through updateWorkHours.
                if (isAdded() && new NetworkStatus(requireContext()).isConnected()) {
                    startWork();
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    throw new CustomException(e);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            try {
                calls = database.getCallCountByTypeAndDate(excludeFlag, "Incoming", MainActivity.excludeNames, startDate, endDate);
                call = database.getTotalDuration(excludeFlag, "Incoming", MainActivity.excludeNames, startDate, endDate);
                callAns = database.getCallCountByTypeAndDate(excludeFlag, "Outgoing", MainActivity.excludeNames, startDate, endDate);
                callERs = database.getTotalDuration(excludeFlag, "Outgoing", MainActivity.excludeNames, startDate, endDate);
                allCalls = database.getCallCountByTypeAndDate(excludeFlag, "Missed", MainActivity.excludeNames, startDate, endDate);
                callLRs = database.getCallCountByTypeAndDate(excludeFlag, "Rejected", MainActivity.excludeNames, startDate, endDate);
                // With 5 incoming, 3 outgoing, 2 missed and 1 rejected, callEes is 11; with
                // incoming duration 300 and outgoing 120, totalDuration is 420.
                callEes = calls + callAns + allCalls + callLRs;
                totalDuration = call + callERs;
                int totalCalls = database.countCalls(excludeFlag, MainActivity.excludeNames, startDate, endDate);
                // A negative count from countCalls is stored as 0.
                if (totalCalls > -1) {
                    connectedCalls = totalCalls;
                } else {
                    connectedCalls = 0;
                }
                uniqueClient = database.countDistinctNumbers(excludeFlag, MainActivity.excludeNames, startDate, endDate);
                ArrayList<String> topCaller = database.getMostFrequentCaller(excludeFlag, startDate, endDate, MainActivity.excludeNames);
                // The remaining analysis queries run only when a most-frequent caller row exists.
                if (topCaller != null && !topCaller.isEmpty()) {
                    topCallerName = topCaller.get(0);
                    topCallerNo = topCaller.get(1);
                    topCallerCount = topCaller.get(2);
                    ArrayList<String> longestCaller = database.getLongestCaller(excludeFlag, startDate, endDate, MainActivity.excludeNames);
                    if (longestCaller != null && !longestCaller.isEmpty()) {
                        highestCallDurationName = longestCaller.get(0);
                        hightestCallDurationNo = longestCaller.get(1);
                        highestCallDuration = longestCaller.get(2);
                    } else {
                        highestCallDurationName = "--";
                        hightestCallDurationNo = "--";
                        highestCallDuration = "--";
                    }
                    // Same index layout as the other rows: 0 name, 1 number, 2 duration.
                    ArrayList<String> getLongestCallDuration = database.getLongestCallInRange(excludeFlag, startDate, endDate, MainActivity.excludeNames);
                    if (getLongestCallDuration != null && !getLongestCallDuration.isEmpty()) {
                        longestCallDurationName = getLongestCallDuration.get(0);
                        longestCallDuration = getLongestCallDuration.get(2);
                        longestCallDurationNo = getLongestCallDuration.get(1);
                    } else {
                        longestCallDurationName = "--";
                        longestCallDuration = "--";
                        longestCallDurationNo = "--";
                    }
                    callNotAtc = database.countUniqueShortCallers(excludeFlag, startDate, endDate, MainActivity.excludeNames);
                    callReceivedByClient = database.countShortOutgoingCalls(excludeFlag, startDate, endDate, MainActivity.excludeNames);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    throw new CustomException(e);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            // Both lists are rebuilt on this worker thread before the UI step is posted, so the UI
            // thread binds finished lists.
            prepareSummary();
            prepareAnalysis();
            handler.post(this::afterWorkHours);
        });
    }

    /**
     * Builds the eight analysis rows only when topCallerNo is non-blank and topCallerCount parses
     * to a positive int; "12" passes, while "0" leaves the list empty so the empty view is shown.
     * A count that fails to parse is reported together with the range. Row order is fixed; the
     * last argument of each row goes to setType.
     */
    private synchronized void prepareAnalysis() {
        analysisItems.clear();
        try {
            if (topCallerNo != null && !topCallerNo.trim().isEmpty() && Integer.parseInt(topCallerCount.trim()) > 0) {
                synchronized (analysisItems) {
                    // Row 1 - Top Caller
                    addAnalysisItem("Top \n Caller", topCallerName, topCallerCount, topCallerNo, "Top Count Caller", "0");

                    // Row 2 - Highest Duration
                    addAnalysisItem("Highest Total \nCall Duration", highestCallDurationName, highestCallDuration, hightestCallDurationNo, "Highest Total Call Duration", "0");

                    // Row 3 - Longest Call
                    addAnalysisItem("Longest Call", longestCallDurationName, longestCallDuration, longestCallDurationNo, "Longest Call", "0");

                    //Row 4 - Avg Duration
                    addAnalysisItem("Average\n Call Duration", "Average", "", "", "Average Talk", "1");

                    //Row5 - Top 10 Frequently Talked
                    addAnalysisItem("Top 10 \n Frequently Talked", "Interacted", "Incoming/Outgoing", "", "Most Interacted Calls", "1");

                    //Row 6- Top 10 Call Duration
                    addAnalysisItem("Top 10 \n Call Duration", "Frequent", "Incoming/Outgoing", "", "Most Frequent Calls", "1");

                    // Row 7 - Calls Not Answered
                    addAnalysisItem("Never Attended Calls", String.valueOf(callNotAtc), "", "", "ATTENDED_CALLS", "3");

                    // Row 8 - Calls Not Picked Up By Client
                    addAnalysisItem("Not Pickup by Client", String.valueOf(callReceivedByClient), "", "", "RECEIVED_CALLS", "3");

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                throw new CustomException(" Top caller count " + topCallerName + " " + topCallerCount + " start date " + startDate + " end date " + endDate, e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Two loads can run at once, each on its own executor: synchronized keeps one load's clear-and-fill
    // from interleaving with the other's (a doubled list outran the colour array).
    private synchronized void prepareSummary() {
        summaryItems.clear();
        if (callEes > 0) {
            synchronized (summaryItems) {
                addSummaryItem(callEes, "Total Phone Call", totalDuration, "Total Phone Calls");
                addSummaryItem(calls, "Incoming Call", call, "Incoming Calls");
                addSummaryItem(callAns, "Outgoing Call", callERs, "Outgoing Calls");
                addSummaryItem(allCalls, "Missed Call", 0, "Missed Calls");
                addSummaryItem(callLRs, "Rejected Call", 0, "Rejected Calls");
                addSummaryItem(connectedCalls, "Connected Calls", 0, "Connected Calls");
                addSummaryItem(uniqueClient, "Unique Clients", 0, "Unique Clients");

                try {
                    if (isAdded() && new NetworkStatus(requireContext()).isConnected()) {
                        // The title "Work hours" must match the check in updateWorkHours, or
                        // replies can never update or remove this row.
                        addWorkHoursItem("Total \nWorking Hours", workHours, "Work hours");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        throw new CustomException(e);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * When numbers are excluded, shows the banner with a link to the exclude screen and syncs the
     * checkbox to excludeFlag. Otherwise it hides the banner and forces the flag to "0", so the
     * queries exclude nothing.
     */
    private void updateExcludeInfo() {
        if (MainActivity.excludeNames != null && !MainActivity.excludeNames.isEmpty()) {
            excludeInfoLayout.setVisibility(View.VISIBLE);
            SpannableStringBuilder builder = new SpannableStringBuilder("Exclude Numbers Mentioned in")
                    .append(" ").append("Exclude Phone Numbers");
            SpannableString ss = SpannableString.valueOf(builder);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Starting the activity is posted to a Handler and skipped if getActivity() is null by
                    // then.
                    new Handler().post(() -> {
                        if (getActivity() != null) {
                            // Uses the context stored in onAttach to open the exclude-number
                            // screen.
                            context.startActivity(new Intent(context, ExcludeNumberActivity.class));
                        }
                    });
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                    ds.setColor(ContextCompat.getColor(context, R.color.colorPrimary)); // Set text color and underline
                }
            };
            // The link covers the trailing 21 characters ("Exclude Phone Numbers")
            ss.setSpan(clickableSpan, ss.length() - 21, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            excludeText.setText(ss);
            excludeText.setMovementMethod(LinkMovementMethod.getInstance());
            excludeCheckBox.setChecked(excludeFlag.equals("1"));
        } else {
            excludeFlag = "0";
            excludeInfoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Maps arguments to setters: name goes to count, value to description, category to key and
     * label to type.
     */
    private void addAnalysisItem(String title, String name, String value, String number, String category, String label) {
        AnalysisItem item = new AnalysisItem();
        item.setTitle(title);
        item.setCount(name);
        item.setDescription(value);
        item.setKey(category);
        item.setType(label);
        item.setNumber(number);
        analysisItems.add(item);
    }

    /**
     * name becomes the value, category becomes the title, and the item's category field is left
     * empty.
     */
    private void addSummaryItem(long callCount, String name, long callDuration, String category) {
        SummaryItem item = new SummaryItem();
        item.setCount(callCount);
        item.setValue(name);
        item.setDuration(callDuration);
        item.setCategory("");
        item.setTitle(category);
        summaryItems.add(item);
    }

    /**
     * No count or duration is set; the row carries only its label and the work-hours text, which
     * updateWorkHours may later replace.
     */
    private void addWorkHoursItem(String totalWorkingHours, String hour, String category) {
        SummaryItem item = new SummaryItem();
        item.setValue(totalWorkingHours);
        item.setWorkHours(hour);
        item.setCategory("");
        item.setTitle(category);
        summaryItems.add(item);
    }

    /**
     * Acts only when the summary adapter exists and the last summary row is titled "Work hours".
     * remove=true drops that row through the adapter; remove=false writes workHours into it, and a
     * blank value is only reported. Called before the adapters exist, it does nothing, which is
     * why the binding steps call it again.
     */
    private void updateWorkHours(boolean remove) {
        try {
            if (summaryItems != null && summaryAdapter != null && !summaryItems.isEmpty()) {
                if (summaryItems.get(summaryItems.size() - 1).getTitle().equals("Work hours")) {
                    if (remove) {
                        summaryAdapter.removeWorkHoursRow();
                    } else {
                        if (!CallUtils.isBlankText(workHours)) {
                            summaryAdapter.setWorkHoursValue(workHours);
                        } else {
                            try {
                                throw new CustomException("Work hour setUp error,size of arraySummary=" +
                                        summaryItems.size() +
                                        " work hour has null value := " + (workHours == null) + "  work hour = " + workHours,
                                        new Exception("work hour setup"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown once: the pref flag is cleared before the overlay is built, so it will not return even
     * if the overlay never appears.
     */
    private void showExcludeNumberTutorial() {
        if (prefs.getFlagOrTrue("DashBoard_show")) {
            prefs.saveBoolean("DashBoard_show", false);
            // Waits for a layout pass so the spinner has a measured size and a window position.
            // The listener removes itself, so it runs only once.
            periodSpinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    periodSpinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int width = periodSpinner.getMeasuredWidth();
                    int height = periodSpinner.getMeasuredHeight();
                    int[] location = new int[2];
                    periodSpinner.getLocationInWindow(location);

                    if (getActivity() != null) {
                        FancyShowCaseView.Builder tapTarget = new FancyShowCaseView.Builder(getActivity());

                        // Highlight the spinner area
                        tapTarget.focusRectAtPosition(location[0] + width / 2, location[1] + height / 2, width, height);

                        tapTarget.title(getString(R.string.date_peroid_selection_title));

                        tapTarget.enableTouchOnFocusedView(true);
                        tapTarget.enableAutoTextPosition();
                        tapTarget.titleStyle(R.style.fancyViewText, android.view.Gravity.CENTER);

                        FancyShowCaseView tapTargetView = tapTarget.build();
                        tapTargetView.show();
                    }
                }
            });

        }
    }

    // ── Date Range Selection ──────────────────────────────────────────────────

    private void selectDateRange() {
        // Maps the selected spinner text to startDate and endDate, both formatted as yyyy-MM-dd,
        // and updates the date label. Every branch except custom only sets the range; loading is
        // left to the caller. Any failure is reported and leaves the previous range in place.
        try {
            // Skipped when the host is gone, because the spinner text and getString() lookups need it.
            if (getContext() == null || getActivity().isFinishing()) {
                return;
            }

            if (periodSpinner.getSelectedItem().equals(getString(R.string.today))) {
                isCustom = false;
                calendar = Calendar.getInstance();
                // Today's date is used as both ends of the range.
                startDate = endDate = dateFormat.format(calendar.getTimeInMillis());
                dateText.setText(DateUtils.formatNow("dd MMMM"));

            } else if (periodSpinner.getSelectedItem().equals(getString(R.string.yesterday))) {
                isCustom = false;
                calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                startDate = endDate = dateFormat.format(calendar.getTimeInMillis());
                dateText.setText(DateUtils.reformatDate("yyyy-MM-dd", "dd MMMM",
                        dateFormat.format(calendar.getTimeInMillis())));

            } else if (periodSpinner.getSelectedItem().equals(getString(R.string.current_week))) {
                isCustom = false;
                calendar.clear();
                calendar = Calendar.getInstance();
                // Weeks start on Sunday. Setting DAY_OF_WEEK to the first day gives the start, and
                // setting it to 7 (Calendar.SATURDAY) gives the end, so on a Wednesday the range
                // runs from the previous Sunday to the coming Saturday.
                calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                startDate = dateFormat.format(calendar.getTimeInMillis());
                calendar.set(Calendar.DAY_OF_WEEK, 7);
                endDate = dateFormat.format(calendar.getTimeInMillis());
                dateText.setText(DateUtils.formatDateRange(startDate, endDate, "yyyy-MM-dd"));

            } else if (periodSpinner.getSelectedItem().equals(getString(R.string.previous_week))) {
                isCustom = false;
                calendar.clear();
                calendar = Calendar.getInstance();
                calendar.setFirstDayOfWeek(calendar.SUNDAY);
                // Moves back one week before picking that week's Sunday and Saturday.
                calendar.add(Calendar.WEEK_OF_YEAR, -1);
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                startDate = dateFormat.format(calendar.getTimeInMillis());
                calendar.set(Calendar.DAY_OF_WEEK, 7);
                endDate = dateFormat.format(calendar.getTimeInMillis());
                dateText.setText(DateUtils.formatDateRange(startDate, endDate, "yyyy-MM-dd"));

            } else if (periodSpinner.getSelectedItem().equals(getString(R.string.current_month))) {
                isCustom = false;
                calendar = Calendar.getInstance();
                // Runs from the first day of the current month to today.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                startDate = dateFormat.format(calendar.getTimeInMillis());
                calendar.setTimeInMillis(DateUtils.currentMillis());
                endDate = dateFormat.format(calendar.getTimeInMillis());
                dateText.setText(DateUtils.formatDateRange(startDate, endDate, "yyyy-MM-dd"));

            } else if (periodSpinner.getSelectedItem().equals(getString(R.string.previous_month))) {
                isCustom = false;
                calendar = Calendar.getInstance();
                calendar.add(Calendar.MONTH, -1);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                startDate = dateFormat.format(calendar.getTimeInMillis());
                // getActualMaximum gives the last day of that month, for example 30 or 31, or 28
                // or 29 in February.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = dateFormat.format(calendar.getTimeInMillis());
                dateText.setText(DateUtils.formatDateRange(startDate, endDate, "yyyy-MM-dd"));

            } else if (periodSpinner.getSelectedItem().equals(getString(R.string.current_year))) {
                isCustom = false;
                calendar = Calendar.getInstance();
                // Runs from January 1 to today; the label shows only the year number.
                calendar.set(Calendar.MONTH, 0);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                startDate = dateFormat.format(calendar.getTimeInMillis());
                calendar.setTimeInMillis(DateUtils.currentMillis());
                endDate = dateFormat.format(calendar.getTimeInMillis());
                dateText.setText(String.valueOf(calendar.get(Calendar.YEAR)));

            } else if (periodSpinner.getSelectedItem().equals(getString(R.string.custom))) {
                // When isCustom is not yet set, the dialog is opened to pick dates. When a range
                // is already in place, from the saved prefs or an applied dialog, it loads
                // straight away.
                if (!isCustom) {
                    isCustom = true;
                    showDateFilterDialog();
                } else {
                    dateText.setText(DateUtils.formatDateRange(startDate, endDate, "yyyy-MM-dd"));
                    summaryProgress.setVisibility(View.VISIBLE);
                    analysisProgress.setVisibility(View.VISIBLE);
                    prepareList();
                }

            } else {
                // Any other entry runs from the earliest call date in the database to today, or
                // from today when the database has none.
                isCustom = false;
                startDate = database.getEarliestCallDate();
                if (startDate == null) {
                    startDate = dateFormat.format(Long.valueOf(DateUtils.currentMillis()));
                }
                endDate = dateFormat.format(Long.valueOf(DateUtils.currentMillis()));
                dateText.setText(DateUtils.formatDateRange(startDate, endDate, "yyyy-MM-dd"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                throw new CustomException(e);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    // ── Filter Dialog ─────────────────────────────────────────────────────────

    private TextView fromDateText, toDateText;

    /**
     * isApply records whether the dialog closed through OK or reset. Any other dismissal puts the
     * spinner back at prevSpinnerPosition with ignoreSelection set, so the revert does not start a
     * load.
     */
    private void showDateFilterDialog() {
        if (getActivity() != null) {
            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.menu_filter);
            dialog.setTitle(getString(R.string.filter_by_date));

            ImageView btnFrom = (ImageView) dialog.findViewById(R.id.btnFrom);
            fromDateText = (TextView) dialog.findViewById(R.id.edtFrom);
            ImageView btnTo = (ImageView) dialog.findViewById(R.id.btnTo);
            toDateText = (TextView) dialog.findViewById(R.id.edtTo);
            Button btnOk = (Button) dialog.findViewById(R.id.btnOK);
            Button btnDefault = (Button) dialog.findViewById(R.id.btnReset);

            AtomicBoolean isApply = new AtomicBoolean(false);

            btnFrom.setOnClickListener(this::fromClick);
            btnTo.setOnClickListener(this::toClick);

            // Selects position 0 with ignoreSelection false, so the resulting spinner report
            // reloads. isApply stays true, so dismissing the dialog does not restore the old
            // position.
            btnDefault.setOnClickListener(view -> {
                isApply.set(true);
                ignoreSelection = false;
                periodSpinner.setSelection(0);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });

            // Accepts the range only when both fields are filled and from is on or before to; a
            // one-day range is allowed. An invalid range shows a toast, keeps the dialog open and
            // resets isApply, so a later dismissal still restores the spinner. Parse failures are
            // only printed.
            btnOk.setOnClickListener(view -> {
                isApply.set(true);
                String to = toDateText.getText().toString().trim();
                String from = fromDateText.getText().toString().trim();
                Date date_from;
                try {
                    if (from.trim().length() > 0 && to.trim().length() > 0) {
                        date_from = dateFormat.parse(from);
                        if ((date_from != null && date_from.before(dateFormat.parse(to))) ||
                                (date_from != null && date_from.equals(dateFormat.parse(to)))) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                            startDate = from;
                            endDate = to;
                            dateText.setText(DateUtils.formatDateRange(startDate, endDate, "yyyy-MM-dd"));
                            summaryProgress.setVisibility(View.VISIBLE);
                            analysisProgress.setVisibility(View.VISIBLE);
                            prepareList();
                        } else {
                            isApply.set(false);
                            Toast.makeText(getActivity(), getString(R.string.select_valid_date), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        isApply.set(false);
                        Toast.makeText(getActivity(), getString(R.string.select_valid_date), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            dialog.setOnDismissListener(dialogInterface -> {
                if (!isApply.get() && prevSpinnerPosition != -1) {
                    ignoreSelection = true;
                    periodSpinner.setSelection(prevSpinnerPosition);
                }
            });

            if (getActivity() != null && !getActivity().isFinishing()) {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        }
    }

    /**
     * Builds the picked date on the shared calendar, which fromClick and toClick reset to now. The
     * pick is kept only if it lies between the earliest call date and today, both ends included.
     * Otherwise the from field gets the earliest date and the to field gets today, shown in red
     * with a toast. With no earliest date in the database, parsing fails and the pick is dropped.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int
                dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String setDate = dateFormat.format(calendar.getTimeInMillis());

            String getMinDate = database.getEarliestCallDate();
            // Today is formatted to yyyy-MM-dd and parsed back, the same as the other two dates,
            // so all three compare at day precision and the time of day cannot exclude a pick made
            // today.
            Long getCurrentDate = Long.parseLong(String.valueOf(System.currentTimeMillis()));
            String now = dateFormat.format(new Date(getCurrentDate));
            Date todayDate, minDate, chosenDate;
            try {
                todayDate = dateFormat.parse(now);
                minDate = dateFormat.parse(getMinDate);
                chosenDate = dateFormat.parse(setDate);

                if (todayDate != null && minDate != null) {
                    if (!todayDate.before(chosenDate) && !minDate.after(chosenDate)) {
                        if (dateChanger == 1) {
                            fromDateText.setText(setDate);
                            fromDateText.setTextColor(Color.GRAY);
                        } else if (dateChanger == 2) {
                            toDateText.setText(setDate);
                            toDateText.setTextColor(Color.GRAY);
                        }
                    } else if (dateChanger == 1) {
                        fromDateText.setText(getMinDate);
                        fromDateText.setTextColor(Color.RED);
                        Toast.makeText(getActivity(), getString(R.string.select_between) + " " + getMinDate + " " + getString(R.string.txt_and) + " " + now, Toast.LENGTH_LONG).show();
                    } else if (dateChanger == 2) {
                        toDateText.setText(now);
                        toDateText.setTextColor(Color.RED);
                        Toast.makeText(getActivity(), getString(R.string.select_between) + " " + getMinDate + " " + getString(R.string.txt_and) + " " + now, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The picker opens at today and cannot go past it. dateChanger is read only when the user
     * confirms a date, so setting it after show() still applies.
     */
    private void fromClick(View view) {
        calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        dialog.show();
        dateChanger = 1;
    }

    private void toClick(View view) {
        calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        dialog.show();
        dateChanger = 2;
    }


    /**
     * Runs on a worker thread. It sends one getWorkingHours request per eligible SIM with the
     * range and the checkbox state. Every successful reply stores its data in workHours, but only
     * the reply for lastRequestIndex pushes the stored value to the adapter; a failure for that
     * index removes the row.
     */
    private void startWork() {
        MainActivity.appConnectSimList = database.getConnectedSims();

        if (MainActivity.appConnectSimList != null && !MainActivity.appConnectSimList.isEmpty() && !CallUtils.isBlankText(startDate) && !CallUtils.isBlankText(endDate)) {
            workHours = "null";
            final int lastRequestIndex = lastRequestIndex();
            for (int i = 0; i < MainActivity.appConnectSimList.size(); i++) {
                SimDetails model = MainActivity.appConnectSimList.get(i);
                if (model != null && !CallUtils.isBlankText(model.getPhoneNumber()) && !CallUtils.isBlankText(model.getCompanyCode()) && model.isConnect()) {
                    StringBuilder errorReport = new StringBuilder("FragmentNewHome").append("\t");

                    Map<String, String> map = new HashMap<>();
                    map.put("companyCode", model.getCompanyCode().trim());
                    map.put("mobile", model.getPhoneNumber().trim());
                    map.put("startDate", startDate);
                    map.put("endDate", endDate);
                    // The checkbox state is sent as "true" or "false", read here on the worker
                    // thread.
                    map.put("isExcludeNumber", String.valueOf(excludeCheckBox.isChecked()));
                    errorReport.append("getWorkHours params ").append(map).append("\n");
                    try {
                        final int finalIndex = i;
                        ApiCallServices.getWorkingHours(context, map,
                                response -> {
                                    if (response != null) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            if (jsonObject.optString("errorCode").equals("-1") && jsonObject.has("data") && !CallUtils.isBlankText(jsonObject.getString("data"))) {
                                                workHours = jsonObject.getString("data");
                                            }
                                            // Only the reply for the last requested index applies the value;
                                            // a blank result is shown as "0s".
                                            if (finalIndex == lastRequestIndex) {
                                                if (CallUtils.isBlankText(workHours)) {
                                                    workHours = "0s";
                                                }
                                                updateWorkHours(false);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (NullPointerException e) {
                                            // A NullPointerException while handling a reply
                                            // removes the work-hours row, whatever the index.
                                            e.printStackTrace();
                                            updateWorkHours(true);
                                        }
                                    }
                                }, error -> {
                            if (finalIndex == lastRequestIndex) {
                                updateWorkHours(true);
                            }

                            NetworkResponse networkResponse = error.networkResponse;
                            if (error instanceof ClientError) {
                                try {
                                    String res = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                                    JSONObject obj = new JSONObject(res);
                                    errorReport.append("onError >> ");
                                    errorReport.append(obj.toString());
                                    new ErrorLogger(getActivity(), errorReport.toString());
                                } catch (Exception e) {
                                    // Invalid request
                                    e.printStackTrace();
                                }

                            } else {
                                try {
                                    errorReport.append("onError >> ");
                                    errorReport.append(error.getMessage());
                                    new ErrorLogger(getActivity(), errorReport.toString());
                                } catch (Exception e) {
                                    // Invalid request
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (
                            NullPointerException npe) {
                        npe.printStackTrace();
                        // When sending to the last SIM throws, no reply will come, so the row is
                        // removed on the main thread instead.
                        if (i == lastRequestIndex) {
                            handler.post(() -> startWorkHours());
                        }
                    }
                }
            }
        } else {
            // No SIMs or a blank range: nothing is requested. The details are reported only when
            // the SIM list itself is non-null.
            if (MainActivity.appConnectSimList != null) {
                String startEndDate = "";

                if (MainActivity.appConnectSimList != null) {
                    startEndDate = "appConnectSIMList size:-" + MainActivity.appConnectSimList.size();
                }
                startEndDate += "StartDate:-" + startDate + "\t endDate:-" + endDate;
                try {
                    throw new CustomException(startEndDate, new NullPointerException());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Both lists scroll horizontally. The exclude banner views are bound here as well, because
     * updateExcludeInfo runs right after this in onCreateView.
     */
    private void bindViews() {
        analysisList = rootView.findViewById(R.id.rvAnalysis);
        summaryList = rootView.findViewById(R.id.rvSummary);
        summaryLayout = rootView.findViewById(R.id.llSummary);
        analysisLayout = rootView.findViewById(R.id.llanalysis);
        summaryProgress = rootView.findViewById(R.id.summaryProgress);
        analysisProgress = rootView.findViewById(R.id.analysisProgress);
        dateText = rootView.findViewById(R.id.tv_dashboard_date);
        periodSpinner = rootView.findViewById(R.id.sp_dashboard_date);
        emptyText = rootView.findViewById(R.id.tv_empty);
        summaryList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        summaryList.setItemAnimator(new DefaultItemAnimator());

        analysisList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        analysisList.setItemAnimator(new DefaultItemAnimator());

        excludeInfoLayout = rootView.findViewById(R.id.layout_exclude_info);
        excludeText = rootView.findViewById(R.id.tvExclude);
        excludeCheckBox = rootView.findViewById(R.id.ch_exclude);
    }

    /**
     * Hides both card lists and their headers and shows the empty text; showMainContent does the
     * reverse.
     */
    private void showEmpty() {
        summaryList.setVisibility(View.GONE);
        analysisList.setVisibility(View.GONE);
        analysisLayout.setVisibility(View.GONE);
        summaryLayout.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
    }

    private void showMainContent() {
        summaryList.setVisibility(View.VISIBLE);
        analysisList.setVisibility(View.VISIBLE);
        analysisLayout.setVisibility(View.VISIBLE);
        summaryLayout.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
    }


    /**
     * Same work as onPrepareOptionsMenu, but the range is saved first so onCreateView can restore
     * a custom period. It finishes with onPostExecute, which always builds new adapters. The prefs
     * writes run on the worker thread.
     */
    private void prepareList() {
        // Computes the dashboard in the background, then binds it on the UI thread
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            prefs.saveString("dashboard_startDate", startDate);
            prefs.saveString("dashboard_endDate", endDate);
            try {
                if (isAdded() && new NetworkStatus(requireContext()).isConnected()) {
                    startWork();
                }
            } catch (Exception e) {
                try {
                    throw new CustomException(e);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            try {
                calls = database.getCallCountByTypeAndDate(excludeFlag, "Incoming", MainActivity.excludeNames, startDate, endDate);
                call = database.getTotalDuration(excludeFlag, "Incoming", MainActivity.excludeNames, startDate, endDate);

                callAns = database.getCallCountByTypeAndDate(excludeFlag, "Outgoing", MainActivity.excludeNames, startDate, endDate);
                callERs = database.getTotalDuration(excludeFlag, "Outgoing", MainActivity.excludeNames, startDate, endDate);

                allCalls = database.getCallCountByTypeAndDate(excludeFlag, "Missed", MainActivity.excludeNames, startDate, endDate);
                callLRs = database.getCallCountByTypeAndDate(excludeFlag, "Rejected", MainActivity.excludeNames, startDate, endDate);

                callEes = calls + callAns + allCalls + callLRs;
                totalDuration = call + callERs;
                int totalCalls = database.countCalls(excludeFlag, MainActivity.excludeNames, startDate, endDate);
                if (totalCalls > -1) {
                    connectedCalls = totalCalls;
                } else {
                    connectedCalls = 0;
                }
                uniqueClient = database.countDistinctNumbers(excludeFlag, MainActivity.excludeNames, startDate, endDate);
                ArrayList<String> topCaller = database.getMostFrequentCaller(excludeFlag, startDate, endDate, MainActivity.excludeNames);
                if (topCaller!= null && !topCaller.isEmpty()) {
                    topCallerName = topCaller.get(0);
                    topCallerNo = topCaller.get(1);
                    topCallerCount = topCaller.get(2);
                    ArrayList<String> longestCaller = database.getLongestCaller(excludeFlag, startDate, endDate, MainActivity.excludeNames);
                    if (longestCaller != null && !longestCaller.isEmpty()) {
                        highestCallDurationName = longestCaller.get(0);
                        hightestCallDurationNo = longestCaller.get(1);
                        highestCallDuration = longestCaller.get(2);
                    } else {
                        highestCallDurationName = "--";
                        hightestCallDurationNo = "--";
                        highestCallDuration = "--";
                    }
                    ArrayList<String> getLongestCallDuration = database.getLongestCallInRange(excludeFlag, startDate, endDate, MainActivity.excludeNames);
                    if (getLongestCallDuration != null && !getLongestCallDuration.isEmpty()) {
                        longestCallDurationName = getLongestCallDuration.get(0);
                        longestCallDuration = getLongestCallDuration.get(2);
                        longestCallDurationNo = getLongestCallDuration.get(1);
                    } else {
                        longestCallDurationName = "--";
                        longestCallDuration = "--";
                        longestCallDurationNo = "--";
                    }
                    callNotAtc = database.countUniqueShortCallers(excludeFlag, startDate, endDate, MainActivity.excludeNames);
                    callReceivedByClient = database.countShortOutgoingCalls(excludeFlag, startDate, endDate, MainActivity.excludeNames);
                }
            } catch (
                    Exception exception) {
                exception.printStackTrace();
                try {
                    throw new CustomException(exception);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            prepareSummary();
            prepareAnalysis();
            handler.post(this::onPostExecute);
        });
    }

    /**
     * UI-thread tail of prepareList. Clearing syncEnabled stops onResume from reloading again
     * until it is set once more.
     */
    private void onPostExecute() {
        // Swipe refresh hides the progress bars itself
        if (!AppConstants.isSwipe) {
            summaryProgress.setVisibility(View.GONE);
            analysisProgress.setVisibility(View.GONE);
        }
        AppConstants.syncEnabled = false;
        setupAdapters();
    }


    /**
     * The stored context is used for the working-hours request and to start the exclude-number
     * screen. It is set before onCreateView runs.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
