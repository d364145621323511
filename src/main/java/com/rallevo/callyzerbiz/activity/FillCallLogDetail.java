package com.rallevo.callyzerbiz.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.adapter.CorruptCallAdapter;
import app.call.util.AppConstants;
import app.call.util.BaseActivity;
import app.call.util.CallUtils;
import app.calllog.db.CallLogDbHelper;
import app.model.CallLogDetailsItem;
import app.model.SimDetails;

/**
 * Lists the call logs that were read without their SIM number, call type, date or duration
 * (Corrupt_CallLog). Each one can be completed (it then moves to the call log) or deleted. Continue
 * opens the main screen and turns syncing on, as the splash screen does for that route.
 */
public class FillCallLogDetail extends BaseActivity {

    private static final String[] CALL_TYPES = {"Incoming", "Outgoing", "Missed", "Rejected"};

    private CallLogDbHelper database;
    private final List<CallLogDetailsItem> corruptLogs = new ArrayList<>();
    private CorruptCallAdapter adapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fill_call_log_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.fill_call_log_detail);
        }
        emptyView = findViewById(R.id.tv_empty);
        RecyclerView list = findViewById(R.id.rv_corrupt_calls);
        list.setLayoutManager(new LinearLayoutManager(this));
        database = CallLogDbHelper.getInstance(this);
        adapter = new CorruptCallAdapter(this, corruptLogs);
        list.setAdapter(adapter);
        Button continueButton = findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(v -> openMainScreen());
        loadCorruptLogs();
    }

    private void loadCorruptLogs() {
        // Every row is dated before tomorrow, so this lists them all, newest first.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(tomorrow.getTime());
        corruptLogs.clear();
        corruptLogs.addAll(database.getCorruptCallLogs(date, 500, 0));
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    private void updateEmptyState() {
        emptyView.setVisibility(corruptLogs.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Called by CorruptCallAdapter after a row was deleted. */
    public void onCorruptLogDeleted() {
        updateEmptyState();
    }

    /** Called by CorruptCallAdapter's edit button: fills in the missing details of one row. */
    public void openCallLogEditor(int position) {
        if (position < 0 || position >= corruptLogs.size()) return;
        CallLogDetailsItem item = corruptLogs.get(position);

        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_edit_corrupt_call);
        Spinner simSpinner = dialog.findViewById(R.id.sp_sim);
        Spinner typeSpinner = dialog.findViewById(R.id.sp_call_type);
        EditText durationInput = dialog.findViewById(R.id.ed_duration);

        List<String> simNumbers = new ArrayList<>();
        List<SimDetails> sims = database.getConnectedSims();
        if (sims != null) {
            for (SimDetails sim : sims) {
                if (!CallUtils.isBlankText(sim.getPhoneNumber())) simNumbers.add(sim.getPhoneNumber());
            }
        }
        if (!CallUtils.isBlankText(item.getSimPhoneNumber()) && !simNumbers.contains(item.getSimPhoneNumber())) {
            simNumbers.add(0, item.getSimPhoneNumber());
        }
        simSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, simNumbers));
        if (!CallUtils.isBlankText(item.getSimPhoneNumber())) {
            simSpinner.setSelection(simNumbers.indexOf(item.getSimPhoneNumber()));
        }
        typeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, CALL_TYPES));
        for (int i = 0; i < CALL_TYPES.length; i++) {
            if (CALL_TYPES[i].equals(item.getCallType())) typeSpinner.setSelection(i);
        }
        durationInput.setText(item.getDuration());

        dialog.findViewById(R.id.btn_delete).setOnClickListener(v -> {
            dialog.dismiss();
            adapter.deleteAt(position);
        });
        dialog.findViewById(R.id.btn_save).setOnClickListener(v -> {
            if (simSpinner.getSelectedItem() == null) {
                Toast.makeText(this, R.string.fill_call_log_no_sim, Toast.LENGTH_SHORT).show();
                return;
            }
            String duration = durationInput.getText().toString().trim();
            if (!TextUtils.isDigitsOnly(duration) || duration.isEmpty()) {
                durationInput.setError(getString(R.string.fill_call_log_duration_error));
                return;
            }
            if (TextUtils.isEmpty(item.getDateTime())) {
                Toast.makeText(this, R.string.fill_call_log_no_date, Toast.LENGTH_SHORT).show();
                return;
            }
            String type = (String) typeSpinner.getSelectedItem();
            item.setSimPhoneNumber((String) simSpinner.getSelectedItem());
            item.setCallType(type);
            // Missed and rejected calls are stored with duration "0", as the call log reader does.
            item.setDuration(type.equals("Missed") || type.equals("Rejected") ? "0" : duration);
            ArrayList<CallLogDetailsItem> fixed = new ArrayList<>();
            fixed.add(item);
            database.insertCallLogs(fixed);
            database.deleteCorruptLog(item.getRecordId());
            corruptLogs.remove(position);
            adapter.notifyDataSetChanged();
            updateEmptyState();
            dialog.dismiss();
        });
        dialog.show();
    }

    private void openMainScreen() {
        AppConstants.syncEnabled = true;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
