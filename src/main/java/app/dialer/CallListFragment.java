/*
 * Shows a paged list of call log entries read from a local database, fifty rows at a time, each
 * page fetched on its own single-thread executor. onCreateView binds the views, reads the screen
 * name and drawer flag, sets the query filter and starts the first page. Scrolling near the end
 * raises the offset and loads the next page, and onListLoaded posts each result back to the views.
 * The entries list is shared by the adapter and the loaders and is changed only inside posted
 * runnables. In drawer mode a broadcast receiver and an exclude checkbox both reset paging and
 * reload from offset zero.
 */
package app.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.ExcludeNumberActivity;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.adapter.CallLogAdapter3;
import app.calllog.db.CallLogDbHelper;
import app.call.util.AppPreferences;
import app.call.util.CallUtils;
import app.model.CallLogEntry;

import me.toptas.fancyshowcase.FancyShowCaseView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CallListFragment extends Fragment {

    /**
     * Filter code handed to both database queries; only updateFilter assigns it, to "0", "2", "3"
     * or excludeValue.
     */
    private String excludeFilter = "0";

    private int totalItemCount;
    private CallLogAdapter3 adapter;

    private Context context;
    private View rootView;
    private DialerFragment2 listener;
    private TextView tvEmptyList;
    private LinearLayout excludeInfoLayout;

    private CallLogDbHelper callLogDatabase;
    private RecyclerView rvCallList;

    AppPreferences prefs;
    private CheckBox excludeCheckBox;

    private CallLogUpdateReceiver callLogReceiver;
    /**
     * The adapter is built over this same instance, so every load clears and refills it in place
     * and never replaces it.
     */
    private final List<CallLogEntry> entries = new ArrayList<>();
    private String screenName;

    /**
     * Row offset of the next page; zero means the loaded page replaces the list, and each further
     * page adds 50.
     */
    private int offset = 0;
    private LinearLayoutManager layoutManager;
    /**
     * When true, onScrolled starts no new page. It is set true when a page is requested, then set
     * by the loaders to whether that page was short, so a short last page stops paging until
     * reloadData clears it.
     */
    private boolean isLoading = false;
    /**
     * Checkbox state in drawer mode, "1" checked or "0" unchecked; updateFilter copies it into
     * excludeFilter only while the exclude list has entries.
     */
    public String excludeValue = "0";

    private ProgressBar progressBar;
    private TextView tvExclude;

    private boolean fromDrawer;
    /**
     * Holds "reset" when the checkbox was toggled during a scroll; the scroll listener runs the
     * reload once scrolling goes idle and then clears it.
     */
    private String pendingAction = "";

    /**
     * Hides the list and stops any fling before the adapter is told its data changed, which
     * follows entries being cleared in reloadData.
     */
    private void resetList() {
        rvCallList.setVisibility(View.GONE);

        if (rvCallList.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            rvCallList.stopScroll();
        }

        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the executor thread and reads one page of caller summaries for the dashboard date
     * range at the current offset. If the query throws, the list stays null and onListLoaded
     * handles it like an empty page.
     */
    private class AttendedCallsLoader implements Runnable {

        @Override
        public void run() {
            List<CallLogEntry> entries = null;

            try {
                entries = callLogDatabase.getCallerSummaries(excludeFilter, DashboardFragment.startDate, DashboardFragment.endDate, MainActivity.excludeNames, 50, offset);
                // A full page, for example 50 rows, leaves paging open; a page of 12 rows sets
                // this true and stops further loads.
                isLoading = entries.size() < 50;
            } catch (Exception e) {
                e.printStackTrace();
            }

            onListLoaded(entries);
        }
    }

    /**
     * Same paging as AttendedCallsLoader, but reads pages from the outgoing-number query.
     */
    private class ReceivedCallsLoader implements Runnable {

        @Override
        public void run() {
            List<CallLogEntry> entries = null;
            try {
                entries = callLogDatabase.queryOutgoingCallNumbers(excludeFilter, DashboardFragment.startDate, DashboardFragment.endDate, MainActivity.excludeNames, 50, offset);
                isLoading = entries.size() < 50;
            } catch (Exception e) {
                e.printStackTrace();
            }

            onListLoaded(entries);
        }
    }

    /**
     * Runs on the loader thread. With offset above zero a page is appended, and an empty page
     * only hides the spinner. At offset zero the list is replaced, or the empty text is shown when
     * nothing came back. The list and views are changed only inside post().
     */
    private void onListLoaded(List<CallLogEntry> list) {
        try {
            if (offset > 0 && adapter != null) {
                try {
                    if (list != null && list.size() > 0) {
                        rvCallList.post(() -> {
                            entries.addAll(list);
                            showList();
                        });
                    } else {
                        hideLoading();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideLoading();
                }
            }

            else if (list != null && list.size() > 0) {
                tvEmptyList.post(() -> hideEmptyText());

                if (adapter == null) {
                    // The adapter is built only while the fragment is still attached, because requireActivity()
                    // needs a host. Otherwise the spinner is simply hidden.
                    if (isAdded()) {
                        // The adapter wraps the shared list while it is still empty; the posted
                        // runnable fills the list before attaching the adapter, so the first
                        // layout already sees the rows.
                        adapter = new CallLogAdapter3(entries, requireActivity());
                        rvCallList.post(() -> {
                            entries.clear();
                            entries.addAll(list);
                            showListWithAdapter();
                        });
                    }
                    else {
                        hideLoading();
                    }
                }

                else {
                    // With an adapter already present, the contents are swapped in place and
                    // refreshList notifies it and returns to the first row.
                    rvCallList.post(() -> {
                        entries.clear();
                        entries.addAll(list);
                        refreshList();
                    });
                }
            }

            else {
                tvEmptyList.post(() -> showEmptyText());
                rvCallList.post(() -> hideList());
            }
        }

        catch (Exception e) {
            e.printStackTrace();

            try {
                // The exception wraps the cause with screen, offset, list size, adapter and attach
                // state, and is caught and printed straight away, so the failure is only logged.
                throw new CustomException(
                        "setList Exception,screen:-" + screenName
                                + " offset:-" + offset
                                + " list size:-" + entries.size() + "the adapter is null:-" + (adapter == null) + " attached to activity:=" + (isAdded()),
                        e
                );
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * A fresh executor runs just this one loader; shutdown lets the queued task finish and then
     * ends the thread.
     */
    private void loadAttendedCalls() {
        showLoading();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new AttendedCallsLoader());
        executor.shutdown();
    }

    private void loadReceivedCalls() {
        showLoading();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new ReceivedCallsLoader());
        executor.shutdown();
    }

    private void hideList() {
        rvCallList.setVisibility(View.GONE);
        hideLoading();
    }

    private void showLoading() {
        if (getActivity() != null && !getActivity().isDestroyed()) {
            if (progressBar != null) {
                progressBar.post(() -> showProgress());
            }
        }
    }

    /**
     * ConstraintSet.TOP is 3 and PARENT_ID is 0: the first call pins the spinner's top to the
     * parent's top, and later calls remove that pin. The change is posted so it applies after
     * pending layout work.
     */
    private void animateProgress(boolean isFirstTime) {
        ConstraintSet set = new ConstraintSet();
        ConstraintLayout constraintLayout = rootView.findViewById(R.id.llMain);

        rootView.post(() -> applyProgressConstraint(set, constraintLayout, isFirstTime));
    }

    private void applyProgressConstraint(ConstraintSet set, ConstraintLayout layout, boolean isFirstTime) {
        set.clone(layout);

        if (isFirstTime) {
            set.connect(progressBar.getId(), 3, 0, 3);
            set.applyTo(layout);
        }

        else {
            // topToTop is -1 when there is no top-to-top constraint, and the constraint is cleared
            // and applied only when one exists.
            int topConstraint = set.getConstraint(progressBar.getId()).layout.topToTop;

            if (topConstraint != -1) {
                set.clear(progressBar.getId(), 3);
                set.applyTo(layout);
            }
        }
    }

    /**
     * Besides hiding the spinner, this re-enables the exclude checkbox, which stays unclickable
     * while a load runs, and unpins the spinner from the top.
     */
    private void hideLoading() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (progressBar != null) {
                progressBar.post(() -> hideProgress());
            }
        }

        excludeCheckBox.post(() -> enableExclude());

        animateProgress(false);
    }

    private void hideEmptyText() {
        tvEmptyList.setVisibility(View.GONE);
    }

    private void enableExclude() {
        excludeCheckBox.setClickable(true);
    }

    /**
     * Used when an existing adapter gets a replaced first page; the list is shown, redrawn and
     * scrolled back to position zero.
     */
    private void refreshList() {
        rvCallList.setVisibility(View.VISIBLE);

        if (adapter != null && rvCallList.getAdapter() != null) adapter.notifyDataSetChanged();

        if (rvCallList.canScrollVertically(0)) {
            rvCallList.scrollToPosition(0);
        }

        hideLoading();
    }

    private void showEmptyText() {
        tvEmptyList.setVisibility(View.VISIBLE);
        tvEmptyList.setText(getString(R.string.no_call_log_found));
    }

    /**
     * Paging state goes back to the first page before loadCallLogs runs, so the loader queries
     * offset zero and onListLoaded takes the replace branch. resetList is posted so the adapter
     * notification comes after the clear.
     */
    private void reloadData() {
        animateProgress(true);
        showLoading();

        offset = 0;
        isLoading = false;
        entries.clear();

        rvCallList.post(() -> resetList());
        loadCallLogs();
    }

    /**
     * Outside the drawer the filter is "3" only when the exclude list is not empty and
     * excludeFlag is "1", and "2" in every other case. In the drawer it follows the
     * checkbox value, or "0" when the exclude list is empty.
     */
    private void updateFilter() {
        if (!fromDrawer) {
            if (MainActivity.excludeNames != null && MainActivity.excludeNames.size() > 0) {
                if (DashboardFragment.excludeFlag.equals("1"))
                    excludeFilter = "3";
                else
                    excludeFilter = "2";
            } else excludeFilter = "2";
        } else {
            if (MainActivity.excludeNames != null && MainActivity.excludeNames.size() > 0)
                excludeFilter = excludeValue;
            else
                excludeFilter = "0";
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver is registered only in drawer mode. onDestroyView already unregisters it and
        // sets it to null, so the null check stops a second unregister here.
        if (fromDrawer && callLogReceiver != null) {
            context.unregisterReceiver(callLogReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped along with the view, so the next first-page load builds a new adapter for the
        // new RecyclerView.
        adapter = null;

        if (fromDrawer && callLogReceiver != null) {
            context.unregisterReceiver(callLogReceiver);
            callLogReceiver = null;
        }
    }

    /**
     * Acts only in drawer mode. With a non-empty exclude list it shows the info row with a
     * tappable link to the exclude screen and syncs the checkbox. On the first call the listener
     * is attached after setChecked, so that sync starts no reload. The box stays unclickable until
     * hideLoading enables it.
     */
    private void setupExcludeOption() {
        if (fromDrawer) {
            if (MainActivity.excludeNames != null && MainActivity.excludeNames.size() > 0) {
                // In drawer mode updateFilter has just set excludeFilter from excludeValue, or to
                // "0" when the list is empty, so this keeps the two equal.
                excludeValue = excludeFilter;
                excludeInfoLayout.setVisibility(View.VISIBLE);

                SpannableStringBuilder builder = new SpannableStringBuilder();
                String prefix = "Exclude Numbers Mentioned in";
                String clickable = "Exclude Phone Numbers";

                builder.append(prefix).append(" ").append(clickable);

                SpannableString spannableString = SpannableString.valueOf(builder);

                // The span covers only the trailing phrase: the prefix is 28 characters plus a
                // space, giving a total of 50, so start = 50 - 21 = 29 and end = 50.
                int start = spannableString.length() - clickable.length();
                int end = spannableString.length();

                ClickableSpan clickableSpan = new ClickableSpan() {
                    private void openExcludeScreen() {
                        if (getActivity() != null) {
                            Intent excludeActivityIntent = new Intent(context, ExcludeNumberActivity.class);
                            context.startActivity(excludeActivityIntent);
                        }
                    }

                    @Override
                    public void onClick(View widget) {
                        // The screen is opened from a runnable posted to the main looper, and
                        // openExcludeScreen checks at that point that the fragment still has an
                        // activity.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> openExcludeScreen());
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(true);
                        ds.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    }
                };

                spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                tvExclude.setText(spannableString);
                // Without LinkMovementMethod the TextView would not pass taps to the
                // ClickableSpan.
                tvExclude.setMovementMethod(LinkMovementMethod.getInstance());

                excludeCheckBox.setChecked(excludeValue.equals("1"));

                excludeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onExcludeToggled(buttonView, isChecked));

                excludeCheckBox.setClickable(false);
            } else {
                excludeValue = excludeFilter;
                excludeInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The box is locked until the reload finishes. A toggle made while the list is still scrolling
     * is stored in pendingAction instead of reloading at once.
     */
    private void onExcludeToggled(CompoundButton buttonView, boolean isChecked) {
        excludeCheckBox.setClickable(false);

        if (isChecked) {
            excludeValue = "1";
        } else {
            excludeValue = "0";
        }

        updateFilter();

        if (rvCallList.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            pendingAction = "reset";
        } else {
            reloadData();
        }

        if (fromDrawer) {
            if (listener != null) {
                listener.collapseDialer();
            }
        }
    }

    /**
     * In drawer mode every change of scroll state collapses the parent dialer; reaching the idle
     * state also runs any deferred reset.
     */
    private void setupScrollListener() {
        rvCallList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (fromDrawer) {
                    if (listener != null) {
                        listener.collapseDialer();
                    }
                }

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (pendingAction.equals("reset")) {
                        pendingAction = "";
                        reloadData();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Holds the number of attached child views. Adding the first visible position
                // gives one past the last visible row: 8 children at position 42 with 50 items
                // gives 50 >= 50 and 50 >= offset 0, so offset becomes 50 and the next page loads.
                int firstVisibleItem = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();

                if (firstVisibleItem + layoutManager.findFirstVisibleItemPosition() >= totalItemCount && totalItemCount >= offset) {
                    if (!isLoading) {
                        offset += 50;
                        isLoading = true;
                        loadCallLogs();
                    }
                }
            }
        });
    }

    /**
     * Any screen name other than exactly "RECEIVED_CALLS", including null or empty, uses the
     * attended-calls query.
     */
    private void loadCallLogs() {
        if (screenName == null || screenName.equals("") || !screenName.equals("RECEIVED_CALLS")) {
            loadAttendedCalls();
        } else {
            loadReceivedCalls();
        }
    }

    /**
     * Needs the context stored in onAttach. The assignment inside the if both stores the drawer
     * flag and tests it. In drawer mode the parent fragment must be a DialerFragment2, otherwise
     * the cast throws. updateFilter runs last because it reads fromDrawer.
     */
    private void initData() {
        callLogDatabase = CallLogDbHelper.getInstance(context);
        prefs = new AppPreferences(context);

        if (getArguments() != null) {
            screenName = getArguments().getString("screen_name");
        } else {
            screenName = "ATTENDED_CALLS";
        }

        if (fromDrawer = prefs.getFlag("IS_FROM_DRAWER")) {
            listener = (DialerFragment2) getParentFragment();
        }

        updateFilter();
    }

    private void bindViews() {
        rvCallList = rootView.findViewById(R.id.rv_call_list);
        tvEmptyList = rootView.findViewById(R.id.tv_empty_list);
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        rvCallList.setLayoutManager(layoutManager);
        tvEmptyList.setText(getString(R.string.please_wait));

        excludeCheckBox = rootView.findViewById(R.id.ch_exclude);
        excludeInfoLayout = rootView.findViewById(R.id.layout_exclude_info);
        tvExclude = rootView.findViewById(R.id.tvExclude);
        progressBar = rootView.findViewById(R.id.progress_more);
    }

    private void showNeverReceivedInfo() {
        FancyShowCaseView.Builder dialog = new FancyShowCaseView.Builder(getActivity());
        dialog.title(getString(R.string.never_received_calls));
        dialog.enableAutoTextPosition();
        dialog.titleStyle(R.style.fancyViewText, Gravity.CENTER);
        dialog.build().show();
    }

    private void showNeverAttendedInfo() {
        FancyShowCaseView.Builder dialog = new FancyShowCaseView.Builder(getActivity());
        dialog.title(getString(R.string.never_attended_info));
        dialog.enableAutoTextPosition();
        dialog.titleStyle(R.style.fancyViewText, Gravity.CENTER);
        dialog.build().show();
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void showList() {
        rvCallList.setVisibility(View.VISIBLE);

        adapter.notifyDataSetChanged();

        hideLoading();
    }

    private void showListWithAdapter() {
        rvCallList.setVisibility(View.VISIBLE);
        rvCallList.setAdapter(adapter);

        hideLoading();
    }

    /**
     * The filter is set in initData before the first load, and setupExcludeOption reads it
     * afterwards. In drawer mode one receiver object is registered for both broadcast actions.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_nerver_attend_call, container, false);

        bindViews();
        initData();

        if (fromDrawer) {
            callLogReceiver = new CallLogUpdateReceiver();
            CallUtils.registerAppReceiver(context, callLogReceiver, new IntentFilter("com.biz.exclude.list"));
            CallUtils.registerAppReceiver(context, callLogReceiver, new IntentFilter("com.biz.callLogs.update"));
        }

        setHasOptionsMenu(true);

        // The first page starts only while paging is still at offset zero.
        if (offset == 0) loadCallLogs();

        setupScrollListener();
        setupExcludeOption();

        if (!fromDrawer) {
            if (screenName == null || screenName.equals("") || !screenName.equals("RECEIVED_CALLS")) {
                // Each hint shows once per screen type: the flag defaults to true and is saved as
                // false after the hint is shown.
                boolean showInfo = new AppPreferences(context).getFlagOrTrue("NEVER_ATTENDED_CALLS_SHOW");

                if (showInfo) {
                    showNeverAttendedInfo();
                    new AppPreferences(context).saveBoolean("NEVER_ATTENDED_CALLS_SHOW", false);
                }
            } else {
                boolean showInfo = new AppPreferences(context).getFlagOrTrue("RECEIVED_CALLS_SHOW");

                if (showInfo) {
                    showNeverReceivedInfo();
                    new AppPreferences(context).saveBoolean("RECEIVED_CALLS_SHOW", false);
                }
            }

            rvCallList.setPadding(0, 0, 0, 0);
        }

        return rootView;
    }

    /**
     * Ids 1001 and 1003 are the items added in onPrepareOptionsMenu. Returning true consumes every
     * item, including ids that match no case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1003:
                showNeverReceivedInfo();
                break;

            case 1001:
                showNeverAttendedInfo();
                break;
        }

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time with one info action that matches the screen;
        // show-as-action 2 is SHOW_AS_ACTION_ALWAYS.
        menu.clear();

        if (screenName == null || screenName.equals("") || !screenName.equals("RECEIVED_CALLS"))
            menu.add(0, 1001, 0, "ATTENDED_CALLS").setIcon(R.drawable.ic_info_white).setShowAsAction(2);
        else
            menu.add(0, 1003, 0, "RECEIVED_CALLS").setIcon(R.drawable.ic_info_white).setShowAsAction(2);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onAttach(Context context) {
        // Kept for database access, preferences, receiver registration and the link span, all of
        // which run after attach.
        this.context = context;
        super.onAttach(context);
    }

    /**
     * Either action recomputes the filter, refreshes the exclude row and reloads from the first
     * page.
     */
    private class CallLogUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals("com.biz.exclude.list") || action.equals("com.biz.callLogs.update")) {
                updateFilter();
                setupExcludeOption();
                reloadData();
            }
        }
    }
}
