package com.rallevo.callyzerbiz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Receiver.BgTestHost;
import com.rallevo.callyzerbiz.Receiver.PhoneStateReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

import app.calllog.db.CallLogDbHelper;
import app.model.CallLogDetailsItem;
import app.model.LeadModel;
import app.model.LeadStatus;
import server.BackendServer;

/** The after-call note popup for a lead's call. */
@RunWith(RobolectricTestRunner.class)
public class NotePopupTest {
    private BackendServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        app.dialer.HistoryHost.reset();
        server = BgTestHost.startServer();
        // the test's own setup: the SIM marked lead-enabled, as the app stores it
        app.model.SimDetails sim = BgTestHost.connectSim(context, server);
        sim.setLeadEnable(true);
        CallLogDbHelper.getInstance(context).saveSimDetails(sim);
    }

    @After
    public void tearDown() {
        server.stop();
        PhoneStateReceiver.leadList = null;
    }

    @Test
    public void noteIsRefusedWithoutStatusAndSavedWithOne() {
        ArrayList<LeadStatus> statuses = new ArrayList<>();
        statuses.add(new LeadStatus("New", "", false));
        statuses.add(new LeadStatus("Interested", "", true));
        CallLogDbHelper.getInstance(context).insertLeadStatuses(statuses);
        String dateTime = BgTestHost.DATE_TIME.format(new Date());
        java.util.Map<String, Object> fields = new java.util.HashMap<>();
        fields.put("firstName", "Asha");
        fields.put("number", "9123456789");
        fields.put("assignToAll", true);
        long leadId = server.addLead(BgTestHost.COMPANY, fields);
        LeadModel lead = new LeadModel(String.valueOf(leadId), "9123456789", BgTestHost.SIM);
        lead.firstName = "Asha";
        lead.lastName = "Rao";
        lead.toNumber = "9123456789";
        lead.countryCode = "91";
        lead.callerName = "Tester";
        lead.callerNumber = BgTestHost.SIM;
        lead.callType = "Outgoing";
        lead.duration = "42s";
        lead.durationInSecond = 42;
        lead.lastCallTime = dateTime;
        PhoneStateReceiver.leadList = new ArrayList<>();
        PhoneStateReceiver.leadList.add(lead);
        CallLogDetailsItem call = new CallLogDetailsItem();
        call.setPhoneNumber("9123456789");
        call.setSimPhoneNumber(BgTestHost.SIM);
        call.setDateTime(dateTime);
        call.setDate(dateTime.substring(0, 10));
        call.setTime("10:00 AM");
        call.setDuration("42");
        call.setCallType("Outgoing");
        NotePopUpActivity.setCallLogItem(call);

        Intent intent = new Intent(context, NotePopUpActivity.class).putExtra("notepopup", "leadpopup");
        NotePopUpActivity activity = Robolectric.buildActivity(NotePopUpActivity.class, intent).setup().get();
        activity.findViewById(R.id.btn_save).performClick();
        StartHost.settle(500);

        TextView statusError = activity.findViewById(R.id.tv_select_status_error);
        assertEquals(View.VISIBLE, statusError.getVisibility());
        assertEquals("Please select status", statusError.getText().toString());
        assertTrue(server.requests().stream().noneMatch(r -> r.toString().contains("save/leadNote")));

        ((android.widget.EditText) activity.findViewById(R.id.edt_notes_des)).setText("asked for a quote");
        ((android.widget.Spinner) activity.findViewById(R.id.spinner_status)).setSelection(1);
        StartHost.settle(200);
        activity.findViewById(R.id.btn_save).performClick();
        assertTrue("note reached save/leadNote", app.dialer.HistoryHost.waitFor(() -> !server.state().notes().isEmpty()));
        assertEquals("asked for a quote", server.state().notes().get(0).note);
        assertEquals("New", server.state().notes().get(0).status);
        assertTrue(app.dialer.HistoryHost.waitFor(activity::isFinishing));
    }
}
