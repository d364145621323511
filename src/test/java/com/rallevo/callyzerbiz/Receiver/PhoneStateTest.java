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
import android.widget.TextView;

import com.rallevo.callyzerbiz.R;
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

import app.call.util.AppPreferences;
import app.calllog.db.CallLogDbHelper;
import app.dialer.DialerFragment2;
import app.dialer.HistoryHost;
import app.model.CallLogDetailsItem;
import server.BackendServer;

/**
 * A call ends while the app is open: the system's phone-state broadcasts reach PhoneStateReceiver,
 * which imports the call (the home screen lists it), syncs it and opens the note popup for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class PhoneStateTest {
    private static final String NUMBER = "9123456789";
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HistoryHost.reset();
        server = BgTestHost.startServer();
        BgTestHost.connectSim(app, server);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        AppPreferences.getInstance(app).saveString("NOTES_DIALOG_OPTION", "Always");
        BgTestHost.CallLogProvider.install();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void phoneState(String state) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra("incoming_number", NUMBER);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void finishedCallIsImportedSyncedAndOpensThePopup() {
        // the app is open on its home screen (the call history) while a call is made
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialerFragment2 home = HistoryHost.home(main);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        BgTestHost.CallLogProvider.addCall("", NUMBER, CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis() - 60_000L, 42, "1", "IN");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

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

        Intent service = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(NotePopupService.class.getName())) service = started;
        }
        assertNotNull("NotePopupService started", service);
        assertEquals("generalpopup", service.getStringExtra("notepopup"));
        Robolectric.buildService(NotePopupService.class, service).create().startCommand(0, 1);
        Intent popup = null;
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (started.getComponent().getClassName().equals(NotePopUpActivity.class.getName())) popup = started;
        }
        assertNotNull("NotePopUpActivity started", popup);
        NotePopUpActivity activity = Robolectric.buildActivity(NotePopUpActivity.class, popup).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.tv_to_number)).getText().toString().endsWith(NUMBER));
        assertEquals(imported.get(0).getTime(), ((TextView) activity.findViewById(R.id.tv_call_time)).getText().toString());
    }
}
