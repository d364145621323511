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
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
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
        CallLogDetailsItem call = new CallLogDetailsItem();
        call.setName("Asha");
        call.setPhoneNumber("9123456789");
        call.setSimPhoneNumber(BgTestHost.SIM);
        call.setDuration("42");
        call.setCallType("Outgoing");
        call.setDateTime(dateTime);
        call.setDate(dateTime.substring(0, 10));
        call.setTime("10:00 AM");
        call.setNotes("");
        call.setCountryCode(91);
        call.setCallLogId(1);
        ArrayList<CallLogDetailsItem> calls = new ArrayList<>();
        calls.add(call);
        CallLogDbHelper.getInstance(context).insertCallLogs(calls);

        WorkScheduler.INSTANCE.scheduleWork(context, 0L, false, AppConstants.SyncMode.IDEAL_SYNC, ExistingWorkPolicy.REPLACE);

        assertTrue("the call reached calls/sync", BgTestHost.waitFor(20_000, () -> !server.state().callLogs().isEmpty()));
        Store.CallLog uploaded = server.state().callLogs().get(0);
        assertEquals("9123456789", uploaded.toNumber);
        assertEquals(dateTime, uploaded.callDateTime);
        // the answer is applied: the SIM's last synced call is the one just sent
        assertTrue(BgTestHost.waitFor(10_000, () -> dateTime.equals(CallLogDbHelper.getInstance(context).getSimByNumber(BgTestHost.SIM).getLastSyncCall())));
        assertTrue(WorkScheduler.INSTANCE.isWorkScheduled(context, AppConstants.SyncMode.IDEAL_SYNC.name()));
    }
}
