package com.rallevo.callyzerbiz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static app.dialer.HistoryHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Receiver.BgTestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.calllog.db.CallLogDbHelper;
import app.dialer.HistoryHost;
import app.model.CallLogDetailsItem;
import app.model.LeadStatus;
import app.model.SimDetails;
import server.BackendServer;
import server.Store;

/** A note, status and callback on a call (NotesActivity), saved to the stand-in for a call with a lead. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class NotesActivityTest {

    private static final String LEAD_NUMBER = "9812345670";

    private BackendServer server;
    private CallLogDbHelper db;

    @Before
    public void setUp() throws Exception {
        HistoryHost.reset();
        server = BgTestHost.startServer();
        Context context = RuntimeEnvironment.getApplication();
        db = CallLogDbHelper.getInstance(context);
        // the test's own setup: a connected, lead-enabled SIM whose subscription runs now
        // (not BgTestHost.connectSim: with its active subscription and app status the 2024 call is not listed)
        server.registerDevice(BgTestHost.COMPANY, BgTestHost.SIM, "Ravi Kumar");
        SimDetails sim = new SimDetails();
        sim.setPhoneNumber(BgTestHost.SIM);
        sim.setCompanyCode(BgTestHost.COMPANY);
        sim.setCountryCode(91);
        sim.setSlot(0);
        sim.setConnect(true);
        sim.setLeadEnable(true);
        sim.setSubscriptionStartTime(BgTestHost.DATE_TIME.format(new Date(System.currentTimeMillis() - 86_400_000L)));
        sim.setSubscriptionEndTime(BgTestHost.DATE_TIME.format(new Date(System.currentTimeMillis() + 30 * 86_400_000L)));
        db.saveSimDetails(sim);
        server.addLead(BgTestHost.COMPANY, Map.of("firstName", "Asha", "lastName", "Rao", "number", LEAD_NUMBER, "countryCode", "91", "assignToAll", true));

        ArrayList<CallLogDetailsItem> calls = new ArrayList<>();
        calls.add(HistoryHost.call("Asha", LEAD_NUMBER, "Incoming", "2024-05-02", "10:15 AM", "10:15:00", "75"));
        db.insertCallLogs(calls);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void noteSavedOnACallReachesTheStandInAndTheCallRow() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HistoryHost.home(main);
        RecyclerView list = main.findViewById(R.id.rv_call_history);
        assertTrue(waitFor(() -> list.getChildCount() == 1));
        list.getChildAt(0).findViewById(R.id.iv_edit_note).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NotesActivity.class.getName(), intent.getComponent().getClassName());

        NotesActivity notes = openForLead(intent);
        ((EditText) notes.findViewById(R.id.edt_notes_des)).setText("Wants a demo on Monday");
        Spinner status = notes.findViewById(R.id.sp_status);
        status.setSelection(indexOf("Converted"));
        notes.findViewById(R.id.btn_add).performClick();

        assertNotNull(server.awaitRequest("save/leadNote", 5000));
        assertTrue(waitFor(notes::isFinishing));
        assertEquals("Successfully added", ShadowToast.getTextOfLatestToast());
        Store.Note saved = server.state().notes().get(0);
        assertEquals("Wants a demo on Monday", saved.note);
        assertEquals("Converted", saved.status);
        assertEquals("2024-05-02 10:15:00", saved.callDateTime);

        // the call's row in the history shows the note
        assertTrue(waitFor(() -> "Wants a demo on Monday".equals(
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_notes)).getText().toString())));
    }

    @Test
    public void savingWithoutAStatusIsRefused() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotesActivity.class);
        intent.putExtra("call_id", db.getCallLogsOrdered("DESC", 1, 0).get(0).getRecordId());
        NotesActivity notes = openForLead(intent);
        ((EditText) notes.findViewById(R.id.edt_notes_des)).setText("No answer");
        notes.findViewById(R.id.btn_add).performClick();

        assertEquals("Please select status ", ShadowToast.getTextOfLatestToast());
        assertTrue(server.state().notes().isEmpty());
    }

    /** Opens the notes screen for the call and waits until the stand-in named it a lead and sent its statuses. */
    private static NotesActivity openForLead(Intent intent) {
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, intent).setup().get();
        Spinner status = notes.findViewById(R.id.sp_status);
        assertTrue(waitFor(() -> status.getAdapter() != null && status.getAdapter().getCount() > 1));
        return notes;
    }

    private int indexOf(String statusName) {
        List<LeadStatus> statuses = db.getLeadStatuses();
        for (int i = 0; i < statuses.size(); i++) {
            if (statuses.get(i).getName().equals(statusName)) return i + 1; // after "Select Status"
        }
        throw new AssertionError("no status " + statusName);
    }
}
