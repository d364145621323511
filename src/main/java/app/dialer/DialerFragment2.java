/*
 * Hosts a tabbed call-history screen with a bottom-sheet dialpad and a flow for attaching an audio
 * or video file to a selected call log. onCreateView binds the views, routes clicks to one
 * dispatcher and builds seven tabs backed by CallPagerAdapter, while a global-layout listener
 * hides the dial button when the soft keyboard or an active search is showing. Dialpad keys splice
 * characters into the EditText at the cursor. Attaching runs attachAudioToCallLog on a worker
 * thread, which opens the document picker; onRecordingPicked validates the file, queues it with
 * CompressManager and records the log in attachedCallLogs, which an EventHub subscriber prunes
 * when uploads finish.
 */
package app.dialer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Receiver.DownloadReceiver;
import com.rallevo.callyzerbiz.activity.MainActivity;
import com.rallevo.callyzerbiz.workmanager.CompressManager;
import com.rallevo.callyzerbiz.workmanager.WorkScheduler;

import app.adapter.CallPagerAdapter;
import app.calllog.db.CallLogDbHelper;
import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.call.util.CallUtils;
import app.call.util.EventHub;
import app.call.util.NullChecksKt;
import app.model.CallLogDetailsItem;
import app.model.CallRecord;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Implements View.OnClickListener so most dialpad and footer buttons share the single onClick
 * dispatcher, which routes by view id.
 */
public class DialerFragment2 extends Fragment implements View.OnClickListener {
    /**
     * Created in onResume when null and registered there for DownloadManager completion
     * broadcasts, then unregistered and nulled in onDestroyView.
     */
    private DownloadReceiver downloadReceiver = null;
    /**
     * Created lazily; holds call logs whose picked recording has been queued for compression.
     * attachAudioToCallLog reads it to refuse repeat attaches, and syncAttachedCallLogs removes
     * entries once their database sync status moves past NOT_FOUND. Worker threads touch it, so
     * loops and changes lock on the list itself.
     */
    private ArrayList<CallLogDetailsItem> attachedCallLogs = null;

    private View rootView;
    private EditText phoneNumberInput;
    /**
     * Set in onAttach and never cleared, so toasts, loggers and database helpers can use it,
     * including from background threads.
     */
    private Context context;

    /**
     * Public; handleKeyboardVisibility hides or shows it, and onClick uses it to toggle the dialer
     * sheet.
     */
    public FloatingActionButton fab;
    private ConstraintLayout dialFooter;
    private ConstraintLayout zeroButton;
    private ImageView dialButton, callButton, deleteButton, pasteButton,whatsAppButton;
    private Button oneButton, twoButton, threeButton, fourButton,
            fiveButton, sixButton, sevenButton, eightButton, nineButton,
            starButton,hashButton;

    private LinearLayout inputLayout, dialerSheet;
    /**
     * Built from dialerSheet in bindViews; its EXPANDED state is what isDialerExpanded, onClick
     * and hideKeyboardIfExpanded test.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    private TabLayout tabLayout;
    private CallPagerAdapter pagerAdapter;
    private ConstraintLayout callTypeTabLayout;
    private ViewPager viewPager;

    /**
     * Registered as a field initializer because activity-result launchers have to be registered
     * before the fragment is created. OpenDocument passes the chosen Uri to onRecordingPicked, or
     * null when the picker is cancelled.
     */
    private final ActivityResultLauncher<String[]> filePickerLauncher =
            registerForActivityResult((new ActivityResultContracts.OpenDocument()), this::onRecordingPicked);

    /**
     * All three toast helpers show the same string resource; they differ only in which
     * attachAudioToCallLog check posts them to the UI thread.
     */
    private void showAlreadyAttachedToast() {
        // 1. toast the text on global thread when CR already attached to CL
        Toast.makeText(context, R.string.call_record_process_in_background, Toast.LENGTH_SHORT).show();
    }

    private void showDuplicateAttachToast() {
        // 2. toast the text on global thread when attached CR to diff CL
        Toast.makeText(context, R.string.call_record_process_in_background, Toast.LENGTH_SHORT).show();
    }

    private void showAttachSuccessToast() {
        // 3. toast the text on global thread when a file is already attached to CL
        Toast.makeText(context, R.string.call_record_process_in_background, Toast.LENGTH_SHORT).show();
    }


    /**
     * Estimates the keyboard height as the root view height minus the bottom of the visible window
     * frame and treats more than 15% of the screen as an open keyboard. Example: root 2000 px,
     * visible bottom 1200 → 800 > 300, so the dial button hides and the sheet collapses; with
     * bottom 1950 → 50, the keyboard counts as closed.
     */
    private void handleKeyboardVisibility() {
        Rect r = new Rect();
        callTypeTabLayout.getWindowVisibleDisplayFrame(r);
        int screenHeight = callTypeTabLayout.getRootView().getHeight();
        int keypadHeight = screenHeight - r.bottom;

        if (keypadHeight > screenHeight * 0.15) {
            fab.hide();
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            if (pagerAdapter != null && viewPager != null) {
                Fragment selectedFragment = pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
                // Positions 5 and 6 are the last two tabs added in setupTabs, so the search check
                // runs only on the first five; their cached page is cast to CallHistoryFragment,
                // and non-blank searchText keeps the dial button hidden while a search is active.
                if (selectedFragment != null && viewPager.getCurrentItem() != 5
                        && viewPager.getCurrentItem() != 6
                        && ((CallHistoryFragment) selectedFragment).searchText != null
                        && ((CallHistoryFragment) selectedFragment).searchText.trim().length() > 0) {
                    fab.hide();
                    return;
                }
            }
            fab.show();
        }
    }

    /**
     * Fits the Kotlin function type that NullChecksKt.ifNotNull expects, so onResume can register
     * the receiver only when getContext() is non-null.
     */
    private Unit registerDownloadReceiver(Context it) {
        it.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        return null;
    }

    /**
     * Long-press on delete empties the whole input; returning false leaves the long click
     * unconsumed.
     */
    private boolean clearNumberInput(View v) {
        phoneNumberInput.setText("");
        updateInputVisibility();
        return false;
    }

    /**
     * Long-press on zero inserts "+" at the cursor; returning true consumes the long click, so the
     * ordinary click that would add "0" is not delivered on release.
     */
    private boolean insertPlusOnLongClick(View v) {
        int cursorPosition = phoneNumberInput.getSelectionStart();
        CharSequence inputText = phoneNumberInput.getText().toString();
        // Splits at the cursor, e.g. text "1234" with cursor 2 gives prefix "12" and suffix "34",
        // and insertDigit produces "12+34" with the cursor at 3.
        String prefixPart = String.valueOf(inputText.subSequence(0, cursorPosition));
        String suffixPart = String.valueOf(inputText.subSequence(cursorPosition, inputText.length()));
        insertDigit(cursorPosition, "+", prefixPart, suffixPart);
        return true;
    }

    /**
     * Trims the number and does nothing when it is blank; otherwise CallUtils.callNumber places
     * the call from the host activity.
     */
    private void dialNumber(String number) {
        if (!number.trim().equals("")) {
            CallUtils.callNumber(getActivity(), number.trim());
        }
    }

    /**
     * Accepts only numbers longer than six characters that start with "+", then strips the plus
     * before handing off to CallUtils.openWhatsAppChat. Example: "+12345678" passes and becomes
     * "12345678"; "12345678" or "+12345" gets the country-code toast. Any exception from the
     * hand-off is logged and shown as the generic action-error toast.
     */
    private void startWhatsAppCall(String number) {
            if (!CallUtils.isBlankText(number) && number.length() > 6
                    && number.contains("+") && number.indexOf("+") == 0) {
                // replace removes every "+" in the string, not only the leading one.
                number = number.replace("+", "");
                try {
                    CallUtils.openWhatsAppChat(context, number);
                } catch (Exception e) {
                    e.printStackTrace();
                    new ErrorLogger(context, e);
                    Toast.makeText(context,
                            context.getString(R.string.intent_action_error), Toast.LENGTH_SHORT).show();

                }
            } else {
                Toast.makeText(context, "Please enter valid phone number with country code.",
                        Toast.LENGTH_SHORT).show();
            }

    }

    /**
     * Reads the primary clip and, if it is an optional "+" followed by 4 to 15 digits, expands the
     * dialer, fills the input and puts the cursor at the end. A non-empty clip that fails the
     * pattern empties the input; an empty or missing clip leaves the input as it is.
     */
    private void pasteNumberFromClipboard() {
        if (getActivity() == null) return;
        ClipboardManager clipboard =
                (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        String pasteData = "";
        if (clipboard.hasPrimaryClip()) {
            ClipData clipData = clipboard.getPrimaryClip();
            try {
                if (clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    pasteData = clipData.getItemAt(0).getText().toString();
                }
                // This result replaces the plain-text read above, so the final value always comes
                // from coerceToText, which also turns non-text items such as URIs into text.
                pasteData = clipData.getItemAt(0).coerceToText(getContext()).toString();
            } catch (Exception e) {
                e.printStackTrace();
                pasteData = "";
            }
        }
        if (!TextUtils.isEmpty(pasteData)) {


            // Example: "+12345678" and "1234" match; "123", "12-34" and sixteen digits do not.
            if (pasteData.matches("^[+]?[0-9]{4,15}$")) {
                expandDialer();
                inputLayout.setVisibility(View.VISIBLE);
                phoneNumberInput.setText(pasteData);
                phoneNumberInput.setSelection(pasteData.length());

                // Replaces the clipboard with an empty text clip, so the next dial-button tap,
                // which pastes again, finds no number.
                clipboard.setPrimaryClip(ClipData.newPlainText("label", ""));
            } else {
                phoneNumberInput.setText("");
            }
        }
    }

    /**
     * Subscribes at most once, guarded by updateSubscription, to the EventHub string subject.
     * Observing on the main thread means onNext runs on the UI thread, which is why its database
     * and sleep work is pushed onto new threads.
     */
    private void setupCallLogUpdates() {
        if (updateSubscription != null) {
            return;
       }
        // The empty string is pushed before this observer subscribes, and this observer's onNext
        // ignores blank messages anyway.
        EventHub.getStringSubject().onNext("");
        io.reactivex.rxjava3.core.Observable<String> oResponseObservable = EventHub.getStringSubject().observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread());
        io.reactivex.rxjava3.observers.DisposableObserver<String> updateObserver = new io.reactivex.rxjava3.observers.DisposableObserver<String>() {

            private void sendUpdateBroadcast(Intent intent) {
                DialerFragment2.this.requireActivity().sendBroadcast(intent);
            }

            // Runs on a worker thread: waits one second, then posts the call-log update broadcast
            // to the UI thread. If the fragment has lost its activity, requireActivity throws
            // IllegalStateException, which is caught, so the broadcast is dropped.
            private void sendDelayedUpdate() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                final Intent callLogUpdateIntent = new Intent("com.biz.callLogs.update");
                try {
                    DialerFragment2.this.requireActivity().runOnUiThread(()
                            -> sendUpdateBroadcast(callLogUpdateIntent));
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            // Under the list lock, looks up each attached log by record id; those whose stored
            // sync status is non-blank and not NOT_FOUND are collected with their indexes and then
            // removed. Example: list [A, B, C] with B and C synced gives indexes [1, 2]; removing
            // index 2 then 1 leaves [A]. When every entry qualifies the list is simply cleared.
            private void syncAttachedCallLogs() {
               final ArrayList<CallLogDetailsItem> updateList = new ArrayList<>();
                final CallLogDbHelper oDBHelper = CallLogDbHelper.getInstance(context);
                List<Integer> removeListIndex = new ArrayList<>();
                synchronized (attachedCallLogs) {
                for (CallLogDetailsItem cl : attachedCallLogs) {
                    if (cl == null) {
                        continue;
                    }
                    CallLogDetailsItem clFromDatabase = oDBHelper.getCallLogById(String.valueOf(cl.getRecordId()));
                    if (clFromDatabase != null && !CallUtils.isBlankText(clFromDatabase.getCrSyncStatus())) {
                        if (!clFromDatabase.getCrSyncStatus().equals(AppConstants.CloudStatus.NOT_FOUND.toString())) {
                            updateList.add(clFromDatabase);
                            removeListIndex.add(attachedCallLogs.indexOf(cl));
                        }
                    }
                }

                if (updateList.size() > 0) {
                        String message = "onNext: toAttachCRList size:=" + attachedCallLogs.size()
                                + "\t updateList size:=" + updateList.size();
                        if (attachedCallLogs.size() == updateList.size()) {
                            attachedCallLogs.clear();
                        } else {
                            try {
                                // remove from the highest index down so earlier removals don't shift later ones
                                for (int i = removeListIndex.size() - 1; i >= 0; i--) {
                                    attachedCallLogs.remove(removeListIndex.get(i).intValue());
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        updateList.clear();
                        removeListIndex.clear();
                    }
                }
            }

            @Override
            public void onNext(String message) {
                if (!CallUtils.isBlankText(message)
                        && message.equals("upload_finish")) {
                    if (DialerFragment2.this.getActivity() != null) {
                        new Thread(() -> sendDelayedUpdate()).start();
                    }
                    if (attachedCallLogs != null && attachedCallLogs.size() > 0) {
                        new Thread(() -> syncAttachedCallLogs()).start();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                new ErrorLogger(context, e);
            }

            @Override
            public void onComplete() {

            }
        };
        oResponseObservable.subscribe(updateObserver);
        // DisposableObserver is itself a Disposable; keeping it lets onDestroyView dispose it and
        // lets the guard above block a second subscription.
        updateSubscription = (Disposable) updateObserver;
    }

    /**
     * Must run after bindViews, since every field used here is assigned there. Taps reach onClick
     * except the two long-press handlers and dialerSheet, whose empty listener makes the sheet
     * clickable so taps on its background are consumed there.
     */
    private void setClickListeners() {
        fab.setOnClickListener(this);
        starButton.setOnClickListener(this);
        hashButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        pasteButton.setOnClickListener(this);
        deleteButton.setOnLongClickListener(this::clearNumberInput);
        callButton.setOnClickListener(this);
        oneButton.setOnClickListener(this);
        twoButton.setOnClickListener(this);
        threeButton.setOnClickListener(this);
        fourButton.setOnClickListener(this);
        fiveButton.setOnClickListener(this);
        sixButton.setOnClickListener(this);
        sevenButton.setOnClickListener(this);
        eightButton.setOnClickListener(this);
        nineButton.setOnClickListener(this);
        dialFooter.setOnClickListener(this);
        inputLayout.setOnClickListener(this);
        dialButton.setOnClickListener(this);
        dialerSheet.setOnClickListener(v -> {
        });
        zeroButton.setOnClickListener(this);
        zeroButton.setOnLongClickListener(this::insertPlusOnLongClick);
        whatsAppButton.setOnClickListener(this);
    }

    /**
     * Waits for the first window-focus gain, then removes its own listener so the sequence runs
     * once per call. It scrolls the tab strip right over one second after a 200 ms delay, then
     * back to zero over 1.5 seconds after 250 ms. The left scroll's start sets "need_tab_anim",
     * which stops checkTabAnimation from replaying it; its end may push the CR_FOLDER_ACCESS
     * prompt onto the EventHub state subject.
     */
    private void startTabAnimation() {
        tabLayout.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                //here we are using anonymous class that's why we are using
                // this keyword instead of anotherReference.this
                if (hasFocus) {
                    tabLayout.getViewTreeObserver().removeOnWindowFocusChangeListener(this);

                    ObjectAnimator scrollRight = ObjectAnimator.ofInt(tabLayout, "scrollX",
                            0, tabLayout.getMaxScrollAmount(),
                            tabLayout.getMaxScrollAmount() + 300)
                            .setDuration(1000);
                    scrollRight.setStartDelay(200);

                    final ObjectAnimator scrollLeft = ObjectAnimator.ofInt(tabLayout, "scrollX",
                            tabLayout.getMaxScrollAmount() + 300, 0)
                            .setDuration(1500);
                    scrollLeft.setStartDelay(250);
                    //here we are using anonymous classes
                    scrollRight.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            scrollLeft.start();
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            new ErrorLogger(context, "Right animation is started");
                        }
                    });
                    scrollLeft.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            try {
                                AppPreferences.getInstance(getContext()).saveBoolean("need_tab_anim", true);
                            } catch (Exception e) {
                                e.printStackTrace();
                                try {
                                    throw new CustomException(e);
                                } catch (Exception ex) {
                                }
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation, boolean isReverse) {
                            super.onAnimationEnd(animation, isReverse);
                            AppPreferences appPref = AppPreferences
                                    .getInstance(context);
                            // The prompt is sent only when both the folder-selection preference
                            // flag holds and AppPreferences reports call recording as available.
                            if (appPref.getFlagOrTrue("call_recording_folder_selection_show")
                                    && appPref.isCallRecordingAvailable()) {
                                EventHub.getStateSubject().onNext(AppConstants.PendingPrompt.CR_FOLDER_ACCESS);
                            }
                        }

                    });
                    scrollRight.start();
                }
            }
        });
    }

    /**
     * Refuses input once the text reaches 50 characters, so a keypress at length 50 is ignored.
     * The cursor lands just after the inserted character: cursor 2 in "1234" with "5" gives
     * "12534" and cursor 3.
     */
    private void insertDigit(int selectionStart, String digit, String prefixPart, String suffixPart) {
        if (phoneNumberInput.getText().length() < 50) {
            String numberInput = prefixPart.concat(digit).concat(suffixPart);
            phoneNumberInput.setText(numberInput);
            phoneNumberInput.setSelection(selectionStart + 1);
            updateInputVisibility();
        }
    }

    /**
     * Inflates one custom tab view with icon and title; a tint of 0 means no tint is applied,
     * which the last two tabs in setupTabs use to keep their icon's own colors. The tint colour is
     * resolved against the current theme.
     */
    private View createTabView(String title, int iconRes, int iconTintColor) {
        View view = getLayoutInflater().inflate(R.layout.layout_custom_tab, null);
        ImageView img = view.findViewById(R.id.icon);
        img.setImageResource(iconRes);
        if (iconTintColor != 0) {
            ColorStateList iconTintList = ColorStateList
                    .valueOf(getResources().getColor(iconTintColor,
                            getContext().getTheme()));
            img.setImageTintList(iconTintList);
        }
        ((TextView) view.findViewById(R.id.tab_title)).setText(title);
        return view;
    }

    /**
     * Besides expanding the sheet, registers globalLayoutListener so each layout pass while the
     * sheet is expanded hides the keyboard; collapseDialer removes that same listener.
     */
    private void expandDialer() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        phoneNumberInput.getViewTreeObserver()
                .addOnGlobalLayoutListener(globalLayoutListener);
    }

    @SuppressLint("NonConstantResourceId")
    private void onDialpadButtonClick(View v) {
        int cursorPosition = phoneNumberInput.getSelectionStart();
        CharSequence inputText = phoneNumberInput.getText().toString();
        String prefixPart = String.valueOf(inputText.subSequence(0, cursorPosition));
        String suffixPart = String.valueOf(inputText
                .subSequence(cursorPosition, inputText.length()));
        try {
            switch (v.getId()) {
                case R.id.btnZeroConstraint:
                    insertDigit(cursorPosition, "0", prefixPart, suffixPart);
                    break;
                case R.id.btnOne:
                    insertDigit(cursorPosition, "1", prefixPart, suffixPart);
                    break;

                case R.id.btnTwo:
                    insertDigit(cursorPosition, "2", prefixPart, suffixPart);
                    break;

                case R.id.btnThree:
                    insertDigit(cursorPosition, "3", prefixPart, suffixPart);
                    break;

                case R.id.btnFour:
                    insertDigit(cursorPosition, "4", prefixPart, suffixPart);
                    break;

                case R.id.btnFive:
                    insertDigit(cursorPosition, "5", prefixPart, suffixPart);
                    break;

                case R.id.btnSix:
                    insertDigit(cursorPosition, "6", prefixPart, suffixPart);
                    break;

                case R.id.btnSeven:
                    insertDigit(cursorPosition, "7", prefixPart, suffixPart);
                    break;

                case R.id.btnEight:
                    insertDigit(cursorPosition, "8", prefixPart, suffixPart);
                    break;
                case R.id.btnNine:
                    insertDigit(cursorPosition, "9", prefixPart, suffixPart);
                    break;
                case R.id.btnStar:
                    insertDigit(cursorPosition, "*", prefixPart, suffixPart);
                    break;
                case R.id.btnHash:
                    insertDigit(cursorPosition, "#", prefixPart, suffixPart);
                    break;
                case R.id.btndel:
                    if (inputText != "" && inputText.length() > 0) {
                        cursorPosition--;
                        prefixPart = String.valueOf(inputText
                                .subSequence(0, cursorPosition));
                        phoneNumberInput.setText(prefixPart.concat(suffixPart));
                        phoneNumberInput.setSelection(cursorPosition);
                    }
                    updateInputVisibility();
                    break;
                case R.id.btnpaste:
                    pasteNumberFromClipboard();
                    break;
                // Empty or whitespace-only input shows a toast instead of dialing.
                case R.id.btnCall:
                    String number = phoneNumberInput.getText().toString();
                    if (!number.trim().equals("")) {
                        dialNumber(number);
                    } else {
                        Toast.makeText(getActivity(), "Please enter number", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selected tabs get primary colour, bold text and a 1.2× icon; the others get the muted
     * colour, normal text and a 0.7× icon.
     */
    private void styleTab(View view, int colorRes, Typeface typeface, float scale) {
        TextView title = view.findViewById(R.id.tab_title);
        title.setTextColor(getResources().getColor(colorRes, getActivity().getTheme()));
        title.setTypeface(typeface);
        ImageView icon = view.findViewById(R.id.icon);
        icon.setScaleX(scale);
        icon.setScaleY(scale);
    }

    /**
     * Adds seven tabs in fixed order, positions 0 to 6: all, incoming, outgoing, missed, rejected,
     * then the two untinted tabs. CallPagerAdapter is sized from the tab count, so pager pages and
     * tab positions line up; the page-change listener keeps the selected tab in step with swipes.
     */
    private void setupTabs() {
        TabLayout.Tab tab;

        tab = tabLayout.newTab();
        tab.setCustomView(createTabView(
                getString(R.string.all),
                R.drawable.call_48,
                R.color.success_green));
        tabLayout.addTab(tab);

        tab = tabLayout.newTab();
        tab.setCustomView(createTabView(
                getString(R.string.incoming),
                R.drawable.ic_received,
                R.color.incoming_call_green));
        tabLayout.addTab(tab);

        tab = tabLayout.newTab();
        tab.setCustomView(createTabView(
                getString(R.string.outgoing),
                R.drawable.ic_outgoing,
                R.color.outgoing_call_orange));

        tabLayout.addTab(tab);

        tab = tabLayout.newTab();
        tab.setCustomView(createTabView(
                getString(R.string.missed),
                R.drawable.ic_missed,
                R.color.missed_call_red));
        tabLayout.addTab(tab);

        tab = tabLayout.newTab();
        tab.setCustomView(createTabView(
                getString(R.string.rejected),
                R.drawable.ic_rejeceted,
                R.color.rejected_call));
        tabLayout.addTab(tab);

        tab = tabLayout.newTab();
        tab.setCustomView(createTabView(getString(R.string.attend_tab_text),
                R.drawable.ic_never_attended, 0));
        tabLayout.addTab(tab);

        tab = tabLayout.newTab();
        tab.setCustomView(createTabView(getString(R.string.never_received_call),
                R.drawable.ic_never_received, 0));

        tabLayout.addTab(tab);
        // Keeps up to two pages on each side of the current one alive in memory.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new CallPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    /**
     * Uses the selected tab position, which the listeners in setupTabs and onCreateView keep equal
     * to the pager item, and casts the cached page to CallHistoryFragment.
     */
    private CallHistoryFragment getCurrentFragment() {
        return ((CallHistoryFragment) pagerAdapter
                .getCachedFragment(tabLayout.getSelectedTabPosition()));
    }

    /**
     * Requires rootView to be inflated first; it hides the list-view layout and builds
     * bottomSheetBehavior from the dialer layout.
     */
    private void bindViews() {
        tabLayout = rootView.findViewById(R.id.tab_layout_for_call_type);
        viewPager = rootView.findViewById(R.id.tab_view_pager);
        callTypeTabLayout = rootView.findViewById(R.id.layout_call_type_tab);
        LinearLayout listViewLayout = rootView.findViewById(R.id.layoutListview);
        listViewLayout.setVisibility(View.GONE);
        fab = rootView.findViewById(R.id.fab_dial);
        phoneNumberInput = rootView.findViewById(R.id.edtPhoneNumber);
        inputLayout = rootView.findViewById(R.id.layout_input);
        dialFooter = rootView.findViewById(R.id.dialFooter);
        dialButton = rootView.findViewById(R.id.btnDial);
        starButton = rootView.findViewById(R.id.btnStar);
        hashButton = rootView.findViewById(R.id.btnHash);
        deleteButton = rootView.findViewById(R.id.btndel);
        pasteButton = rootView.findViewById(R.id.btnpaste);
        callButton = rootView.findViewById(R.id.btnCall);
        oneButton = rootView.findViewById(R.id.btnOne);
        twoButton = rootView.findViewById(R.id.btnTwo);
        threeButton = rootView.findViewById(R.id.btnThree);
        fourButton = rootView.findViewById(R.id.btnFour);
        fiveButton = rootView.findViewById(R.id.btnFive);
        sixButton = rootView.findViewById(R.id.btnSix);
        sevenButton = rootView.findViewById(R.id.btnSeven);
        eightButton = rootView.findViewById(R.id.btnEight);
        nineButton = rootView.findViewById(R.id.btnNine);
        // The soft keyboard does not open when the number field gains focus, so the dialpad is the
        // only input while the cursor can still be placed by touch.
        phoneNumberInput.setShowSoftInputOnFocus(false);


        dialerSheet = rootView.findViewById(R.id.layout_dialer);
        // BottomSheetBehavior.from throws IllegalArgumentException unless the view's layout params
        // are CoordinatorLayout params carrying a BottomSheetBehavior.
        bottomSheetBehavior = BottomSheetBehavior.from(dialerSheet);
        zeroButton = rootView.findViewById(R.id.btnZeroConstraint);
        whatsAppButton =rootView.findViewById(R.id.btnWhatsapp);
    }

    private void updateInputVisibility() {
        if (phoneNumberInput.getText().toString().trim().length() > 0) {
            inputLayout.setVisibility(View.VISIBLE);
        } else {
            inputLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the worker thread started by startAttachAudio and posts all UI work with
     * runOnUiThread. Three checks may stop early: the exact log is already tracked, another
     * tracked entry has the same record id, or the database already has a playable recording for
     * it. Otherwise it opens the document picker. Every path sets
     * CallHistoryFragment.canAttachRecording back to true.
     */
    private void attachAudioToCallLog(CallLogDetailsItem callLog) {
        if (attachedCallLogs == null) {
            attachedCallLogs = new ArrayList<>();
        }

        // 1. return when CR already attached to CL
        if (attachedCallLogs.contains(callLog)) {
            callLog.setCrViewActionState(6);
            requireActivity().runOnUiThread(
                    () -> showAlreadyAttachedToast());
            CallHistoryFragment.canAttachRecording = true;
            return;
        }

        // 2. return when attached CR to diff CL
        if (attachedCallLogs.size() > 0) {
            boolean isCRAttached = false;
            synchronized (attachedCallLogs) {
            for (CallLogDetailsItem cl : attachedCallLogs) {
                if (cl != null && (cl == callLog || cl.getRecordId() == callLog.getRecordId())) {
                    callLog.setCrViewActionState(6);
                    isCRAttached = true;
                    break;
                }
            }
            }
            if (isCRAttached) {
                requireActivity().runOnUiThread(
                        () -> showDuplicateAttachToast());
                CallHistoryFragment.canAttachRecording = true;
                return;
            }
        }

        try {
            // 3. return and toast the text on global thread if file already attached to CL
            if (CallLogDbHelper.getInstance(context).hasPlayableRecording(callLog)) {
                requireActivity().runOnUiThread(
                        () -> showAttachSuccessToast());
                CallHistoryFragment.canAttachRecording = true;
                return;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            ErrorLogger.logException(context, e, true);
        }

        try {
            // The launcher is started from the UI thread; if the fragment is detached,
            // requireActivity throws and the picker is skipped.
            requireActivity().runOnUiThread(this::launchFilePicker);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Reset as soon as the picker is posted, not after a file is chosen.
        CallHistoryFragment.canAttachRecording = true;
    }

    private void hideKeyboardIfExpanded(){
        if(bottomSheetBehavior != null && bottomSheetBehavior.getState()== BottomSheetBehavior.STATE_EXPANDED)
        hideKeyboard();
    }

    /**
     * Kept in a field so collapseDialer can remove the same instance that expandDialer added; a
     * new lambda would not match.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener
            = () -> hideKeyboardIfExpanded();



    /**
     * Handles the picker result. The target log is read from the current tab's selectedCallLog, so
     * it is the selection made before the picker opened. It requires read permission on the Uri
     * and a non-null log, then rejects video files that fail the metadata check and files whose
     * duration is not positive or exceeds the call's duration. Valid files get a persisted
     * permission, are queued for compression and tracked, and the database update and broadcast
     * run on a new thread.
     */
    private void onRecordingPicked(Uri uri) {
        if (uri == null) return;

        CallHistoryFragment fragment = getCurrentFragment();
        CallLogDetailsItem callLog = fragment.selectedCallLog;

        if (!CallUtils.hasReadUriPermission(requireContext(), uri) || callLog == null) {
            Toast.makeText(getActivity(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            if (CallUtils.isVideoFile(context, uri) && !CallUtils.isMetadataFlagYes(context, uri)) {
                new ErrorLogger(context, "Attach Recording file >>> dose not  contain any audio in video file >>> uri:=" +uri+" >>> callLog := "+callLog);
                Toast.makeText(context, R.string.video_file_not_have_audio, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ErrorLogger.reportException(context, "can't access uri:=" + uri+" callLog:=" + callLog, e, true);
            Toast.makeText(context,R.string.something_wrong ,Toast.LENGTH_SHORT).show();
            return;
        }

        // ---------------------------------------------
        // 2. Validate duration
        // ---------------------------------------------
        int duration = -1;

        try {
            duration = CallUtils.getUriDuration(MainActivity.appContext, uri);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ErrorLogger.reportException(context, "can't access uri:=" + uri + " callLog:=" + callLog, e, true);
        }

        // The stored call duration is parsed as an int and compared directly with the file
        // duration, e.g. call "120" accepts 95 and rejects 130; -1 from a failed read is also
        // rejected.
        if (duration <= 0 ||
                duration > Integer.parseInt(callLog.getDuration())) {
            Toast.makeText(context, R.string.call_record_wrong_file_attach, Toast.LENGTH_LONG).show();
            return;
        }




        // ---------------------------------------------
        // 4. Take URI permission
        // ---------------------------------------------
        requireContext().getContentResolver()
                .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);


        // ---------------------------------------------
        // 5. Update CallLog state
        // ---------------------------------------------
        callLog.setCrViewActionState(6);
        callLog.setCrSourcePath(uri.toString());


        // ---------------------------------------------
        // 6. Build CallRecord + send to compressor
        // ---------------------------------------------
        CallRecord record = new CallRecord(callLog, uri);
        List<CallRecord> recordList = new ArrayList<>();
        recordList.add(record);

        WorkScheduler workChecker = WorkScheduler.CompressWorkChecker;
        CompressManager.Companion compressManager;

        // When compression work is scheduled and the manager is running, the record is only added;
        // otherwise it is added and the work is scheduled. The second argument is true only when
        // the log's sync status is CON_COM_FAILED.
        if (workChecker.isWorkScheduled(requireContext(), "CompressWork")
                && (compressManager = CompressManager.Companion).isRunning()) {

            compressManager.addRecords(
                    recordList,
                    callLog.getCrSyncStatus().equals(
                            AppConstants.CloudStatus.CON_COM_FAILED.name()
                    )
            );
        } else {
            CompressManager.Companion.addRecords(
                    recordList,
                    callLog.getCrSyncStatus().equals(
                            AppConstants.CloudStatus.CON_COM_FAILED.name()
                    )
            );

            workChecker.scheduleCompressWork(requireActivity());
        }


        // ---------------------------------------------
        // 7. Track attached logs
        // ---------------------------------------------
        if (attachedCallLogs == null) {
            attachedCallLogs = new ArrayList<>();
        }
        // Locks on the list because syncAttachedCallLogs and attachAudioToCallLog read and change
        // it on other threads.
        synchronized (attachedCallLogs) {
            attachedCallLogs.add(callLog);
        }


        Toast.makeText(getActivity(),  R.string.call_record_process_in_background, Toast.LENGTH_LONG).show();


        // ---------------------------------------------
        // 9. Broadcast update
        // ---------------------------------------------
        new Thread(() -> broadcastRecordingUpdate(callLog, uri)).start();
    }

    /**
     * Limits the picker to any audio type plus three video containers; onRecordingPicked then
     * checks video picks with CallUtils.isVideoFile and the metadata flag.
     */
    private void launchFilePicker() {
        filePickerLauncher.launch(new String[]{"audio/*", "video/3gpp",
                "video/mp4", "video/x-matroska"});
    }


    /**
     * Runs on a worker thread: stores the recording Uri with status 1 for the record id, then
     * broadcasts the recording update with the id as a string and the call type. The broadcast is
     * skipped when context was never set.
     */
    private void broadcastRecordingUpdate(CallLogDetailsItem callLog, Uri uri) {
        CallLogDbHelper db = CallLogDbHelper.getInstance(context);
        db.setRecordingStatus(callLog.getRecordId(), uri.toString(), 1);

        Intent updateIntent = new Intent("com.biz.call_recording.update");
        updateIntent.putExtra("id", String.valueOf(callLog.getRecordId()));
        updateIntent.putExtra("call_type", callLog.getCallType());

        if (context != null) {
            context.sendBroadcast(updateIntent);
        }
    }

    /**
     * The tab-selected listener is added before setupTabs, so the first addTab, which selects the
     * first tab, already styles it and syncs the pager. The layout-driven keyboard check is
     * registered last, once every view it reads is bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_dialer_main,
                container, false);
        bindViews();
        setClickListeners();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                try {
                    // Restyles every tab on each selection so only the chosen tab keeps the
                    // highlighted style.
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        if (i == tab.getPosition()) {
                            View tabLayoutView = tabLayout.getTabAt(i).getCustomView();
                            styleTab(tabLayoutView,
                                    R.color.colorPrimary,
                                    Typeface.DEFAULT_BOLD, 1.2f);
                        } else {
                            View tabLayoutView = tabLayout.getTabAt(i).getCustomView();
                            styleTab(tabLayoutView,
                                    R.color.colorBlack_lite,
                                    Typeface.DEFAULT, 0.7f);
                        }
                    }
                    hideKeyboard();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        setupTabs();

        try {
            // The method reference creates a listener that is not stored, so it stays for the life
            // of the view tree.
            callTypeTabLayout.getViewTreeObserver()
                    .addOnGlobalLayoutListener(this::handleKeyboardVisibility);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Allow attaching a recording again
        CallHistoryFragment.canAttachRecording = true;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregisters the download receiver, disposes the update subscription and nulls both, so
        // the next onResume and onViewCreated start fresh; a receiver that was never registered
        // makes unregisterReceiver throw, which is caught.
        super.onDestroyView();
        if (downloadReceiver != null) {
            try {
                requireContext().unregisterReceiver(downloadReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (updateSubscription != null && !updateSubscription.isDisposed()) {
            try {
                updateSubscription.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        updateSubscription = null;
        downloadReceiver = null;
        CallHistoryFragment.canAttachRecording = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkTabAnimation();
        if (downloadReceiver == null)
            downloadReceiver = new DownloadReceiver();

        NullChecksKt.ifNotNull(getContext(),
                this::registerDownloadReceiver, () -> null);
    }

    /**
     * Null means no live subscription; setupCallLogUpdates uses it as its guard and onDestroyView
     * resets it.
     */
    private Disposable updateSubscription = null;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pagerAdapter != null) {
            setupCallLogUpdates();
        }
    }




    /**
     * Plays the tab hint animation while the "need_tab_anim" flag is unset; because the animation
     * sets that flag when its return scroll starts, it stops after one full run. Any exception is
     * logged and swallowed.
     */
    public void checkTabAnimation() {
        try {
            if (!AppPreferences.getInstance(context).
                    getFlag("need_tab_anim")) {
                new ErrorLogger(context, "show animation");
                startTabAnimation();
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorLogger(context, e);
            try {
                throw new CustomException(e);
            } catch (Exception ex) {

            }
        }
    }


    /**
     * Entry point for attaching a recording to the log selected on the current tab. A null
     * selection resets the attach flag and logs the tab's call type; otherwise the attach checks
     * run on a new thread because they query the database.
     */
    void startAttachAudio(){
        CallHistoryFragment currentFragment = getCurrentFragment();
        final CallLogDetailsItem callLog = currentFragment.selectedCallLog;
        if (callLog == null) {
            CallHistoryFragment.canAttachRecording = true;
            new ErrorLogger(context, "attachAudioFileOnCallLog >>> callLog is null >>> currentFragment CallType:=" + currentFragment.callType);
            return;
        }
        new Thread(() -> attachAudioToCallLog(callLog))
                .start();
    }
    /**
     * Collapses the sheet, clears any non-blank input and removes the keyboard-hiding layout
     * listener that expandDialer added.
     */
    public void collapseDialer() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        if (phoneNumberInput.getText().toString().trim().length() > 0) {
            phoneNumberInput.setText("");
        }
        phoneNumberInput.getViewTreeObserver()
                .removeOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Only STATE_EXPANDED counts; a sheet that is dragging or settling reports false.
     */
    public boolean isDialerExpanded() {
        return bottomSheetBehavior
                .getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public void clearInput() {
        if (phoneNumberInput != null) {
            phoneNumberInput.setText("");
        }
    }
    /**
     * Requires rootView to exist, as it supplies both the input-method service context and the
     * window token.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_dial:
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    collapseDialer();
                    break;
                }
                pasteNumberFromClipboard();
                expandDialer();
                break;
            case R.id.layout_input:
            case R.id.dialFooter:
                // Do nothing
                break;
            case R.id.btnWhatsapp:
                String cNumber=phoneNumberInput.getText().toString();
                startWhatsAppCall(cNumber);
                break;
            case R.id.btnDial:
                collapseDialer();
                // falls through to the dialpad handler
            default:
                onDialpadButtonClick(v);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
