package com.rallevo.callyzerbiz.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.rallevo.callyzerbiz.R;

import java.util.Calendar;

import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.call.util.BaseActivity;
import app.call.util.CallLogReader;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.calllog.db.CallLogDbHelper;
import app.callback.OperationListener;

/**
 * Opened at the end of SIM setup when the SIMs changed since the last setup ("sim_state_change" is
 * "1"): the user picks the day from which the device call log is read again, between the
 * subscription start and today. The call log is then read from that day up to now and the main
 * screen opens.
 */
public class DateSelectionActivity extends BaseActivity {

    private final Calendar selectedDate = Calendar.getInstance();
    private long minDate;
    private TextView dateText;
    private TextView progressText;
    private Button continueButton;
    private AppPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_selection);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.date_selection_title);
        }
        prefs = AppPreferences.getInstance(this);
        dateText = findViewById(R.id.tv_selected_date);
        progressText = findViewById(R.id.tv_progress);
        continueButton = findViewById(R.id.btn_continue);

        // The earliest day offered is the subscription start; without one, today.
        minDate = DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", CallLogDbHelper.getInstance(this).getMinSubscriptionStart());
        if (minDate <= 0 || minDate > System.currentTimeMillis()) {
            minDate = DateUtils.currentMillis();
        }
        selectedDate.setTimeInMillis(minDate);
        showSelectedDate();

        dateText.setOnClickListener(v -> pickDate());
        continueButton.setOnClickListener(v -> readCallLog());
    }

    private void pickDate() {
        DatePickerDialog dialog = new DatePickerDialog(this, (view, year, month, day) -> {
            selectedDate.set(year, month, day, 0, 0, 0);
            showSelectedDate();
        }, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMinDate(minDate);
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    private void showSelectedDate() {
        dateText.setText(DateUtils.formatMillis(selectedDate.getTimeInMillis(), "dd MMM, yyyy"));
    }

    private void readCallLog() {
        continueButton.setEnabled(false);
        // The SIM change is settled by this choice; the reader refuses to read while it is "1".
        prefs.saveString("sim_state_change", "0");
        Calendar from = (Calendar) selectedDate.clone();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        new CallLogReader(this, from.getTimeInMillis(), DateUtils.currentMillis(), "DateSelectionActivity").fetchCallLogs(new OperationListener() {
            @Override
            public void onProgress(int progress) {
                progressText.setText(progress + " %");
            }

            @Override
            public void onError(Exception e) {
                continueButton.setEnabled(true);
                Toast.makeText(DateSelectionActivity.this, R.string.no_call_log_found, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {
                prefs.setAppStatus("1");
                AppConstants.syncEnabled = true;
                CallUtils.syncDeviceSettings(DateSelectionActivity.this);
                startActivity(new Intent(DateSelectionActivity.this, MainActivity.class));
                finishAffinity();
            }
        });
    }
}
