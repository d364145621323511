package com.rallevo.callyzerbiz.workmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.provider.CallLog;

import androidx.work.ExistingWorkPolicy;

import com.rallevo.callyzerbiz.Receiver.BgTestHost;
import com.rallevo.callyzerbiz.activity.DeviceProviders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.dialer.HistoryHost;
import app.calllog.db.CallLogDbHelper;
import app.model.CallLogDetailsItem;
import server.BackendServer;
import server.Store;

/** The sync work WorkScheduler enqueues: it reads the phone's new calls, then uploads the calls not yet synced. */
@RunWith(RobolectricTestRunner.class)
public class SyncWorkTest {
    private BackendServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        HistoryHost.reset();
        server = BgTestHost.startServer();
        BgTestHost.connectSim(context, server);
        BgTestHost.startWorkManager(context);
        AppPreferences.getInstance(context).saveString("sim_state_change", "0");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        DeviceProviders.CallLogProvider.install();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void periodicSyncReadsNewCallsAndUploadsPendingCalls() {
        String dateTime = BgTestHost.DATE_TIME.format(new Date(System.currentTimeMillis() - 3600_000L));
        ArrayList<CallLogDetailsItem> calls = new ArrayList<>();
        calls.add(HistoryHost.call("Asha", "9123456789", "Outgoing", dateTime.substring(0, 10), "10:00 AM", dateTime.substring(11), "42"));
        CallLogDbHelper.getInstance(context).insertCallLogs(calls);
        // a later call in the phone's call log that no phone-state broadcast announced
        DeviceProviders.CallLogProvider.addCall("", "9811122233", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis() - 60_000L, 15, "1", "IN");

        WorkScheduler.INSTANCE.scheduleWork(context, 0L, false, AppConstants.SyncMode.IDEAL_SYNC, ExistingWorkPolicy.REPLACE);

        assertTrue("both calls reached calls/sync", HistoryHost.waitFor(() -> server.state().callLogs().size() == 2));
        Store.CallLog uploaded = server.state().callLogs().get(0);
        assertEquals("9123456789", uploaded.toNumber);
        assertEquals(dateTime, uploaded.callDateTime);
        assertEquals("9811122233", server.state().callLogs().get(1).toNumber);
        assertEquals("15", CallLogDbHelper.getInstance(context).getLatestCallLogByNumber("9811122233").get(0).getDuration());
        // the answer is applied: the SIM's last synced call is the newest one sent
        String phoneCall = server.state().callLogs().get(1).callDateTime;
        assertTrue(HistoryHost.waitFor(() -> phoneCall.equals(CallLogDbHelper.getInstance(context).getSimByNumber(BgTestHost.SIM).getLastSyncCall())));
        assertTrue(WorkScheduler.INSTANCE.isWorkScheduled(context, AppConstants.SyncMode.IDEAL_SYNC.name()));
    }
}
