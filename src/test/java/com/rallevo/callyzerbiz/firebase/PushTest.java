package com.rallevo.callyzerbiz.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;
import com.rallevo.callyzerbiz.Receiver.BgTestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import app.call.util.CallUtils;
import app.calllog.db.CallLogDbHelper;
import app.model.SimDetails;
import server.BackendServer;

/** Push messages from the backend: what FCMMessageHandler stores for each code. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private BackendServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        app.dialer.HistoryHost.reset();
        server = BgTestHost.startServer();
        BgTestHost.connectSim(context, server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void push(Map<String, String> data) {
        data.put("title", "Callyzer");
        data.put("body", "update");
        FCMMessageHandler handler = Robolectric.buildService(FCMMessageHandler.class).get();
        handler.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
    }

    private static String utc(long millis) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    @Test
    public void subscriptionUpdateStoresTheNewWindowAndQueuesTheHistoryUpload() {
        long day = 24 * 3600_000L, now = System.currentTimeMillis();
        String start = utc(now - 5 * day), end = utc(now + 365 * day);
        Map<String, String> data = new HashMap<>();
        data.put("code", "SUBSCRIPTION_UPDATE");
        data.put("mobileNo", BgTestHost.SIM);
        data.put("subscriptionStartDateTime", start);
        data.put("subscriptionEndDateTime", end);
        push(data);

        SimDetails sim = CallLogDbHelper.getInstance(context).getSimByNumber(BgTestHost.SIM);
        assertEquals(CallUtils.convertUtcToLocal(start), sim.getSubscriptionStartTime());
        assertEquals(CallUtils.convertUtcToLocal(end), sim.getSubscriptionEndTime());
        boolean uploadQueued = false;
        for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            uploadQueued |= job.getId() == 121;
        }
        assertTrue("UploadCallHistory job 121", uploadQueued);
    }

    @Test
    public void deviceDeletedMarksTheSimDisconnected() {
        Map<String, String> data = new HashMap<>();
        data.put("code", "DEVICE_DELETED");
        data.put("mobileNo", BgTestHost.SIM);
        push(data);

        assertFalse(CallLogDbHelper.getInstance(context).getSimByNumber(BgTestHost.SIM).isConnect());
    }
}
