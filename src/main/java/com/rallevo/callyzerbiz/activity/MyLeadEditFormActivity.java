package com.rallevo.callyzerbiz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.HttpHeaderParser;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adapter.SelectedEmployeeAdapter;
import app.api.ApiCallServices;
import app.call.util.BaseActivity;
import app.call.util.CallUtils;
import app.calllog.db.CallLogDbHelper;
import app.model.Employee;
import app.model.LeadModel;
import app.model.LeadStatus;
import app.model.SimDetails;
import app.parser.LeadParser;

/**
 * Creates a lead, or edits the one given in "data1", and saves it through mobile/save/leadData.
 * A new lead may come pre-filled from a call ("lead_name", "lead_number", "lead_country_code").
 * allTags holds the company's tag names (mobile/lead/tags) that MyLeadGetTag offers; the lead's own tags are
 * leadTags. An edited lead's assignees (mobile/lead/assign/employeesDetails) start out in the static selectedEmployees;
 * employees picked in MyLeadGetEmployee come back in it (sent as assignTo).
 * Ends with RESULT_OK once the server has saved the lead, the saved lead in "data1".
 */
public class MyLeadEditFormActivity extends BaseActivity {

    public static ArrayList<Employee> selectedEmployees = new ArrayList<>();
    public static ArrayList<String> allTags = new ArrayList<>();

    private LeadModel lead;
    private final ArrayList<String> leadTags = new ArrayList<>();
    private TextView tagsText;
    private SelectedEmployeeAdapter employeeAdapter;
    private EditText firstName, lastName, number, countryCode, email, secondaryNumber, address1, address2, city, state,
            country, zip, source, description;
    private Spinner status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_lead_edit_form);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        firstName = findViewById(R.id.ed_first_name);
        lastName = findViewById(R.id.ed_last_name);
        number = findViewById(R.id.ed_number);
        countryCode = findViewById(R.id.ed_country_code);
        email = findViewById(R.id.ed_email);
        secondaryNumber = findViewById(R.id.ed_secondary_number);
        address1 = findViewById(R.id.ed_address1);
        address2 = findViewById(R.id.ed_address2);
        city = findViewById(R.id.ed_city);
        state = findViewById(R.id.ed_state);
        country = findViewById(R.id.ed_country);
        zip = findViewById(R.id.ed_zip);
        source = findViewById(R.id.ed_source);
        description = findViewById(R.id.ed_description);
        status = findViewById(R.id.sp_status);

        List<String> statuses = new ArrayList<>();
        statuses.add("");
        for (LeadStatus s : CallLogDbHelper.getInstance(this).getLeadStatuses()) statuses.add(s.getName());
        status.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, statuses));

        lead = getIntent().getParcelableExtra("data1");
        allTags = new ArrayList<>();
        selectedEmployees = new ArrayList<>();
        if (lead != null) {
            getSupportActionBar().setTitle(R.string.lead_edit_title);
            firstName.setText(lead.firstName);
            lastName.setText(lead.lastName);
            number.setText(lead.number);
            countryCode.setText(lead.countryCode);
            email.setText(lead.email);
            secondaryNumber.setText(lead.alterNumber);
            address1.setText(lead.address1);
            address2.setText(lead.address2);
            city.setText(lead.city);
            state.setText(lead.state);
            country.setText(lead.country);
            zip.setText(lead.zip);
            source.setText(lead.source);
            description.setText(lead.description);
            status.setSelection(Math.max(0, statuses.indexOf(lead.status)));
            if (lead.leadTags != null) leadTags.addAll(lead.leadTags);
        } else {
            getSupportActionBar().setTitle(R.string.lead_add_title);
            firstName.setText(getIntent().getStringExtra("lead_name"));
            number.setText(getIntent().getStringExtra("lead_number"));
            countryCode.setText(getIntent().getStringExtra("lead_country_code"));
        }
        Button save = findViewById(R.id.btn_save);
        save.setOnClickListener(v -> save());

        tagsText = findViewById(R.id.tv_lead_tags);
        tagsText.setText(android.text.TextUtils.join(", ", leadTags));
        RecyclerView employeesView = findViewById(R.id.rv_lead_employees);
        employeesView.setLayoutManager(new LinearLayoutManager(this));
        employeeAdapter = new SelectedEmployeeAdapter(this, selectedEmployees);
        employeesView.setAdapter(employeeAdapter);
        findViewById(R.id.btn_lead_tags).setOnClickListener(v -> startActivityForResult(new Intent(this, MyLeadGetTag.class)
                .putStringArrayListExtra("selectedtaglist", leadTags).putExtra("canadd", true)
                .putExtra("from", "LeadEditFormActivity"), 111));
        SimDetails sim = leadSim();
        findViewById(R.id.btn_lead_employees).setOnClickListener(v -> {
            ArrayList<String> ids = new ArrayList<>();
            for (Employee e : selectedEmployees) ids.add(e.getId());
            startActivityForResult(new Intent(this, MyLeadGetEmployee.class).putExtra("companyCode", sim == null ? null : sim.getCompanyCode())
                    .putExtra("simNumber", sim == null ? null : sim.getPhoneNumber()).putStringArrayListExtra("selectedEmployeesId", ids), 112);
        });
        if (sim != null) {
            Map<String, String> params = new HashMap<>();
            params.put("companyCode", sim.getCompanyCode());
            params.put("mobile", sim.getPhoneNumber());
            ApiCallServices.getLeadTags(this, params, response -> {
                try {
                    JSONArray data = new JSONObject(response).getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) if (!CallUtils.isBlankText(data.getString(i))) allTags.add(data.getString(i).trim());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, error -> ErrorLogger.logException(this, "getLeadTags", error));
            if (lead != null) {
                // An existing lead's current assignees start out selected.
                Map<String, String> employeeParams = new HashMap<>(params);
                employeeParams.put("leadDataId", lead.leadId);
                ApiCallServices.getEmployeeDetails(this, employeeParams, response -> {
                    try {
                        JSONArray data = new JSONObject(response).getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            Employee employee = LeadParser.parseUser(data.getJSONObject(i));
                            if (employee != null && data.getJSONObject(i).optBoolean("isAssigned")) selectedEmployees.add(employee);
                        }
                        employeeAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> ErrorLogger.logException(this, "getEmployeeDetails", error));
            }
        }
    }

    /** The tag picker (111) returns the lead's tags in "taglist", absent when none; the employee picker (112) fills selectedEmployees. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        if (requestCode == 111) {
            leadTags.clear();
            if (data != null && data.getStringArrayListExtra("taglist") != null) leadTags.addAll(data.getStringArrayListExtra("taglist"));
            tagsText.setText(android.text.TextUtils.join(", ", leadTags));
        } else if (requestCode == 112) {
            employeeAdapter.notifyDataSetChanged();
        }
    }

    private SimDetails leadSim() {
        for (SimDetails s : CallLogDbHelper.getInstance(this).getConnectedSims()) if (s.isLeadEnable()) return s;
        return null;
    }

    private void save() {
        if (CallUtils.isBlankText(number.getText().toString())) {
            number.setError(getString(R.string.lead_number_required));
            return;
        }
        SimDetails sim = leadSim();
        if (sim == null) {
            Toast.makeText(this, R.string.lead_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("companyCode", sim.getCompanyCode());
            body.put("mobile", sim.getPhoneNumber());
            if (lead != null) body.put("id", lead.leadId);
            body.put("firstName", firstName.getText().toString());
            body.put("lastName", lastName.getText().toString());
            body.put("number", number.getText().toString());
            body.put("countryCode", countryCode.getText().toString());
            body.put("email", email.getText().toString());
            body.put("secondaryNumber", secondaryNumber.getText().toString());
            body.put("address1", address1.getText().toString());
            body.put("address2", address2.getText().toString());
            body.put("city", city.getText().toString());
            body.put("state", state.getText().toString());
            body.put("country", country.getText().toString());
            body.put("zip", zip.getText().toString());
            body.put("source", source.getText().toString());
            body.put("description", description.getText().toString());
            body.put("status", status.getSelectedItem() == null ? "" : status.getSelectedItem().toString());
            body.put("leadTags", new JSONArray(leadTags));
            if (!selectedEmployees.isEmpty()) {
                JSONArray assignTo = new JSONArray();
                for (Employee e : selectedEmployees) assignTo.put(e.getMobile());
                body.put("assignTo", assignTo);
            }
            ApiCallServices.saveLeadData(this, body, response -> runOnUiThread(() -> {
                // The server answers with the lead as saved; the detail screen shows it (req 1111).
                LeadModel saved = LeadParser.parseLead(response.optJSONObject("data"));
                setResult(RESULT_OK, saved == null ? null : new Intent().putExtra("data1", saved));
                finish();
            }), error -> runOnUiThread(() -> {
                String message = getString(R.string.something_wrong);
                try {
                    message = new JSONObject(new String(error.networkResponse.data,
                            HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"))).optString("message", message);
                } catch (Exception ignored) {
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }));
        } catch (Exception e) {
            ErrorLogger.logException(this, "saveLeadData", e);
        }
    }
}
