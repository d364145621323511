/*
 * Confirms which phone account a SIM number belongs to, in one of two ways: the user picks a
 * matching entry from GetSimInfoActivity.callLogs (option 0, verifyMode 2), or places a test call
 * through the chosen slot (option 1, verifyMode 1) and waits for a "com.biz.call.verify"
 * broadcast. A success hands phone_account_id and sim_number back to the caller through setResult
 * and finishes the activity. The static callPlaced flag, the static verifyMode and the preference
 * flags call_verification, is_call_placed, callsuccess, phone_account_id, date and isError carry
 * the call's progress across leaving for the dialer. If no broadcast arrives within 15 seconds of
 * returning, onResumeCheck reads the stored result instead.
 */
package com.rallevo.callyzerbiz.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Widget.ProgressViewHolder;

import app.adapter.SimSelectionAdapter2;
import app.adapter.VerificationOptionsAdapter;
import app.dialer.ConnectCloudFragment;
import app.call.util.AppPreferences;
import app.call.util.BaseActivity;
import app.call.util.CallUtils;
import app.model.CallLogDetailsItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SimVerificationActivity extends BaseActivity{

    ListView optionList;
    Toolbar toolbar;
    RecyclerView callHistoryList;
    FloatingActionButton closeButton;
    ExtendedFloatingActionButton doneButton;
    TextView verificationInfo;
    ConstraintLayout bottomSheet;
    View transparentView;
    CardView callInfoCard;
    Button backButton;
    TextView callInfoText;

    /**
     * -1 means no method chosen, 1 test call, 2 call log; hideCallCard and resetViews put it back
     * to -1, and as a static field it is shared by every instance of this activity.
     */
    private static int verifyMode = -1;
    private BottomSheetBehavior sheetBehavior;
    private SimSelectionAdapter2 callLogAdapter;
    private int selectedIndex = -1;
    /**
     * Set from the "listPos" extra (-1 when absent); used both as the index into the call-capable
     * phone accounts and as the value of every slot extra on the dial intent.
     */
    private int simSlot = 0;
    private Handler handler;
    /**
     * Kept in a field so CallVerifyReceiver can cancel the pending timeout once a real broadcast
     * arrives.
     */
    private Runnable timeoutRunnable;
    private ProgressViewHolder progressViewHolder;
    private String simNumber;
    private String countryCode;
    private CallVerifyReceiver receiver;
    private String phoneAccountId;
    private AppPreferences prefs;

    // Vendor-specific intent extras used to pick the SIM slot for the outgoing call
    private static final String[] slotExtraKeys = new String[] {
            "extra_asus_dial_use_dualsim",
            "com.android.phone.extra.slot",
            "slot",
            "simslot",
            "sim_slot",
            "subscription",
            "Subscription",
            "phone",
            "com.android.phone.DialingMode",
            "simSlot",
            "slot_id",
            "simId",
            "simnum",
            "phone_type",
            "slotId",
            "slotIdx",
            "call_card",
            "dial_mode",
            "original_slot_id",
            "originalSlot"
    };

    /**
     * Set to true only after placeCall starts the dialer, and cleared by every result path; being
     * static, it keeps its value while the dialer is in front even if this activity instance is
     * rebuilt.
     */
    public static boolean callPlaced;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_verification);

        bindViews();

        initState();

        setupToolbar();

        setupOptions();

        // Registered here and unregistered in onDestroy, so broadcasts are received for the whole
        // time the activity exists, including while the dialer covers it.
        if (receiver == null) {
            receiver = new CallVerifyReceiver();
        }
        CallUtils.registerAppReceiver(this, receiver, new IntentFilter("com.biz.call.verify"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // which is why the call is wrapped.
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Returning from the dialer: onStop set call_verification, so the screen shows busy and
        // schedules onResumeCheck 15000 ms later. If the call card is hidden (for example on a
        // rebuilt instance, where verifyMode is -1), the test-call UI is rebuilt; showCallInfo
        // ends with setBusy(false), so the busy state is set again afterwards.
        if (prefs.getFlag("call_verification") && callPlaced) {
            setBusy(true);
            timeoutRunnable = () -> onResumeCheck();
            if (handler != null) {
                handler.postDelayed(timeoutRunnable, 15000);
                if (callInfoCard.getVisibility() == View.GONE) {
                    verifyMode = 1;
                    showCallInfo();
                    showCallCard();
                    setBusy(true);
                }
            }
        } else if (callPlaced && !prefs.getFlag("call_verification")
                && progressViewHolder.cardView.getVisibility() == View.VISIBLE) {
            if (handler != null) {
                handler.postDelayed(() -> onPostResumeCheck(), 5000);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After startActivity opens the dialer, this activity stops; storing the flag here is what
        // lets onPostResume tell that it is returning from a verification call.
        if (callPlaced) {
            prefs.saveBoolean("call_verification", true);
        }
    }

    private void initState() {
        prefs = new AppPreferences(this);
        handler = new Handler(Looper.getMainLooper());
        // BottomSheetBehavior.from needs the bound bottomSheet view, so bindViews must run first;
        // resetViews below also uses sheetBehavior and progressViewHolder, so both are built
        // before it is called.
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        simNumber = getIntent().getStringExtra("sim_number");
        countryCode = getIntent().getStringExtra("sim_country_code");

        getIntent().getBooleanExtra("fromSetting", false);

        simSlot = getIntent().getIntExtra("listPos", -1);
        progressViewHolder = new ProgressViewHolder(findViewById(R.id.btn_next));
        progressViewHolder.hide();

        resetViews();

        hideCallCard();

        // Tapping the dimmed overlay runs onNextClicked, which closes the call card.
        transparentView.setOnClickListener(this::onNextClicked);
    }

    /**
     * Builds an ACTION_CALL intent to "tel:" plus the number, writes the slot under every vendor
     * key and attaches the telecom phone account handle at index simSlot. It only dials when the
     * handle list is longer than simSlot: with two accounts, slot 1 uses handle 1, while slot 2 is
     * logged and shown as an error. After a successful start it records the call time, marks the
     * call as placed and clears results stored by any earlier call, so onResumeCheck cannot read
     * stale values.
     */
    private void placeCall(String no, int simSlot) {
        try {
            TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
            // This needs the phone-state permission; without it the call throws SecurityException,
            // which the outer catch turns into a toast and an error log.
            @SuppressLint("MissingPermission") List<PhoneAccountHandle> phoneAccountHandles = tm.getCallCapablePhoneAccounts();
            Intent dialIntent = new Intent(Intent.ACTION_CALL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialIntent.setData(Uri.parse("tel:" + no));

            dialIntent.putExtra("com.android.phone.force.slot", true);
            dialIntent.putExtra("Cdma_Supp", true);
            for (String key : slotExtraKeys) {
                dialIntent.putExtra(key, simSlot);
            }

            if (phoneAccountHandles != null && phoneAccountHandles.size() > simSlot){
                try {
                    dialIntent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", phoneAccountHandles.get(simSlot));
                } catch (Exception e) {
                    e.printStackTrace();
                    new ErrorLogger(this,e);
                }
                // A null result means no installed app can handle the call intent, so nothing is
                // started and callPlaced stays false.
                if (dialIntent.resolveActivity(getPackageManager()) != null) {

                    prefs.saveLong("call_placed_time", System.currentTimeMillis());
                    startActivity(dialIntent);
                    callPlaced = true;

                    ConnectCloudFragment.pendingSimNumber = no;

                    prefs.saveString("phone_account_id", null);
                    prefs.saveBoolean("callsuccess", false);
                    prefs.saveString("date", null);
                    prefs.saveBoolean("isError", false);

                } else {
                    Toast.makeText(this, R.string.call_intent_error, Toast.LENGTH_SHORT).show();
                }

            } else {
                String msg = "\tPhoneNumber:= " + no + "\tSimSot:=" + simSlot +"" + "\tphoneAccountHandles size:= " + (phoneAccountHandles != null ? phoneAccountHandles.size() : "it's null");
                FirebaseCrashlytics.getInstance().log(msg);
                new ErrorLogger(this, msg);
                Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            new ErrorLogger(this, e);
            Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Always clears callPlaced, but does the rest only when success is false. It resets the
     * pending number and every stored result flag, logs the slot, number, isError and message, and
     * re-enables the UI. The activity stays open so the user can try again.
     */
    private void handleCallError(boolean success, boolean isError, String msg) {
        callPlaced = false;
        if (!success) {
            ConnectCloudFragment.pendingSimNumber = "";
            prefs.saveBoolean("call_verification", false);
            prefs.saveBoolean("is_call_placed", false);

            prefs.saveString("phone_account_id", null);
            prefs.saveBoolean("callsuccess", false);
            prefs.saveString("date", null);
            prefs.saveBoolean("isError", false);

            Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
            StringBuilder msgText = new StringBuilder();
            msgText.append("SimSlot:=").append(simSlot).append("\tPhoneNumber:=").append(simNumber)
                    .append("\tisError:=").append(isError).append("\tMessage:=").append(msg);

            String logMsg = "processErrorAfterCall: " +  msgText;

            new ErrorLogger(this, msgText.toString());

            FirebaseCrashlytics.getInstance().log(msgText.toString());
            resetCallUi();
        }
    }

    /**
     * Counts as verified only when success is true and the account id is not blank. In that case
     * it stores the id for returnResult, clears the stored flags and results, logs the call
     * details and finishes with RESULT_OK. Otherwise it clears only the two progress flags and
     * shows an error toast. hideCallCard runs in both branches.
     */
    private void handleVerifyResult(boolean success, String phoneAccountId, String dateTimeOfCall) {
        callPlaced = false;
        if (success && !CallUtils.isBlankText(phoneAccountId)) {
            this.phoneAccountId = phoneAccountId;
            prefs.saveBoolean("call_verification", false);
            prefs.saveBoolean("is_call_placed", false);
            prefs.saveString("phone_account_id", null);
            prefs.saveBoolean("callsuccess", false);
            prefs.saveString("date", null);
            prefs.saveBoolean("isError", false);

            String msg = "processVerifyCall: dateTimeOfCall:=" + dateTimeOfCall +
                    "\tprocessVerifyCall: phoneAccountId:=" + phoneAccountId +
                    "\tSimSlot:=" + simSlot+
                    "\tPhoneNumber:=" + simNumber;
            FirebaseCrashlytics.getInstance().log(msg);
            new ErrorLogger(this, msg);

            msg = "processVerifyCall: dateTimeOfCall:=" + dateTimeOfCall + "\t simSlot:= " + simSlot;

            resetCallUi();
            returnResult();
        } else {
            prefs.saveBoolean("call_verification", false);
            prefs.saveBoolean("is_call_placed", false);

            resetCallUi();
            Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
        }

        hideCallCard();
    }

    /**
     * Clears the busy state; setBusy(false) already makes the overlay clickable again.
     */
    private void resetCallUi() {
        setBusy(false);
        transparentView.setClickable(true);
    }

    /**
     * The caller receives the verified account id and the SIM number in the result extras.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("phone_account_id", phoneAccountId);
        intent.putExtra("sim_number", simNumber);
        intent.putExtra("selectedOption", optionList.getSelectedItemPosition());

        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Position 0 is the call-log option and position 1 the test call; onOptionItemClicked switches
     * on these positions, so the order of the adds must match it.
     */
    private void setupOptions() {
        ArrayList<String> opt = new ArrayList<>();
        opt.add("BY_CALLLOG");
        opt.add("BY_CALL");

        VerificationOptionsAdapter adapter = new VerificationOptionsAdapter(this, opt, simNumber, countryCode);
        optionList.setAdapter(adapter);
        optionList.setOnItemClickListener((adapterView, view, i, l) -> onOptionItemClicked(adapterView, view, i, l));
    }

    /**
     * Acts only in test-call mode: it fills in the number, turns the progress card into the "call
     * now" button and wires the card's back button.
     */
    private void showCallInfo() {

        if (verifyMode == 1) {
            callInfoText.setText(getString(R.string.call_info_txt, countryCode, simNumber));
            progressViewHolder.setMessage(getString(R.string.call_now_txt));
            progressViewHolder.cardView.setOnClickListener(this::onCallNowClicked);
            backButton.setOnClickListener(this::onBackButtonClicked);
            setBusy(false);
        }
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.sim_number);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener((view) -> onToolbarBackClicked(view));
    }

    /**
     * The overlay is shown in both modes, but the call info card only in test-call mode.
     */
    private void showCallCard() {
        transparentView.setVisibility(View.VISIBLE);
        if (verifyMode == 1) {
            callInfoCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * While busy, the overlay and the card's back button ignore taps, so the call card cannot be
     * dismissed while a verification is pending.
     */
    private void setBusy(boolean busy) {
        if (busy) {
            progressViewHolder.show();
            transparentView.setClickable(false);
            backButton.setClickable(false);
        } else {
            progressViewHolder.hide();
            backButton.setClickable(true);
            transparentView.setClickable(true);
        }
    }

    /**
     * Returns true only for a non-null item with a non-blank account id, and stores that id for
     * returnResult. Any other item closes the sheet, shows a toast and logs the item. An exception
     * is logged and swallowed, so the method then returns false.
     */
    private boolean verifyListItem(CallLogDetailsItem item) {
        try {
            if (item != null && !CallUtils.isBlankText(item.getPhoneAccountId())) {
                phoneAccountId = item.getPhoneAccountId();
                return true;
            } else {
                String msg = "verifySim: list null" + item;
                resetViews();
                Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                new ErrorLogger(this, item != null ? item.toString(): "item is null");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                new ErrorLogger(this, ex);
                throw new CustomException(ex);
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * The adapter receives a copy of the shared call-log list. The done button stays hidden until
     * the adapter reports a selection through onSelectionChanged. The flags left by an earlier
     * test call are cleared on a background thread, so a later onPostResume does not start waiting
     * for a result.
     */
    private void showCallLog() {
        verificationInfo.setText( getString(R.string.call_log_verification_txt, (countryCode+simNumber)));
        verificationInfo.setVisibility(View.VISIBLE);
        callHistoryList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        callLogAdapter = new SimSelectionAdapter2(new ArrayList<>(GetSimInfoActivity.callLogs), this,
                ((visible, position) -> onSelectionChanged(visible, position)));

        callHistoryList.setAdapter(callLogAdapter);
        callHistoryList.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.GONE);
        doneButton.setOnClickListener(this::onDoneClicked);
        transparentView.setVisibility(View.VISIBLE);

        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(this::onCloseClicked);

        new Thread(() -> clearVerificationFlags()).start();

    }

    /**
     * verifyMode is read before it is reset, so the card is hidden only if test-call mode was
     * active.
     */
    private void hideCallCard() {
        transparentView.setVisibility(View.GONE);
        if (verifyMode == 1) {
            callInfoCard.setVisibility(View.GONE);
        }
        verifyMode = -1;
    }

    /**
     * Collapses the call-log sheet and its controls and resets the mode; it does not touch the
     * call info card.
     */
    private void resetViews() {
        doneButton.setVisibility(View.GONE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        closeButton.setVisibility(View.GONE);
        callHistoryList.setVisibility(View.GONE);
        transparentView.setVisibility(View.GONE);
        verifyMode = -1;
    }

    /**
     * Any back navigation that reaches here returns RESULT_CANCELED to the caller.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void bindViews() {
        optionList = findViewById(R.id.lv_sim_verification_option);
        toolbar = findViewById(R.id.toolbar);
        callHistoryList = findViewById(R.id.rv_call_history);
        closeButton = findViewById(R.id.btn_close);
        doneButton = findViewById(R.id.btn_done);
        verificationInfo = findViewById(R.id.tv_call_log_veri_info);
        bottomSheet = findViewById(R.id.sheetMain);
        transparentView = findViewById(R.id.trans_view);
        callInfoCard = findViewById(R.id.call_info_card);
        backButton = findViewById(R.id.btn_back);
        callInfoText = findViewById(R.id.tv_call_info);
    }

    private void onSelectionChanged(boolean visible, int position) {
        doneButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        selectedIndex = position;
    }

    /**
     * Both buttons are disabled while the pick is checked and enabled again afterwards. The
     * position is read from the adapter and checked against the shared list, which may differ from
     * the adapter's copy. For example, with 3 logs a selection of 2 is used, while -1 or 3 is only
     * logged.
     */
    private void onDoneClicked(View view) {
        view.setClickable(false);
        closeButton.setClickable(false);
        selectedIndex = callLogAdapter.getSelectedPosition();

        if (selectedIndex != -1 &&
                GetSimInfoActivity.callLogs.size() > selectedIndex) {
            boolean isVerified = verifyListItem(GetSimInfoActivity.callLogs.get(selectedIndex));

            if (isVerified) {
                resetViews();
                returnResult();
            }

        } else {
            String msg = "getting wrong info like selected position is wrong";
            new ErrorLogger(this, msg);
        }

        view.setClickable(true);
        closeButton.setClickable(true);
    }

    private void onCloseClicked(View view) {
        resetViews();
    }

    /**
     * Cancels the 15-second fallback before handling the result, so the same call is not processed
     * twice. The "success" extra decides which handler runs, and the pending number is cleared
     * either way.
     */
    public class CallVerifyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.biz.call.verify")) {
                if (handler != null && timeoutRunnable != null) {
                    handler.removeCallbacks(timeoutRunnable);
                }
                if (intent.getBooleanExtra("success", false)) {
                    handleVerifyResult(intent.getBooleanExtra("success", false),
                            intent.getStringExtra("phone_account_id"), intent.getStringExtra("date"));
                } else {
                    handleCallError(intent.getBooleanExtra("success", false), intent.getBooleanExtra("isError", false), intent.getStringExtra("msg"));
                }
                ConnectCloudFragment.pendingSimNumber = "";
            }
        }
    }

    /**
     * Runs on a background thread from showCallLog. It clears the static callPlaced flag and every
     * stored verification preference.
     */
    private void clearVerificationFlags() {
        try {
            callPlaced = false;
            prefs.saveBoolean("call_verification", false);
            prefs.saveBoolean("is_call_placed", false);

            prefs.saveString("phone_account_id", null);
            prefs.saveBoolean("callsuccess", false);
            prefs.saveString("date", null);
            prefs.saveBoolean("isError", false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * In call-log mode with the sheet expanded, an overlay tap is ignored; in every other case it
     * closes the call card.
     */
    private void onNextClicked(View view){
        view.setClickable(false);
        if (!(verifyMode == 2 && sheetBehavior.getState()
                == BottomSheetBehavior.STATE_EXPANDED)) {
            hideCallCard();
        }
        view.setClickable(true);
    }

    // Runs when no verification broadcast arrived in time; falls back to the stored call result
    private void onResumeCheck(){
        try {
            if (prefs == null) {
                prefs = AppPreferences.getInstance(this);
            }
            // Cases: is_call_placed and callPlaced both true means a result was stored, so it is
            // read back; is_call_placed true with callPlaced false, or both false, means the
            // broadcast already handled it, so nothing happens; is_call_placed false with
            // callPlaced true means no result arrived in time, so the user is told to try again.
            if (prefs.getFlag("is_call_placed") || !callPlaced){
                if (prefs.getFlag("is_call_placed") && callPlaced) {
                    new ErrorLogger(this, "onResume >> isCallPlaced else >> if");
                    try {
                        // Stored results go through the same handlers as the broadcast, using the
                        // same test: success plus a non-blank account id.
                        if (prefs.getFlag("callsuccess") &&
                                !CallUtils.isBlankText(prefs.getString("phone_account_id"))){
                            handleVerifyResult(prefs.getFlag("callsuccess"),
                                    prefs.getString("phone_account_id"),
                                    prefs.getString("date"));
                        } else {
                            handleCallError(prefs.getFlag("callsuccess"),
                                    prefs.getFlag("isError"), prefs.getString("msg"));

                        }
                    } catch (NullPointerException ex){
                        ex.printStackTrace();
                        prefs.saveBoolean("is_call_placed",false);
                        callPlaced = false;
                        resetCallUi();
                    }
                }

            } else {
                try {
                    Toast.makeText(this, R.string.try_again_later, Toast.LENGTH_SHORT).show();
                } catch (Exception ex){
                    ex.printStackTrace();
                }
                callPlaced = false;
                new ErrorLogger(this, "onResume >>> callStatusRunner if");
                prefs.saveBoolean("call_verification", false);
                resetCallUi();
            }

            // Removes this runnable in case it was scheduled more than once, so it does not run
            // again later.
            if (handler != null) {
                handler.removeCallbacks(timeoutRunnable);
            }

        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            callPlaced = false;
            resetCallUi();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only logs and clears the busy state when, 5 seconds after resume, a call is still marked as
     * placed without call_verification and the progress card is still visible.
     */
    private void onPostResumeCheck(){
        if (callPlaced && !prefs.getFlag("call_verification")
                && progressViewHolder.cardView.getVisibility() == View.VISIBLE) {
            setBusy(false);
            String msg = "SimVerificationActivity >>> onPostResume >>> unexpected case , may sim verification process not started" +
                    " >>> isCallPlaced:= " + callPlaced + " >>> is_call_verification := " + prefs.getFlag("call_verification");
            new ErrorLogger(this, msg);
        }
    }

    private void onOptionItemClicked(AdapterView<?> adapterView, View view, int i, long l) {
        switch (i) {
            case 0:
                verifyMode = 2;
                if (GetSimInfoActivity.callLogs.size() > 0) {
                    showCallLog();
                } else {
                    Toast.makeText(this, R.string.sim_verification_no_call_log_msg, Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                verifyMode = 1;
                showCallInfo();
                showCallCard();
                break;

        }
    }

    private void onBackButtonClicked(View view){
        hideCallCard();
    }

    /**
     * While the overlay is visible, the toolbar's back arrow does nothing, so the user must close
     * the card or sheet first.
     */
    private void onToolbarBackClicked(View view) {
        if(!(transparentView.getVisibility()==View.VISIBLE)){
            onBackPressed();
        }
    }

    /**
     * setBusy(true) runs right after placeCall, even when placeCall failed and showed a toast.
     */
    private void onCallNowClicked(View view){
        placeCall(simNumber, simSlot);
        setBusy(true);
    }
}
