package com.rallevo.callyzerbiz.workmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;

import com.rallevo.callyzerbiz.Receiver.BgTestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

import app.call.util.AppConstants;
import app.dialer.HistoryHost;
import app.calllog.db.CallLogDbHelper;
import app.model.CallLogDetailsItem;
import server.BackendServer;
import server.Store;

/** The sync work WorkScheduler enqueues: it uploads the calls not yet synced. */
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
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void periodicSyncUploadsPendingCalls() {
        String dateTime = BgTestHost.DATE_TIME.format(new Date(System.currentTimeMillis() - 3600_000L));
        ArrayList<CallLogDetailsItem> calls = new ArrayList<>();
        calls.add(HistoryHost.call("Asha", "9123456789", "Outgoing", dateTime.substring(0, 10), "10:00 AM", dateTime.substring(11), "42"));
        CallLogDbHelper.getInstance(context).insertCallLogs(calls);

        WorkScheduler.INSTANCE.scheduleWork(context, 0L, false, AppConstants.SyncMode.IDEAL_SYNC, ExistingWorkPolicy.REPLACE);

        assertTrue("the call reached calls/sync", HistoryHost.waitFor(() -> !server.state().callLogs().isEmpty()));
        Store.CallLog uploaded = server.state().callLogs().get(0);
        assertEquals("9123456789", uploaded.toNumber);
        assertEquals(dateTime, uploaded.callDateTime);
        // the answer is applied: the SIM's last synced call is the one just sent
        assertTrue(HistoryHost.waitFor(() -> dateTime.equals(CallLogDbHelper.getInstance(context).getSimByNumber(BgTestHost.SIM).getLastSyncCall())));
        assertTrue(WorkScheduler.INSTANCE.isWorkScheduled(context, AppConstants.SyncMode.IDEAL_SYNC.name()));
    }
}
