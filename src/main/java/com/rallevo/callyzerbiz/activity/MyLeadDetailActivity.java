package com.rallevo.callyzerbiz.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adapter.SummaryPagerAdapter;
import app.api.ApiCallServices;
import app.call.util.BaseActivity;
import app.call.util.CallFormatUtils;
import app.call.util.CallUtils;
import app.calllog.db.CallLogDbHelper;
import app.dialer.LeadCallHistoryFragment;
import app.model.LeadModel;
import app.model.SimDetails;
import app.parser.LeadParser;

/**
 * A lead's detail: its profile, its calls and a summary of them, as three tabs
 * (LeadDetailFragment, LeadCallHistoryFragment, LeadSummaryFragment) that read this activity's
 * statics. Started with the lead in "data1" and the calling screen in "screenName".
 */
public class MyLeadDetailActivity extends BaseActivity {

    public interface DetailsCallback {
        void onDetailsLoaded(Bundle result);
    }

    public static ArrayList<LeadModel> leadDetailsList = new ArrayList<>();
    public static ArrayList<LeadModel> callHistoryList = new ArrayList<>();
    /** The SIM numbers of this device: calls made from them are this user's own calls. */
    public static List<String> mobileNumbers = new ArrayList<>();
    public static String screenName;

    private DetailsCallback detailsCallback;
    private Bundle details;

    public void setDetailsCallback(DetailsCallback callback) {
        detailsCallback = callback;
        if (details != null) callback.onDetailsLoaded(details);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_lead_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        LeadModel lead = getIntent().getParcelableExtra("data1");
        screenName = getIntent().getStringExtra("screenName");
        leadDetailsList = new ArrayList<>();
        callHistoryList = new ArrayList<>();
        if (lead != null) {
            leadDetailsList.add(lead);
            getSupportActionBar().setTitle((CallUtils.isBlankText(lead.firstName) ? "" : lead.firstName) + (CallUtils.isBlankText(lead.lastName) ? "" : " " + lead.lastName));
        }
        List<SimDetails> sims = CallLogDbHelper.getInstance(this).getConnectedSims();
        mobileNumbers = new ArrayList<>();
        for (SimDetails sim : sims) mobileNumbers.add(sim.getPhoneNumber());

        ViewPager pager = findViewById(R.id.pager);
        TabLayout tabs = findViewById(R.id.tabs);
        pager.setAdapter(new SummaryPagerAdapter(getSupportFragmentManager(), 3));
        tabs.setupWithViewPager(pager);
        tabs.getTabAt(0).setText(R.string.lead_tab_detail);
        tabs.getTabAt(1).setText(R.string.lead_tab_calls);
        tabs.getTabAt(2).setText(R.string.lead_tab_summary);

        if (lead != null) loadCalls(lead, sims);
    }

    /** Fetches the lead's calls (lead/calls) through each lead-enabled SIM and builds the summary. */
    private void loadCalls(LeadModel lead, List<SimDetails> sims) {
        for (SimDetails sim : sims) {
            if (!sim.isLeadEnable()) continue;
            Map<String, String> params = new HashMap<>();
            params.put("companyCode", sim.getCompanyCode());
            params.put("mobile", sim.getPhoneNumber());
            params.put("leadDataId", lead.leadId);
            params.put("pageNo", "0");
            params.put("length", "500");
            ApiCallServices.getLeadDetail(this, params, response -> runOnUiThread(() -> showCalls(response)),
                    error -> ErrorLogger.logException(this, "lead/calls", error));
            return;
        }
    }

    private void showCalls(String response) {
        try {
            JSONArray data = new JSONObject(response).optJSONArray("data");
            callHistoryList.clear();
            for (int i = 0; data != null && i < data.length(); i++) {
                LeadModel call = LeadParser.parseLeadShort(data.getJSONObject(i));
                if (call != null) callHistoryList.add(call);
            }
        } catch (Exception e) {
            ErrorLogger.logException(this, "lead/calls parse", e);
        }
        if (LeadCallHistoryFragment.callHistoryAdapter != null) LeadCallHistoryFragment.callHistoryAdapter.notifyDataSetChanged();
        details = buildSummary(callHistoryList);
        if (detailsCallback != null) detailsCallback.onDetailsLoaded(details);
    }

    /** Counts and durations by call type, in the keys LeadSummaryFragment reads. */
    static Bundle buildSummary(List<LeadModel> calls) {
        long incoming = 0, outgoing = 0, missed = 0, rejected = 0, inSeconds = 0, outSeconds = 0;
        String first = null, last = null;
        for (LeadModel call : calls) {
            String type = call.callType == null ? "" : call.callType.toLowerCase();
            if (type.startsWith("incoming")) { incoming++; inSeconds += call.durationInSecond; }
            else if (type.startsWith("outgoing")) { outgoing++; outSeconds += call.durationInSecond; }
            else if (type.startsWith("missed")) missed++;
            else if (type.startsWith("rejected")) rejected++;
            String date = call.lastCallTime == null || call.lastCallTime.length() < 10 ? null : call.lastCallTime.substring(0, 10);
            if (date != null && (first == null || date.compareTo(first) < 0)) first = date;
            if (date != null && (last == null || date.compareTo(last) > 0)) last = date;
        }
        Bundle b = new Bundle();
        b.putString("totalCall", String.valueOf(calls.size()));
        b.putString("totalIncoming", String.valueOf(incoming));
        b.putString("totalOutgoing", String.valueOf(outgoing));
        b.putString("totalMissed", String.valueOf(missed));
        b.putString("totalRejected", String.valueOf(rejected));
        b.putString("totalIncomingDuration", CallFormatUtils.formatDuration(inSeconds));
        b.putString("totalOutgoingDuration", CallFormatUtils.formatDuration(outSeconds));
        b.putString("totalCallDuration", CallFormatUtils.formatDuration(inSeconds + outSeconds));
        b.putString("totalCallDurationSeconds", String.valueOf(inSeconds + outSeconds));
        b.putString("totalOutgoingDurationSeconds", String.valueOf(outSeconds));
        b.putString("callDateRange", first == null ? "" : first + " - " + last);
        return b;
    }

    /** LeadDetailFragment starts the edit form through this activity (req 1111): show the lead as saved. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LeadModel saved = data == null ? null : data.getParcelableExtra("data1");
        if (requestCode == 1111 && resultCode == RESULT_OK && saved != null) {
            leadDetailsList.clear();
            leadDetailsList.add(saved);
            getSupportActionBar().setTitle((CallUtils.isBlankText(saved.firstName) ? "" : saved.firstName) + (CallUtils.isBlankText(saved.lastName) ? "" : " " + saved.lastName));
            if (leadUpdatedListener != null) leadUpdatedListener.onLeadUpdated(saved.leadId);
        }
    }

    /** Told (with the lead's id) when the shown lead is loaded or updated; LeadDetailFragment redraws then. */
    public interface OnLeadUpdatedListener {
        void onLeadUpdated(String leadId);
    }

    /** The device only receives leads assigned to it (or to all), so the shown lead may be edited here. */
    public boolean assignToYou = true;
    private OnLeadUpdatedListener leadUpdatedListener;

    public void setOnLeadUpdatedListener(OnLeadUpdatedListener listener) {
        leadUpdatedListener = listener;
        if (!leadDetailsList.isEmpty()) listener.onLeadUpdated(leadDetailsList.get(0).leadId);
    }
}
