/*
 * Shows details for one number passed in the intent extras: the name as the toolbar title, the
 * number with a country prefix, a duration, per-type call counts from CallLogDbHelper and a list
 * of that number's calls. onCreate sets up the views and the database helper and reads the extras.
 * When the call type or number is blank it shows an error view; otherwise it fills the counts and
 * the history. Tapping the call row dials after a confirmation, while the duration and counts rows
 * show toasts built from the shown values and the stored totals. A connectivity receiver
 * registered in onResume shows or hides a no-internet snackbar and is unregistered in onDestroy.
 */
package com.rallevo.callyzerbiz.activity;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.material.snackbar.Snackbar;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Receiver.FcmTokenReceiver;

import app.adapter.CallRecordAdapter;
import app.call.util.BaseActivity;
import app.call.util.CallUtils;
import app.call.util.DialogHelper;
import app.callback.CallbackAdapter;
import app.calllog.db.CallLogDbHelper;
import app.model.CallLogDetailsItem;

import java.util.List;

public class MostFrequentDetailActivity extends BaseActivity {

    private LinearLayout callRow, durationRow, allCallsRow;
    private TextView numberText, durationText, incomingCountText, outgoingCountText, missedCountText,
            rejectedCountText,errorText;
    private ImageView incomingIcon, outgoingIcon, missedIcon, rejectedIcon;
    private ListView historyList;
    private CardView cardView;
    FcmTokenReceiver connectivityReceiver;
    CallLogDbHelper callDatabase;
    Snackbar snackbar;
    String contactName,phoneNumber,callType,duration;
    /**
     * Totals shown by onCountsClick. A type with no calls keeps 0, because only positive counts
     * are assigned.
     */
    private long incomingTotal,outgoingTotal,missedTotal,rejectedTotal;
    /**
     * Prefix used for display; 0 or below means no prefix is added.
     */
    private int countryCode;
    /**
     * Kept so onCallClick can read Number and CountryCode again at click time.
     */
    Bundle extras;

    /**
     * Also installs the toolbar as the action bar, which readIntentExtras needs before it sets the
     * title.
     */
    private void initViews() {
        callRow = findViewById(R.id.ll_call);
        durationRow = findViewById(R.id.ll_duration);
        allCallsRow = findViewById(R.id.ll_all_data_call);

        numberText = findViewById(R.id.tvindividualNumber);
        durationText = findViewById(R.id.tvindividualDuration);

        incomingIcon = findViewById(R.id.imgIncoming);
        outgoingIcon = findViewById(R.id.imgOutgoing);
        missedIcon = findViewById(R.id.imgMissed);
        rejectedIcon = findViewById(R.id.imgRejected);

        historyList = findViewById(R.id.lvIndividualHistoryDisplay);

        incomingCountText = findViewById(R.id.tvtotalIncoming);
        outgoingCountText = findViewById(R.id.tvtotalOutgoing);
        missedCountText = findViewById(R.id.tvtotalMissed);
        rejectedCountText = findViewById(R.id.tvtotalRejected);
        errorText=findViewById(R.id.tv_error_msg);
        cardView=findViewById(R.id.card_view);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(view -> {finish();});

    }

    /**
     * Asks for confirmation before calling. A positive country code is put in front of the number
     * with "+" unless it already has one: code 91 and "98765" give "+9198765". The extras are read again at click time.
     */
    private void onCallClick(View view) {
        DialogHelper.showConfirmDialog(MostFrequentDetailActivity.this,
                getString(R.string.call_message),
                new CallbackAdapter() {
                    @Override
                    public void onEnd() {
                        String number = extras.getString("Number");
                        int countryCode = extras.getInt("CountryCode");
                        if(countryCode>0 && !number.contains("+"))
                            number = "+"+countryCode + number;
                        CallUtils.callNumber(MostFrequentDetailActivity.this, number.trim());
                    }
                });
    }

    /**
     * The toast wraps the text currently shown in durationText between two resource strings.
     */
    private void onDurationClick(View view) {
        Toast.makeText(MostFrequentDetailActivity.this, getResources().getString(R.string.msg_duration_info1) + " " +
                durationText.getText().toString().trim() + " " + getResources().getString(R.string.msg_duration_info2), Toast.LENGTH_SHORT).show();
    }

    /**
     * Lists the four totals, one per line, as read in onCreate.
     */
    private void onCountsClick(View view) {
        Toast.makeText(MostFrequentDetailActivity.this,
                getResources().getString(R.string.msg_call_info) + "\n" + incomingTotal + " " +
                        getResources().getString(R.string.msg_inc) + "\n" + outgoingTotal + " " +
                        getResources().getString(R.string.msg_out) + "\n" + missedTotal + " " +
                        getResources().getString(R.string.msg_miss) + " \n" + rejectedTotal + " " +
                        getResources().getString(R.string.msg_reject), Toast.LENGTH_SHORT).show();
    }

    private void initServices() {
        callDatabase = CallLogDbHelper.getInstance(this);
        connectivityReceiver = new FcmTokenReceiver();
    }

    /**
     * With no extras it calls finish, which does not stop onCreate. callType and phoneNumber stay
     * null, so the blank check there shows the error view and returns.
     */
    private void readIntentExtras() {
        extras = getIntent().getExtras();
        if (extras != null) {
            contactName = extras.getString("Name");
            phoneNumber = extras.getString("Number");
            callType = extras.getString("CallType");
            duration = extras.getString("Duration");
            countryCode=extras.getInt("CountryCode");
            getSupportActionBar().setTitle(contactName);
        } else {
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_most_frequent_detail);
        initViews();
        initServices();
        readIntentExtras();

        // A blank type or number hides the card and the list and shows the error text. No click
        // listeners are set in that case, so the rows do nothing when tapped.
        if (CallUtils.isBlankText(callType) || CallUtils.isBlankText(phoneNumber)) {
            cardView.setVisibility(View.GONE);
            historyList.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
            return;
        }

        callRow.setOnClickListener(this::onCallClick);
        durationRow.setOnClickListener(this::onDurationClick);
        allCallsRow.setOnClickListener(this::onCountsClick);

                // Color resource ids, turned into colors with ContextCompat.getColor when each
                // icon is tinted.
                int colorGreen = R.color.green;
                int colorOrange = R.color.holo_orange_dark;
                int colorRed = R.color.holo_red_light;
                int colorGray = R.color.colorGray;

                // Each type's count is queried up to three times: for the test, the text and the
                // total. A type with zero calls hides both its icon and its count.
                if (callDatabase.getCountByNumberAndType(phoneNumber, "Incoming") > 0) {
                    incomingIcon.setVisibility(View.VISIBLE);
                    incomingCountText.setVisibility(View.VISIBLE);
                    incomingIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(MostFrequentDetailActivity.this,colorGreen));
                    incomingCountText.setText("" + callDatabase.getCountByNumberAndType(phoneNumber, "Incoming"));
                    incomingTotal = callDatabase.getCountByNumberAndType(phoneNumber, "Incoming");

                } else {
                    incomingIcon.setVisibility(View.GONE);
                    incomingCountText.setVisibility(View.GONE);
                }
                if (callDatabase.getCountByNumberAndType(phoneNumber, "Outgoing") > 0) {
                    outgoingIcon.setVisibility(View.VISIBLE);
                    outgoingCountText.setVisibility(View.VISIBLE);
                    outgoingIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(MostFrequentDetailActivity.this,colorOrange));
                    outgoingCountText.setText("" + callDatabase.getCountByNumberAndType(phoneNumber, "Outgoing"));
                    outgoingTotal = callDatabase.getCountByNumberAndType(phoneNumber, "Outgoing");

                } else {
                    outgoingIcon.setVisibility(View.GONE);
                    outgoingCountText.setVisibility(View.GONE);
                }
                if (callDatabase.getCountByNumberAndType(phoneNumber, "Missed") > 0) {
                    missedIcon.setVisibility(View.VISIBLE);
                    missedCountText.setVisibility(View.VISIBLE);
                    missedIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(MostFrequentDetailActivity.this,colorRed));
                    missedCountText.setText("" + callDatabase.getCountByNumberAndType(phoneNumber, "Missed"));
                    missedTotal = callDatabase.getCountByNumberAndType(phoneNumber, "Missed");

                } else {
                    missedIcon.setVisibility(View.GONE);
                    missedCountText.setVisibility(View.GONE);
                }
                if (callDatabase.getCountByNumberAndType(phoneNumber, "Rejected") > 0) {
                    rejectedIcon.setVisibility(View.VISIBLE);
                    rejectedCountText.setVisibility(View.VISIBLE);
                    rejectedIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(MostFrequentDetailActivity.this,colorGray));
                    rejectedCountText.setText("" + callDatabase.getCountByNumberAndType(phoneNumber, "Rejected"));
                    rejectedTotal = callDatabase.getCountByNumberAndType(phoneNumber, "Rejected");

                } else {
                    rejectedIcon.setVisibility(View.GONE);
                    rejectedCountText.setVisibility(View.GONE);
                }

                // The history is filtered by both the number and the call type passed in.
                List<CallLogDetailsItem> historyList1 = callDatabase.getCallHistoryForNumber(phoneNumber ,callType);
                CallRecordAdapter adapter = new CallRecordAdapter(MostFrequentDetailActivity.this, historyList1);
                historyList.setAdapter(adapter);

                // Uses the same prefix rule as onCallClick: code 44 and "7700" show "+447700",
                // while a number that already has "+" or a code of 0 is shown as is.
                numberText.setText(countryCode > 0 && !phoneNumber.contains("+") ? "+" + countryCode + phoneNumber : phoneNumber);
                durationText.setText(duration);
    }

    /**
     * The catch covers unregistering a receiver that was never registered.
     */
    @Override
    protected void onDestroy() {
        try {
            if (connectivityReceiver != null)
                unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();

    }

    /**
     * The snackbar is rebuilt on each resume. The listener shows it when disconnected and, when
     * connected, dismisses it if it is showing.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (connectivityReceiver == null)
                connectivityReceiver = new FcmTokenReceiver();
            snackbar = CallUtils.makeCustomSnackbar(getApplicationContext(), findViewById(R.id.show_snackbar), getString(R.string.no_internet));

            if (connectivityReceiver != null) {
                registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                connectivityReceiver.setListener(new FcmTokenReceiver.OnConnectionChangeListener() {
                    @Override
                    public void onConnectionChanged(boolean isConnected) {
                        if (isConnected) {
                            if (snackbar.isShown()) {
                                snackbar.dismiss();
                            }
                        } else {
                            snackbar.show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
