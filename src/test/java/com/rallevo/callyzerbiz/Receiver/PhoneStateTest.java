package com.rallevo.callyzerbiz.Receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.DeviceProviders;
import com.rallevo.callyzerbiz.activity.MainActivity;
import com.rallevo.callyzerbiz.activity.NotePopUpActivity;
import com.rallevo.callyzerbiz.services.NotePopupService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import app.call.util.AppPreferences;
import app.calllog.db.CallLogDbHelper;
import app.dialer.DialerFragment2;
import app.dialer.HistoryHost;
import app.model.CallLogDetailsItem;
import app.model.SimDetails;
import server.BackendServer;

/**
 * A call ends while the app is open: the system's phone-state broadcasts reach PhoneStateReceiver,
 * which imports the call (the home screen lists it), syncs it and opens the note popup for it;
 * for a lead's call, the lead popup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class PhoneStateTest {
    private static final String NUMBER = "9123456789";
    private BackendServer server;
    private Application app;
    private SimDetails sim;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HistoryHost.reset();
        server = BgTestHost.startServer();
        sim = BgTestHost.connectSim(app, server);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        AppPreferences.getInstance(app).saveString("NOTES_DIALOG_OPTION", "Always");
        DeviceProviders.CallLogProvider.install();
    }

    @After
    public void tearDown() {
        server.stop();
        PhoneStateReceiver.leadList = null;
    }

    private void phoneState(String state) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra("incoming_number", NUMBER);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The call ends: the phone's call log holds it, and the receiver hears the phone go idle. */
    private void callEnds() {
        DeviceProviders.CallLogProvider.addCall("", NUMBER, CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis() - 60_000L, 42, "1", "IN");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The popup the receiver asked for ("generalpopup" or "leadpopup"): NotePopupService as the system starts it, and the screen it opens. */
    private NotePopUpActivity popup(String kind) {
        Intent[] service = new Intent[1];
        assertTrue("NotePopupService started", HistoryHost.waitFor(() -> {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (started.getComponent().getClassName().equals(NotePopupService.class.getName())) service[0] = started;
            }
            return service[0] != null;
        }));
        assertEquals(kind, service[0].getStringExtra("notepopup"));
        Robolectric.buildService(NotePopupService.class, service[0]).create().startCommand(0, 1);
        Intent popup = null;
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (started.getComponent().getClassName().equals(NotePopUpActivity.class.getName())) popup = started;
        }
        assertNotNull("NotePopUpActivity started", popup);
        return Robolectric.buildActivity(NotePopUpActivity.class, popup).setup().get();
    }

    @Test
    public void finishedCallIsImportedSyncedAndOpensThePopup() {
        // the app is open on its home screen (the call history) while a call is made
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialerFragment2 home = HistoryHost.home(main);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        callEnds();

        assertTrue("synced to calls/sync", HistoryHost.waitFor(() -> !server.state().callLogs().isEmpty()));
        assertEquals(NUMBER, server.state().callLogs().get(0).toNumber);
        List<CallLogDetailsItem> imported = CallLogDbHelper.getInstance(app).getLatestCallLogByNumber(NUMBER);
        assertEquals("42", imported.get(0).getDuration());
        // the home screen's list shows the new call
        assertTrue("listed on the home screen", HistoryHost.waitFor(() -> {
            androidx.fragment.app.Fragment all = ((app.adapter.CallPagerAdapter) ((androidx.viewpager.widget.ViewPager)
                    home.requireView().findViewById(R.id.tab_view_pager)).getAdapter()).getCachedFragment(0);
            RecyclerView list = all == null || all.getView() == null ? null : all.getView().findViewById(R.id.rv_call_history);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
        }));

        NotePopUpActivity activity = popup("generalpopup");
        assertTrue(((TextView) activity.findViewById(R.id.tv_to_number)).getText().toString().endsWith(NUMBER));
        assertEquals(imported.get(0).getTime(), ((TextView) activity.findViewById(R.id.tv_call_time)).getText().toString());
    }

    /**
     * A call with a lead on a lead-enabled SIM: the receiver looks the number up at the stand-in while
     * the call runs and, when it ends, opens the lead popup, which refuses a note without a status
     * and sends one with a status to save/leadNote, then closes.
     */
    @Test
    public void leadCallOpensTheLeadPopupWhichNeedsAStatus() {
        // the test's own setup: the SIM marked lead-enabled as the app stores it, a lead for the number
        sim.setLeadEnable(true);
        CallLogDbHelper.getInstance(app).saveSimDetails(sim);
        server.addLead(BgTestHost.COMPANY, Map.of("firstName", "Asha", "lastName", "Rao", "number", NUMBER, "countryCode", "91", "assignToAll", true));
        AppPreferences.getInstance(app).saveString("NOTES_DIALOG_OPTION", "Only For Leads");

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue("the lead was looked up", HistoryHost.waitFor(() -> PhoneStateReceiver.leadList != null && !PhoneStateReceiver.leadList.isEmpty()));
        callEnds();
        NotePopUpActivity activity = popup("leadpopup");
        assertEquals("Asha Rao", ((TextView) activity.findViewById(R.id.tv_to_name)).getText().toString());
        Spinner status = activity.findViewById(R.id.spinner_status);
        assertTrue("lead statuses loaded", HistoryHost.waitFor(() -> status.getAdapter() != null && status.getAdapter().getCount() > 1));

        activity.findViewById(R.id.btn_save).performClick();
        HistoryHost.settle(500);
        TextView statusError = activity.findViewById(R.id.tv_select_status_error);
        assertEquals(View.VISIBLE, statusError.getVisibility());
        assertEquals("Please select status", statusError.getText().toString());
        assertTrue(server.requests().stream().noneMatch(r -> r.toString().contains("save/leadNote")));

        ((EditText) activity.findViewById(R.id.edt_notes_des)).setText("asked for a quote");
        status.setSelection(1);
        HistoryHost.settle(200);
        activity.findViewById(R.id.btn_save).performClick();
        assertTrue("note reached save/leadNote", HistoryHost.waitFor(() -> !server.state().notes().isEmpty()));
        assertEquals("asked for a quote", server.state().notes().get(0).note);
        assertEquals("New", server.state().notes().get(0).status);
        assertTrue(HistoryHost.waitFor(activity::isFinishing));
    }
}
