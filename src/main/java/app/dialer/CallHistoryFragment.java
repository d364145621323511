/*
 * Shows a paged, searchable list of call log rows for one call type, read from the "CallType"
 * argument, grouped under date headers and loaded from the call log database 50 rows at a time.
 * onCreateView builds the views, reads the type and wires dependencies. It then loads the row
 * count and first page on a background thread and posts populateList to the main thread, which
 * binds the adapter and row actions, adds scroll paging and registers broadcast receivers and
 * event subscriptions. Search edits are debounced and run only while the list is idle; otherwise
 * they wait in pendingAction until scrolling stops. Broadcasts and event pairs later refresh
 * single rows or reload the loaded range, and onDestroyView releases the receivers and
 * subscriptions.
 */
package app.dialer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewAfterTextChangeEvent;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Widget.HeaderItemDecoration;
import com.rallevo.callyzerbiz.activity.MainActivity;
import com.rallevo.callyzerbiz.activity.MyLeadEditFormActivity;
import com.rallevo.callyzerbiz.activity.NotesActivity;
import com.rallevo.callyzerbiz.services.CallRecordingFinder;

import app.adapter.CallLogAdapter;
import app.api.CallSyncApi;
import app.calllog.db.CallLogDbHelper;
import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.DialogHelper;
import app.call.util.NestedCallAdapter;
import app.call.util.EventHub;
import app.callback.CallbackAdapter;
import app.model.CallLogDetailsItem;

import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.collections.CollectionsKt;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The parent fragment must be a DialerFragment2: initDependencies casts getParentFragment() to it,
 * and the text watcher, scroll listener, clearSearch and performSearch all call into that host, so
 * any other parent type fails with ClassCastException.
 */
public class CallHistoryFragment extends Fragment {


    private RecyclerView recyclerView;
    private CallLogAdapter callLogAdapter;
    /**
     * displayedCallLogs is the one list handed to every CallLogAdapter and is only changed in
     * place (clear, addAll, set), so the adapter keeps seeing it. allCallLogs holds the unfiltered
     * pages loaded so far, and searchResults holds the rows for the current search text; both are
     * reassigned by the load methods.
     */
    private List<CallLogDetailsItem> displayedCallLogs, searchResults, allCallLogs;
    Handler mainHandler;
    private LinearLayoutManager layoutManager;
    String searchText = "";
    private TextView emptyText;
    private EditText searchInput;
    private CallLogReceiver callLogReceiver;
    /**
     * "Incoming", "Outgoing", "Missed" and "Rejected" select the typed queries and counts; any
     * other value, including this empty default and "All", falls to the all-calls queries.
     */
    public String callType = "";
    Context context;
    private ImageView cancelSearchIcon;
    /**
     * Row count for the current call type, compared with allOffset to stop unfiltered paging once
     * every row has been requested.
     */
    private int totalCount;
    AppPreferences recordManager;
    private ProgressBar loadMoreProgress;
    private CallLogDbHelper repository;
    // subscription for lead events
    private Disposable subscriberHandle;
    /**
     * Each offset is the first row of the page most recently requested, and it advances by 50 per
     * page. searchEnded becomes true when a search page comes back with fewer than 50 rows, which
     * stops search paging until the text changes.
     */
    private int allOffset = 0, searchOffset = 0;
    private boolean searchEnded = false;

    /**
     * Non-null only while setUpdatesEnabled(true) is in effect; the null check there keeps a
     * second call from opening a second subscription.
     */
    private Subscription updateSubscription;
    private View rootView;

    /**
     * setupAdapter can run more than once (after the first load and again from onLogsChanged), so
     * this flag keeps a single scroll listener; two listeners would each load a page on the same
     * scroll.
     */
    private boolean scrollListenerAdded = false;
    private DialerFragment2 host;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation must come first because initViews looks every view up in rootView.
        // readArguments must run before loadData so callType picks the right queries, and
        // initDependencies must run before it so repository and mainHandler exist.
        rootView = inflater.inflate(R.layout.fragment_call_history_all_type, container, false);
        initViews();
        readArguments();
        initDependencies();

        // loadData runs the database reads off the main thread; only its final populateList step
        // is posted back to the main looper, because that step touches views.
        Executors.newSingleThreadExecutor().execute(this::loadData);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit restarts search paging, so the next search reads from offset 0 and
                // can page again even after an earlier search ended.
                searchOffset = 0;
                searchEnded = false;
                searchText = s.toString();
                host.clearInput();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // skip(1) drops the event RxTextView emits at once for the current text on subscribe. The
        // 500 ms debounce turns a burst of keystrokes into one search run 500 ms after the last
        // one, and observeOn moves it to the main thread because performSearch updates views.
        RxTextView.afterTextChangeEvents(searchInput)
                .skip(1)
                .filter(event -> event.toString().length() > 0)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<TextViewAfterTextChangeEvent>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(TextViewAfterTextChangeEvent queryText) {
                        // A search started during a scroll would swap the list under the moving
                        // view, so it is parked in pendingAction. The scroll listener runs it when
                        // the state returns to idle, and a non-empty pendingAction also blocks
                        // page loading meanwhile.
                        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                            performSearch();
                        } else {
                            pendingAction = "search_call_log";
                        }
                    }
                });

        return rootView;
    }

    /**
     * Empty means nothing is waiting; "search_call_log" marks a deferred search. performSearch
     * resets it to empty.
     */
    String pendingAction = "";

    private void loadData() {
        try {
            // totalCount is filled before the first page so the scroll listener has a limit to
            // compare against. Any exception abandons the load, and populateList is not posted.
            fetchTotalCount();
            loadAllCallLogs();
            mainHandler.post(() -> populateList());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readArguments() {
        // A missing bundle or missing key leaves callType empty, which selects the all-calls
        // queries.
        if (getArguments() != null && getArguments().getString("CallType") != null) {
            callType = getArguments().getString("CallType");
        }
    }

    private void initDependencies() {
        // The parent cast yields null when there is no parent fragment; the first later host call
        // then throws a NullPointerException.
        repository = CallLogDbHelper.getInstance(getActivity());
        host = (DialerFragment2) getParentFragment();
        recordManager = new AppPreferences(getActivity());
        // onAttach has already set context; it is replaced with the activity whenever one is
        // present.
        if (getActivity() != null) {
            context = getActivity();
        }
        displayedCallLogs = new ArrayList<>();
        searchResults = new ArrayList<>();
        allCallLogs = new ArrayList<>();
        // Handler on the main looper, used by background work to hand list changes and view
        // updates back to the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());


    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        loadMoreProgress = rootView.findViewById(R.id.progress_more);
        // The progress bar and "please wait" text stay up until the first page is shown;
        // setupAdapter hides the bar and replaces the text.
        loadMoreProgress.setVisibility(View.VISIBLE);
        emptyText = rootView.findViewById(R.id.tv_empty_list);
        emptyText.setText(R.string.please_wait);
        recyclerView = rootView.findViewById(R.id.rv_call_history);
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        searchInput = rootView.findViewById(R.id.edtsearch);
        // The box cannot take focus until it is touched. The touch listener makes it focusable and
        // returns false, so the touch still reaches the EditText's own handling, which then
        // focuses it.
        searchInput.setFocusable(false);
        searchInput.setOnTouchListener((v, event) -> {
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            return false;
        });
        cancelSearchIcon = rootView.findViewById(R.id.imgCancel);
        cancelSearchIcon.setVisibility(View.GONE);
        cancelSearchIcon.setOnClickListener(this::clearSearch);

    }

    private void showEmptyState() {
        emptyText.setText(R.string.no_call_log_found);
        emptyText.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private void showList() {
        emptyText.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void clearSearch(View view) {
        cancelSearchIcon.setVisibility(View.GONE);
        // Setting the text fires the TextWatcher, which resets the search offsets. fab.show brings
        // back the button that performSearch hides.
        searchInput.setText("");
        searchText = "";
        host.fab.show();
    }

    private void setupAdapter() {
        try {
            // An adapter is built only when rows exist and an activity is attached; otherwise the
            // empty state is shown and event updates are switched off.
            if (displayedCallLogs != null && displayedCallLogs.size() > 0 && getActivity() != null) {
                hideProgressBelowList();
                showList();
                // Each call builds a fresh adapter over the same displayedCallLogs list, so
                // earlier in-place changes carry over.
                callLogAdapter = new CallLogAdapter(getActivity(), displayedCallLogs, this);
                callLogAdapter.setHasStableIds(true);
                recyclerView.setAdapter(callLogAdapter);
                if (!scrollListenerAdded) {
                    addScrollListener();
                }
                // Every row action below checks the position against displayedCallLogs before
                // reading it, because positions come from the adapter and can be stale after a
                // reload.
                callLogAdapter.setListener(new CallLogAdapter.CallLogActionListener() {
                    @Override
                    public void onRecordIconClick(int pos) {
                        if (pos <= -1 || pos >= displayedCallLogs.size() || displayedCallLogs.get(pos) == null) {
                            Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        CallLogDetailsItem callLogDetailsItem = displayedCallLogs.get(pos);
                        // An action state of -1 or lower means no usable recording state, so the
                        // click is rejected with a toast.
                        if (callLogDetailsItem == null || callLogDetailsItem.getCrViewActionState() <= -1) {
                            Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The state codes are set per row (see the case comments). States 1 and 2
                        // fall back to state 3, download, when the source can no longer be read,
                        // and redraw the row before asking the user to download.
                        switch (callLogDetailsItem.getCrViewActionState()) {
                            case 1: // play recording from a content uri
                                if (!CallUtils.isBlankText(callLogDetailsItem.getCrSourcePath()) && CallUtils.isUriReadable(context, Uri.parse(callLogDetailsItem.getCrSourcePath()))) {
                                    CallUtils.playAudioUri(context, Uri.parse(callLogDetailsItem.getCrSourcePath()));
                                } else {
                                    new ErrorLogger(context, "CRIconClick >>> ACTION_PLAY_URI >>> in else >>> audioUriPAth:=" + callLogDetailsItem.getCrSourcePath());
                                    // The row is switched to the download state and redrawn before
                                    // the confirm dialog appears, so it shows that state even if
                                    // the user cancels.
                                    callLogDetailsItem.setCrViewActionState(3);
                                    callLogAdapter.notifyItemChanged(pos);
                                    downloadRecording(callLogDetailsItem);
                                }
                                break;

                            case 2: // play recording from a file
                                if (!CallUtils.isBlankText(callLogDetailsItem.getCrSourcePath()) && CallUtils.fileExists(context, callLogDetailsItem.getCrSourcePath())) {
                                    CallUtils.playAudioFile(context, callLogDetailsItem.getCrSourcePath());
                                } else {
                                    new ErrorLogger(context, "CRIconClick >>> ACTION_PLAY_FILE >>> in else >>> audioFilePath:=" + callLogDetailsItem.getCrSourcePath());
                                    callLogDetailsItem.setCrViewActionState(3);
                                    callLogAdapter.notifyItemChanged(pos);
                                    downloadRecording(callLogDetailsItem);
                                }
                                break;

                            case 3: // download recording
                                // A download is offered only when a web path exists and the sync
                                // status is SUCCESS. A row already queued gets the in-progress
                                // toast instead of a second request.
                                if (!CallUtils.isBlankText(callLogDetailsItem.getCrWebPath()) && callLogDetailsItem.getCrSyncStatus().equals(AppConstants.CloudStatus.SUCCESS.name())) {
                                    if (recordManager.isQueuedForDownload(callLogDetailsItem)) {
                                        Toast.makeText(context, R.string.call_record_in_downloaded_msg, Toast.LENGTH_SHORT).show();
                                    } else {
                                        downloadRecording(callLogDetailsItem);
                                    }
                                } else {
                                    new ErrorLogger(context, "CRIconClick >>> ACTION_DOWNLOAD >>> in else >>> webUrl:=" + callLogDetailsItem.getCrWebPath() + " >>> syncStatus:= " + callLogDetailsItem.getCrSyncStatus());
                                    Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                                }
                                break;

                            case 4: // download in progress
                                Toast.makeText(context, R.string.call_record_in_downloaded_msg, Toast.LENGTH_SHORT).show();
                                break;

                            case 5: // attach a recording file

                                // Returns before touching canAttachRecording, so the guard stays
                                // open.
                                if (getParentFragment() == null) {
                                    new ErrorLogger(getContext(), "ParentFragment is null while attaching the audio file");
                                    Toast.makeText(getActivity(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // canAttachRecording is static, so this guard spans every
                                // instance. It is closed before any check, reopened on each branch
                                // below that does not start the attach flow, and left closed on
                                // the branch that calls startAttachAudio.
                                if (!canAttachRecording) {
                                    Toast.makeText(context, R.string.please_wait, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                canAttachRecording = false;

                                if (recordManager.isCallRecordingAvailable()) {
                                    // An attach is started only when no recording folder is stored
                                    // or the recording finder is not running; otherwise a
                                    // recording process is assumed active and the user is told so.
                                    if (CallUtils.isBlankText(recordManager.getString("call_record_folder")) || !CallRecordingFinder.Companion.isRunning()) {
                                        // The row is re-read from the database by record id, so
                                        // the decision uses the stored sync status and path rather
                                        // than the in-memory copy.
                                        CallLogDetailsItem calllog = repository.getCallLogById(String.valueOf(callLogDetailsItem.getRecordId()));
                                        // A blank sync status, a CON_COM_FAILED status or a blank
                                        // source path means no recording is attached yet; any
                                        // other state gets the in-process toast.
                                        if (CallUtils.isBlankText(calllog.getCrSyncStatus()) || calllog.getCrSyncStatus().equals(AppConstants.CloudStatus.CON_COM_FAILED.name()) || CallUtils.isBlankText(calllog.getCrSourcePath())) {
                                            // The row is stored in the public selectedCallLog
                                            // field before the parent starts the attach flow.
                                            selectedCallLog = callLogDetailsItem;
                                            DialerFragment2 dialerFragment = (DialerFragment2) getParentFragment();
                                            dialerFragment.startAttachAudio();
                                        } else {
                                            Toast.makeText(context, R.string.call_record_attach_process_msg, Toast.LENGTH_SHORT).show();
                                            canAttachRecording = true;
                                        }
                                    } else {
                                        Toast.makeText(context, R.string.call_record_attach_process_msg, Toast.LENGTH_SHORT).show();
                                        canAttachRecording = true;
                                    }

                                } else {
                                    Toast.makeText(context, "Call Recording feature is not available", Toast.LENGTH_SHORT).show();
                                    canAttachRecording = true;
                                }

                                break;

                            case 6: // attach in process
                            case 8:
                                Toast.makeText(context, R.string.call_record_attach_process_msg, Toast.LENGTH_SHORT).show();
                                break;

                            case 7: // recording file removed
                                Toast.makeText(context, R.string.call_recording_file_remove_message, Toast.LENGTH_LONG).show();
                                break;

                            default:
                                new ErrorLogger(context, "Wrong call Record action state for these callLog:=" + callLogDetailsItem);
                                Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                                break;
                        }

                    }

                    @Override
                    public void onWhatsAppClick(int pos) {
                        // Both the dialled number and the SIM's own number must be present; the
                        // dialog gets the SIM number and the full dialled number.
                        if (pos > -1 && displayedCallLogs.size() > pos) {
                            CallLogDetailsItem data = displayedCallLogs.get(pos);
                            if (data != null && !CallUtils.isBlankText(data.getPhoneNumber()) && !CallUtils.isBlankText(data.getSimPhoneNumber())) {
                                DialogHelper dialogHelper = new DialogHelper();
                                // A positive country code is prefixed with "+" unless the number has one. For example, code
                                // 91 with number 9876543210 gives "+919876543210".
                                String number = CallUtils.getFullPhoneNumber(data);
                                dialogHelper.showWhatsappDialog(getActivity(), data.getSimPhoneNumber(), number);
                            }
                        }
                    }

                    @Override
                    public void onNoteClick(int pos) {
                        if (pos > -1 && displayedCallLogs.size() > pos) {
                            // Opening notes requires an active subscription for the row's SIM
                            // number; isSubscriptionActive shows the reason toast otherwise.
                            if (isSubscriptionActive(displayedCallLogs.get(pos).getSimPhoneNumber())) {
                                Intent intent = new Intent(context, NotesActivity.class);
                                intent.putExtra("call_id", displayedCallLogs.get(pos).getRecordId());
                                startActivity(intent);
                            }
                        }
                    }

                    @Override
                    public void onSmsClick(int pos) {
                        if (pos > -1 && displayedCallLogs.get(pos) != null) {
                            CallLogDetailsItem data = displayedCallLogs.get(pos);
                            if (data != null && !CallUtils.isBlankText(data.getPhoneNumber())) {
                                try {
                                    // Create the intent.
                                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                                    // Any failure building or starting the intent, such as no app
                                    // handling sms: URIs, is caught and shown as an error toast.
                                    String number = CallUtils.getFullPhoneNumber(data);

                                    // Set the data for the intent as the phone number.
                                    sendIntent.setData(Uri.fromParts("sms", number, null));

                                    startActivity(sendIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, getString(R.string.intent_action_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onCallClick(int pos) {
                        if (pos > -1 && displayedCallLogs.size() > pos) {
                            CallLogDetailsItem data = displayedCallLogs.get(pos);
                            if (data != null && !CallUtils.isBlankText(data.getPhoneNumber())) {
                                String number = CallUtils.getFullPhoneNumber(data);
                                // The call is placed only from the dialog's onEnd callback, that
                                // is, after the user confirms, and the number is trimmed first.
                                DialogHelper.showConfirmDialog(getActivity(), getString(R.string.call_message), new CallbackAdapter() {
                                    @Override
                                    public void onEnd() {
                                        CallUtils.callNumber(context, number.trim());
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onAddLeadClick(int pos) {
                        if (pos > -1 && displayedCallLogs.size() > pos) {
                            CallLogDetailsItem callLogToConvert = displayedCallLogs.get(pos);
                            // A lead value of 0 means the row is not yet a lead; any other value,
                            // or a null row, shows the "lead exists" toast.
                            if (callLogToConvert != null && callLogToConvert.getLead() == 0) {
                                if (isSubscriptionActive(callLogToConvert.getSimPhoneNumber())) {
                                    Intent intent = new Intent(context, MyLeadEditFormActivity.class);
                                    // A blank name or "Unknown" in any case is sent as an empty
                                    // name, so the lead form does not receive the placeholder.
                                    if (!CallUtils.isBlankText(callLogToConvert.getName()) && !callLogToConvert.getName().equalsIgnoreCase("Unknown")) {
                                        intent.putExtra("lead_name", callLogToConvert.getName());
                                    } else {
                                        intent.putExtra("lead_name", "");
                                    }
                                    intent.putExtra("lead_number", callLogToConvert.getPhoneNumber());
                                    intent.putExtra("lead_country_code", String.valueOf(callLogToConvert.getCountryCode()));
                                    intent.putExtra("from", "home_or_note_popup");
                                    startActivity(intent);
                                }
                            } else {
                                Toast.makeText(context, getString(R.string.lead_exist), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

                // Events update rows in displayedCallLogs, so they are only listened to while the
                // list has rows.
                setUpdatesEnabled(true);
            } else {
                showEmptyState();
                setUpdatesEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showEmptyState();
        }

        // Runs on every path, including the empty and exception paths, so the progress bar is
        // always hidden once setup ends.
        if (loadMoreProgress.getVisibility() == View.VISIBLE) {
            loadMoreProgress.setVisibility(View.GONE);
        }
    }

    private void setUpdatesEnabled(boolean enabled) {
        // Idempotent in both directions: enabling twice keeps one subscription, and disabling with
        // none open does nothing.
        if (enabled) {
            if (updateSubscription == null) {
                // With a subject, subscribeOn only sets the thread that subscribes; pairs arrive
                // on whatever thread emits them, which is why handleUpdateEvent hands the work to
                // its own thread.
                updateSubscription = EventHub.getEventSubject()
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(pair -> handleUpdateEvent(pair));
            }
        } else {
            if (updateSubscription != null) {
                updateSubscription.unsubscribe();
                updateSubscription = null;
            }
        }
    }

    /**
     * The pair's first value is a record id and its second a file path. A -1 id, a blank path or
     * an empty list means there is nothing to update.
     */
    private void handleUpdateEvent(Pair<Integer, String> pair) {
        if (displayedCallLogs == null
                || displayedCallLogs.size() <= 0
                || pair == null
                || pair.first == -1
                || CallUtils.isBlankText(pair.second)) {
            return;
        }

        new Thread(() -> applyCallLogUpdate(pair)).start();
    }

    /**
     * Only the first row with the matching record id is handled. Its path is filled and its state
     * set to 2, play from file, only when it had no source path, so an existing path is kept. For
     * example, pair (42, a path) with row 42's path blank gives that row the path and state 2.
     */
    private void applyCallLogUpdate(Pair<Integer, String> pair) {
        String freshUrl = pair.second;

        for (CallLogDetailsItem callLog : displayedCallLogs) {
            if (callLog == null || callLog.getRecordId() != pair.first) continue;

            if (CallUtils.isBlankText(callLog.getCrSourcePath())) {
                callLog.setCrSourcePath(freshUrl);
                callLog.setCrViewActionState(2);
            }

            try {
                if (recyclerView != null && recyclerView.getAdapter() != null) {
                    // The list refresh is posted to the view's thread because this method runs on
                    // a worker thread.
                    recyclerView.post(() -> notifyDataChanged());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
    }

    private void notifyDataChanged() {
        try {
            recyclerView.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void populateList() {
        // The first page is copied into the displayed list rather than shared, so later
        // reassignments of allCallLogs do not change what the adapter shows.
        displayedCallLogs.clear();
        displayedCallLogs.addAll(allCallLogs);
        setupAdapter();
        // The header provider reads the same displayedCallLogs list, so headers follow later
        // paging and reloads without being rebuilt. The header height is the _30dp dimension.
        HeaderItemDecoration headerItemDecoration = new HeaderItemDecoration(context.getResources().getDimensionPixelSize(R.dimen._30dp), true, createSectionHeaders(displayedCallLogs));
        recyclerView.addItemDecoration(headerItemDecoration);

        if (getActivity() != null) {
            callLogReceiver = new CallLogReceiver();
            // One receiver instance is registered under separate filters; the single
            // unregisterReceiver call in onDestroyView removes all of its registrations.
            CallUtils.registerAppReceiver(getActivity(), callLogReceiver, new IntentFilter("com.biz.notes.update"));
            CallUtils.registerAppReceiver(getActivity(), callLogReceiver, new IntentFilter("com.biz.callLogs.update"));

            // Only the "com.biz.lead.enable" message is acted on; it redraws every row so
            // lead-related parts of the rows are rebuilt. Errors and completion are ignored.
            DisposableObserver<String> leadObserver = new DisposableObserver<String>() {
                @Override
                public void onComplete() {

                }

                private void refreshAdapter() {
                    try {
                        callLogAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(String s) {
                    if (s.equals("com.biz.lead.enable") && callLogAdapter != null) {
                        recyclerView.post(this::refreshAdapter);

                    }
                }
            };
            MainActivity.leadEvents
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(leadObserver);
            // Kept so onDestroyView can dispose the lead subscription.
            subscriberHandle = (Disposable) leadObserver;

            // Only the All, Outgoing and Incoming tabs listen for recording updates, so Missed and
            // Rejected tabs never receive them.
            if (callType.equals("All") || callType.equals("Outgoing") || callType.equals("Incoming")) {
                CallUtils.registerAppReceiver(getActivity(), callLogReceiver, new IntentFilter("com.biz.call_recording.update"));
            }
        }

    }

    /**
     * Returns true only when the stored end time for the trimmed SIM number, parsed as "yyyy-MM-dd
     * HH:mm:ss", is later than now. An expired or missing subscription shows a toast and returns
     * false, and a blank SIM number returns false with no toast.
     */
    private boolean isSubscriptionActive(String simNumber) {
        if (!CallUtils.isBlankText(simNumber)) {
            String subscriptionExpiry = repository.getSubscriptionEndTime(simNumber.trim());
            if (!CallUtils.isBlankText(subscriptionExpiry)) {
                long expiryTime = DateUtils.parseDate(subscriptionExpiry, "yyyy-MM-dd HH:mm:ss").getTime();
                long currentTime = DateUtils.currentMillis();
                if (expiryTime > currentTime) {
                    return true;
                } else {
                    Toast.makeText(context, "Your subscription is expired", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "No subscription found for " + simNumber.trim(), Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    /**
     * A header starts at position 0 and wherever a row's date differs from the previous row's. For
     * example, dates [d1, d1, d2] put headers at 0 and 2. A lookup that throws, for instance on a
     * null date, gives no header.
     */
    private HeaderItemDecoration.HeaderProvider createSectionHeaders(List<CallLogDetailsItem> displayedCallLogs) {
        return new HeaderItemDecoration.HeaderProvider() {
            @Override
            public boolean isHeaderPosition(int pos) {

                boolean isSame = false;
                if (pos == 0) {
                    return true;
                } else if (pos > 0) {
                    try {
                        isSame = displayedCallLogs.get(pos).getDate().equals(displayedCallLogs.get(pos - 1).getDate());

                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    return !isSame;
                } else {
                    return false;
                }
            }

            @Override
            public CharSequence getHeaderText(int pos) {
                try {
                    // The "yyyy-MM-dd" date is turned into a day label in "dd MMMM yyyy" form by
                    // DateUtils.getDayLabel; any failure yields an empty header.
                    return DateUtils.getDayLabel(displayedCallLogs.get(pos).getDate(), "yyyy-MM-dd", "dd MMMM yyyy");
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }

        };
    }

    /**
     * Handles both deferred searches and paging. All page queries here run on the main thread
     * inside the scroll callback.
     */
    private void addScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Every scroll state change collapses the parent's dialer and hides the keyboard.
                host.collapseDialer();
                host.hideKeyboard();
                // A search parked during scrolling runs once the list comes to rest.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !CallUtils.isBlankText(pendingAction) && "search_call_log".equals(pendingAction)) {
                    performSearch();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The end of the list is reached when the first visible position plus the visible
                // count covers the item count.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int textLength = searchInput.getText().toString().trim().length();
                if (textLength <= 0) {
                    // totalItemCount >= allOffset holds only after the previous page has arrived,
                    // so one page is requested at a time. For example, with 80 rows shown after a
                    // short page and allOffset at 100, no further page is asked for. A pending
                    // search also blocks paging.
                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && totalItemCount > 0 && totalItemCount >= allOffset && CallUtils.isBlankText(pendingAction)) {
                        allOffset += 50;
                        // allOffset is advanced before the check, so paging stops once it passes
                        // the total. For example, with totalCount 120, offsets 50 and 100 load and
                        // 150 does not.
                        if (allOffset < totalCount) {
                            List<CallLogDetailsItem> moreCallLogs;
                            try {
                                loadMoreProgress.setVisibility(View.VISIBLE);
                                switch (callType) {
                                    case "Incoming":
                                        moreCallLogs = repository.getCallLogsByType("Incoming", "DESC", 50, allOffset);
                                        break;
                                    case "Outgoing":
                                        moreCallLogs = repository.getCallLogsByType("Outgoing", "DESC", 50, allOffset);
                                        break;
                                    case "Missed":
                                        moreCallLogs = repository.getCallLogsByType("Missed", "DESC", 50, allOffset);
                                        break;
                                    case "Rejected":
                                        moreCallLogs = repository.getCallLogsByType("Rejected", "DESC", 50, allOffset);
                                        break;
                                    case "All":
                                    default:
                                        moreCallLogs = repository.getCallLogsOrdered("DESC", 50, allOffset);
                                        break;
                                }

                                // New rows go into both allCallLogs and the displayed list, so a
                                // later switch back from search still has them. The redraw is
                                // posted so it runs after the scroll callback returns.
                                if (moreCallLogs.size() > 0) {
                                    allCallLogs.addAll(moreCallLogs);
                                    displayedCallLogs.addAll(moreCallLogs);
                                    recyclerView.post(() -> hideProgressAndRefreshAll());
                                } else {
                                    loadMoreProgress.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Search paging has no total count; it stops only when searchEnded is set by a
                    // short or empty page, or when a search is pending.
                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && totalItemCount >= searchOffset
                            && !searchEnded && CallUtils.isBlankText(pendingAction)) {
                        searchOffset += 50;
                        List<CallLogDetailsItem> moreSearchResults;
                        try {
                            loadMoreProgress.setVisibility(View.VISIBLE);
                            String txt = searchInput.getText().toString().trim();
                            switch (callType) {
                                case "Incoming":
                                    moreSearchResults = repository.searchCallLogsByType(txt, "Incoming", "DESC", 50, searchOffset);
                                    break;
                                case "Outgoing":
                                    moreSearchResults = repository.searchCallLogsByType(txt, "Outgoing", "DESC", 50, searchOffset);
                                    break;
                                case "Missed":
                                    moreSearchResults = repository.searchCallLogsByType(txt, "Missed", "DESC", 50, searchOffset);
                                    break;
                                case "Rejected":
                                    moreSearchResults = repository.searchCallLogsByType(txt, "Rejected", "DESC", 50, searchOffset);
                                    break;
                                case "All":
                                default:
                                    moreSearchResults = repository.searchCallLogs(txt, "DESC", 50, searchOffset);
                                    break;
                            }

                            if (moreSearchResults.size() > 0) {
                                // A page with fewer than 50 rows is the last one, for example 30
                                // rows at offset 50.
                                if (moreSearchResults.size() < 50) {
                                    searchEnded = true;
                                }
                                searchResults.addAll(moreSearchResults);
                                displayedCallLogs.addAll(moreSearchResults);
                                recyclerView.post(() -> hideProgressAndRefreshSearch());
                            } else {
                                loadMoreProgress.setVisibility(View.GONE);
                                searchEnded = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

            // Both refresh helpers hide the progress bar and redraw every row after a page has
            // been appended.
            private void hideProgressAndRefreshSearch() {
                loadMoreProgress.setVisibility(View.GONE);
                callLogAdapter.notifyDataSetChanged();
            }

            private void hideProgressAndRefreshAll() {
                loadMoreProgress.setVisibility(View.GONE);
                callLogAdapter.notifyDataSetChanged();
            }
        });
        scrollListenerAdded = true;
    }


    private void hideProgressBelowList() {
        // topToTop of -1 is ConstraintSet.UNSET. The progress bar's top constraint is cleared only
        // when one is set, so the layout is rewritten once, when rows first appear.
        ConstraintLayout cl_list = rootView.findViewById(R.id.layout_call_list);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(cl_list);
        if (constraintSet.getConstraint(loadMoreProgress.getId()).layout.topToTop != -1) {
            constraintSet.clear(loadMoreProgress.getId(), ConstraintSet.TOP);
            constraintSet.applyTo(cl_list);
        }
    }

    /**
     * Rows are matched by exact date-time and phone-number string equality, and every match is
     * replaced, not only the first.
     */
    private void replaceCallLogInAll(CallLogDetailsItem updatedCallLog) {
        for (int i = 0; i < allCallLogs.size(); i++) {
            if (allCallLogs.get(i).getDateTime().equals(updatedCallLog.getDateTime()) && allCallLogs.get(i).getPhoneNumber().equals(updatedCallLog.getPhoneNumber())) {
                allCallLogs.set(i, updatedCallLog);
            }
        }
    }

    /**
     * On confirm, a progress dialog is shown on the UI thread and the link check and download
     * request run on a new thread. requireActivity throws IllegalStateException when the fragment
     * is detached; it is caught here and wrapped in a CustomException that is caught at once.
     */
    public void downloadRecording(CallLogDetailsItem callLogDetailsItem) {
        try {
            //show download confirm dialog.
            DialogHelper.showConfirmDialog(requireActivity(), getString(R.string.call_record_confirm_download_msg), new CallbackAdapter() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onEnd() {
                    ProgressDialog progressDialog = DialogHelper.showProgressDialog(requireActivity());
                    progressDialog.show();

                    new Thread(() -> startDownload(callLogDetailsItem, progressDialog)).start();
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
            try {
                throw new CustomException(e);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * checkDownloadUrlConnectable is a Kotlin suspend function called from Java through an
     * explicit Continuation. resumeWith receives a Boolean on success and a Result.Failure on
     * error, and each branch below dismisses the progress dialog and reports on the UI thread.
     */
    private void startDownload(CallLogDetailsItem callLogDetailsItem, ProgressDialog progressDialog) {
        try {
            CallSyncApi.INSTANCE.checkDownloadUrlConnectable(context, callLogDetailsItem.getCrWebPath(), new Continuation<Boolean>() {
                @Override
                public CoroutineContext getContext() {
                    return EmptyCoroutineContext.INSTANCE;
                }

                @Override
                public void resumeWith(Object result) {
                    if (result instanceof Boolean) {
                        if ((boolean) result) {
                            String fileName = CallUtils.buildAudioFileName(callLogDetailsItem);
                            Uri file = Uri.withAppendedPath(Uri.fromFile(new File(context.getExternalFilesDir(null) + File.separator + "AudioConverter" + File.separator + "Download")), fileName);
                            // The row carries the target path while the request is stored with
                            // putDownloadRequest; its source path is cleared right after.
                            callLogDetailsItem.setCrSourcePath(file.getPath());
                            long downloadId = NestedCallAdapter.INSTANCE.enqueueDownload(context, callLogDetailsItem.getCrWebPath(), fileName);

                            if (getActivity() != null && !requireActivity().isDestroyed()) {
                                if (progressDialog != null)
                                    progressDialog.dismiss();
                            }

                            // A download id of -1 or lower means the request was not queued, so
                            // the user sees an error and the row is logged.
                            if (downloadId > -1) {
                                try {
                                    recordManager.putDownloadRequest(downloadId, callLogDetailsItem);
                                    callLogDetailsItem.setCrSourcePath("");
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                    new ErrorLogger(context, e);
                                }
                                if (getActivity() != null) {
                                    requireActivity().runOnUiThread(() -> showDownloadStarted());
                                }
                            } else {
                                if (getActivity() != null) {
                                    requireActivity().runOnUiThread(() -> showDownloadError());
                                }
                                new ErrorLogger(context, "Download request failed for callLog:=" + callLogDetailsItem);
                            }
                        } else {
                            if (getActivity() != null) {
                                if (!requireActivity().isDestroyed() && progressDialog != null)
                                    progressDialog.dismiss();

                                requireActivity().runOnUiThread(() -> showFileMissing());
                            }
                        }
                    } else if (result instanceof Result.Failure) {
                        // A Kotlin Result failure is boxed as Result.Failure when handed to Java,
                        // and its exception field carries the cause.
                        Throwable e = ((Result.Failure) result).exception;
                        e.printStackTrace();
                        ErrorLogger.logException(context, "Exception caught on download action >>> CallLog := " + callLogDetailsItem + " >>> checking on cloud that file is exist or not >>> errorMsg:= " + e.getLocalizedMessage(), e);
                        if (getActivity() != null) {
                            if (!requireActivity().isDestroyed() && progressDialog != null)
                                progressDialog.dismiss();

                            requireActivity().runOnUiThread(() -> showCheckError());
                        }
                    } else {
                        // Any other result type is logged by class name.
                        new ErrorLogger(context, "Download Action,checking file exist or not ,in a else :=" + result.getClass().getName());
                        if (getActivity() != null) {
                            if (!requireActivity().isDestroyed() && progressDialog != null)
                                progressDialog.dismiss();

                            requireActivity().runOnUiThread(() -> showUnknownError());
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorLogger(context, e);
            if (getActivity() != null) {
                if (!requireActivity().isDestroyed() && progressDialog != null)
                    progressDialog.dismiss();

                requireActivity().runOnUiThread(() -> showGenericError());
            }
        }
    }

    /**
     * The toast helpers below are always reached through runOnUiThread from the download thread;
     * all but showFileMissing and showDownloadStarted show the generic error text.
     */
    private void showGenericError() {
        Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
    }

    private void showUnknownError() {
        Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
    }

    private void showCheckError() {
        Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
    }

    private void showFileMissing() {
        Toast.makeText(context, "The file is no more exist", Toast.LENGTH_SHORT).show();
    }

    private void showDownloadError() {
        Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
    }

    private void showDownloadStarted() {
        Toast.makeText(context, R.string.call_record_downloading_msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The list is cleared and the adapter told at once, so it never holds a stale count; the new
     * rows are added and a redraw plus scroll to top is posted. callLogs must not be
     * displayedCallLogs itself, or clear() would empty it before addAll. With no adapter, only the
     * clear happens.
     */
    private void showCallLogs(List<CallLogDetailsItem> callLogs) {
        try {
            displayedCallLogs.clear();
            if (callLogAdapter != null) {
                callLogAdapter.notifyDataSetChanged();
                if (callLogs.size() > 0) {
                    showList();
                    displayedCallLogs.addAll(callLogs);
                    recyclerView.post(this::resetScrollToTop);
                } else {
                    showEmptyState();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetScrollToTop() {
        callLogAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
    }

    /**
     * Runs on the main thread with a synchronous database read. Non-empty text loads the search
     * page at searchOffset and shows it; empty text resets allOffset, reloads the first unfiltered
     * page and shows that.
     */
    private void performSearch() {
        host.fab.hide();
        if (searchInput.getText().toString().length() > 0) {
            cancelSearchIcon.setVisibility(View.VISIBLE);
            loadSearchCallLogs(searchInput.getText().toString());
            showCallLogs(searchResults);

        } else if (searchInput.getText().toString().trim().length() == 0) {
            cancelSearchIcon.setVisibility(View.GONE);
            allOffset = 0;
            loadAllCallLogs();
            showCallLogs(allCallLogs);
        }
        // Clearing pendingAction here releases the paging blocked in onScrolled.
        pendingAction = "";
    }

    /**
     * Replaces searchResults with the page at searchOffset for the current call type. On an
     * exception the previous results are kept.
     */
    private void loadSearchCallLogs(String text) {
        List<CallLogDetailsItem> callLogDetailsItems;
        try {
            switch (callType) {
                case "Incoming":
                    callLogDetailsItems = repository.searchCallLogsByType(text, "Incoming", "DESC", 50, searchOffset);
                    break;
                case "Outgoing":
                    callLogDetailsItems = repository.searchCallLogsByType(text, "Outgoing", "DESC", 50, searchOffset);
                    break;
                case "Missed":
                    callLogDetailsItems = repository.searchCallLogsByType(text, "Missed", "DESC", 50, searchOffset);
                    break;
                case "Rejected":
                    callLogDetailsItems = repository.searchCallLogsByType(text, "Rejected", "DESC", 50, searchOffset);
                    break;
                case "All":
                default:
                    callLogDetailsItems = repository.searchCallLogs(text, "DESC", 50, searchOffset);
                    break;
            }
            searchResults = callLogDetailsItems;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //Inner CallLogReceiver
    private class CallLogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("com.biz.notes.update")) {
                        String phoneNumber = intent.getStringExtra("phone_number");
                        String callType = intent.getStringExtra("call_type");
                        String dateTime = intent.getStringExtra("date_time");
                        // A notes broadcast is ignored without a call type, or when its type
                        // differs from this tab's and the tab is not "All".
                        if (callType == null || (!callType.equals(CallHistoryFragment.this.callType) && !CallHistoryFragment.this.callType.equals("All"))) {
                            return;
                        }

                        for (int i = 0; i < displayedCallLogs.size(); i++) {
                            // Rows are matched by exact date-time and by PhoneNumberUtils.compare,
                            // which tolerates formatting differences in the number. Each match is
                            // re-read from the database, and the loop continues over every row.
                            if (displayedCallLogs.get(i).getDateTime().equals(dateTime)
                                    && PhoneNumberUtils.compare(displayedCallLogs.get(i).getPhoneNumber(), phoneNumber)
                                    && callLogAdapter != null) {
                                // get all the latest info from the db

                                CallLogDetailsItem callLogDetailsItem = repository.getCallLogDetails(phoneNumber, dateTime);
                                if (callLogDetailsItem != null) {
                                    // updating the list.
                                    displayedCallLogs.set(i, callLogDetailsItem);
                                    final int finalI = i;
                                    recyclerView.post(() -> notifyItemUpdatedSafely(finalI));
                                    replaceCallLogInAll(callLogDetailsItem);
                                }
                            }
                        }

                    } else if (intent.getAction().equals("com.biz.callLogs.update")) {
                        // The reload queries the database, so it runs on a new thread and posts
                        // its results back.
                        new Thread(this::reloadFromDatabase).start();
                    } else if (intent.getAction().equals("com.biz.call_recording.update")) {
                        try {
                            new Thread(() -> handleRecordingIntent(intent)).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorLogger.logException(e);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void notifyItemUpdated(int position) {
            callLogAdapter.notifyItemChanged(position);
        }

        // Helper method to notify item update safely
        private void notifyItemUpdatedSafely(int position) {
            try {
                callLogAdapter.notifyItemChanged(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the main thread through mainHandler, so the adapter's list only changes where
         * the adapter reads it.
         */
        private void replaceDisplayedLogs(List<CallLogDetailsItem> logs) {
            try {
                displayedCallLogs.clear();
                displayedCallLogs.addAll(logs);
                if (callLogAdapter != null) callLogAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reloads from offset 0 everything paged in so far, in one query. For example, allOffset
         * 100 with totalCount 240 gives a limit of 150, and allOffset 250 with totalCount 240
         * gives 240. The search branch uses searchOffset + 50, so searchOffset 50 re-reads 100
         * rows.
         */
        private void reloadFromDatabase() {
            int queryLength = searchInput.getText().toString().trim().length();
            if (queryLength <= 0) {
                fetchTotalCount();
                int limit = allOffset > totalCount ? totalCount : allOffset + 50;
                switch (callType) {
                    case "Incoming":
                        allCallLogs = repository.getCallLogsByType("Incoming", "DESC", limit, 0);
                        break;
                    case "Outgoing":
                        allCallLogs = repository.getCallLogsByType("Outgoing", "DESC", limit, 0);
                        break;
                    case "Missed":
                        allCallLogs = repository.getCallLogsByType("Missed", "DESC", limit, 0);
                        break;
                    case "Rejected":
                        allCallLogs = repository.getCallLogsByType("Rejected", "DESC", limit, 0);
                        break;
                    case "All":
                    default:
                        allCallLogs = repository.getCallLogsOrdered("DESC", limit, 0);
                        break;
                }
                // An empty result leaves the displayed list as it was instead of clearing it.
                if (allCallLogs != null && allCallLogs.size() > 0) {
                    List<CallLogDetailsItem> loadedLogs = allCallLogs;
                    mainHandler.post(() -> replaceDisplayedLogs(loadedLogs));
                }
            } else {
                // re-run the search.
                int searchLimit = searchOffset + 50;
                try {
                    String term = searchInput.getText().toString().trim();
                    switch (callType) {
                        case "Incoming":
                            searchResults = repository.searchCallLogsByType(term, "Incoming", "DESC", searchLimit, 0);
                            break;
                        case "Outgoing":
                            searchResults = repository.searchCallLogsByType(term, "Outgoing", "DESC", searchLimit, 0);
                            break;
                        case "Missed":
                            searchResults = repository.searchCallLogsByType(term, "Missed", "DESC", searchLimit, 0);
                            break;
                        case "Rejected":
                            searchResults = repository.searchCallLogsByType(term, "Rejected", "DESC", searchLimit, 0);
                            break;
                        case "All":
                        default:
                            searchResults = repository.searchCallLogs(term, "DESC", searchLimit, 0);
                            break;
                    }

                    if (searchResults != null && searchResults.size() > 0) {
                        List<CallLogDetailsItem> loadedResults = searchResults;
                        mainHandler.post(() -> replaceDisplayedLogs(loadedResults));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            if (mainHandler != null) {

                // Posted after the replacement, and the main handler runs posts in order, so the
                // adapter is refreshed or built only after the new rows are in place.
                mainHandler.post(() -> onLogsChanged());
            }
        }

        /**
         * With no adapter yet, which happens when the list was empty at first load, setupAdapter
         * builds one now that rows may exist.
         */
        private void onLogsChanged() {
            if (callLogAdapter != null) {
                recyclerView.post(this::refreshCallLogs);
            } else {
                setupAdapter();
            }
        }

        private void refreshCallLogs() {

            try {
                callLogAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Both the record id and the call type extras are required. The update is skipped when the
         * type differs from this tab's, unless the tab is "All" and the list has rows.
         */
        private void handleRecordingIntent(Intent intent) {
            try {
                String idStr = intent.getStringExtra("id");
                if (CallUtils.isBlankText(idStr)) return;

                String callType = intent.getStringExtra("call_type");
                if (CallUtils.isBlankText(callType)) return;

                if (!callType.equals(CallHistoryFragment.this.callType) && (!CallHistoryFragment.this.callType.equals("All") || displayedCallLogs == null || displayedCallLogs.size() <= 0))
                    return;

                CallLogDetailsItem updatedItem = repository.getCallLogById(idStr);
                if (updatedItem == null) return;

                // The record was already looked up with the id string; a non-numeric id throws
                // here and is caught below.
                int callLogId = Integer.parseInt(idStr);
                int pos = CollectionsKt.indexOfFirst(displayedCallLogs, cl -> cl.getRecordId() == callLogId);

                if (pos != -1) {
                    // The size is re-checked under the lock because the list can shrink between
                    // the search for the index and this write.
                    synchronized (displayedCallLogs) {
                        if (displayedCallLogs.size() > pos) {
                            displayedCallLogs.set(pos, updatedItem);

                            // allCallLogs holds the same call at its own index, found by date-time and number.
                            replaceCallLogInAll(updatedItem);

                            recyclerView.post(() -> notifyItemUpdated(pos));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Stops the event subscription, unregisters the broadcast receiver and disposes the lead
     * observer before the view goes. An unregister with no prior registration throws
     * IllegalArgumentException, which the catch absorbs.
     */
    @Override
    public void onDestroyView() {

        try {
            setUpdatesEnabled(false);
            if (getActivity() != null && callLogReceiver != null)
                getActivity().unregisterReceiver(callLogReceiver);
            if (subscriberHandle != null && !subscriberHandle.isDisposed())
                subscriberHandle.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Replaces allCallLogs with the single page at allOffset; performSearch sets allOffset to 0
     * first to get the first page back. On an exception the previous list is kept.
     */
    private void loadAllCallLogs() {

        try {

            switch (callType) {

                case "Incoming":
                    allCallLogs = repository.getCallLogsByType("Incoming", "DESC", 50, allOffset);
                    break;

                case "Outgoing":
                    allCallLogs = repository.getCallLogsByType("Outgoing", "DESC", 50, allOffset);
                    break;

                case "Missed":
                    allCallLogs = repository.getCallLogsByType("Missed", "DESC", 50, allOffset);
                    break;

                case "Rejected":
                    allCallLogs = repository.getCallLogsByType("Rejected", "DESC", 50, allOffset);
                    break;

                case "All":
                default:
                    allCallLogs = repository.getCallLogsOrdered("DESC", 50, allOffset);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call type has its own count query; on an exception totalCount keeps its previous value,
     * 0 before any load.
     */
    private void fetchTotalCount() {

        try {

            switch (callType) {

                case "Incoming":
                    totalCount = repository.countIncomingCalls();
                    break;

                case "Outgoing":
                    totalCount = repository.getOutgoingCallCount();
                    break;

                case "Missed":
                    totalCount = repository.countMissedCalls();
                    break;

                case "Rejected":
                    totalCount = repository.getRejectedCallCount();
                    break;

                case "All":
                default:
                    totalCount = repository.getCallLogCount();
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        // context is set here, before onCreateView; initDependencies later replaces it with the
        // activity when one is attached.
        this.context = context;
        super.onAttach(context);
    }

    /**
     * Static, so the attach guard in the record-icon handler is shared by every instance of this
     * fragment and persists across view rebuilds.
     */
    static boolean canAttachRecording = true;
    /**
     * The row chosen for a recording attach, set just before the parent's startAttachAudio is
     * called.
     */
    public CallLogDetailsItem selectedCallLog;

}
