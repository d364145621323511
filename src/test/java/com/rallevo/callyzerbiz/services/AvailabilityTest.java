package com.rallevo.callyzerbiz.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import androidx.work.ExistingWorkPolicy;

import com.google.firebase.messaging.RemoteMessage;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Receiver.BgTestHost;
import com.rallevo.callyzerbiz.activity.MainActivity;
import com.rallevo.callyzerbiz.firebase.FCMMessageHandler;
import com.rallevo.callyzerbiz.workmanager.WorkScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;

import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.calllog.db.CallLogDbHelper;
import app.dialer.HistoryHost;
import app.model.SimDetails;
import server.BackendServer;
import server.Store;

/**
 * The availability checks the backend's push messages start (the stand-in never grants a module,
 * so what they store is "not available") and the low-battery report the half-hourly alarm sends.
 */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityTest {
    private Application context;
    private BackendServer server;
    private SimDetails sim;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        HistoryHost.reset();
        server = BgTestHost.startServer();
        sim = BgTestHost.connectSim(context, server);
    }

    @After
    public void tearDown() {
        BgTestHost.dropWorkManager();
        server.stop();
    }

    /** A push message from the backend, then the service it started run as the system would. */
    private void pushStarting(String code, Class<? extends android.app.Service> service) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Callyzer");
        data.put("body", "update");
        data.put("code", code);
        Robolectric.buildService(FCMMessageHandler.class).get()
                .onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
        Intent started = shadowOf(context).getNextStartedService();
        assertNotNull(code + " starts " + service.getSimpleName(), started);
        assertEquals(service.getName(), started.getComponent().getClassName());
        Robolectric.buildService(service, started).create().startCommand(0, 1);
    }

    @Test
    public void leadSubscriptionUpdateStoresNotAvailableAndHidesTheLeadsItem() throws Exception {
        // the test's own setup: the SIM lead-enabled as the app stores it
        sim.setLeadEnable(true);
        CallLogDbHelper.getInstance(context).saveSimDetails(sim);
        AppPreferences.getInstance(context).setLeadMenuAvailable(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.view.Menu drawer = ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.nav_my_lead).isVisible());

        pushStarting("LEAD_SUBSCRIPTION_UPDATE", LeadEnableService.class);

        assertTrue(HistoryHost.waitFor(() -> !drawer.findItem(R.id.nav_my_lead).isVisible()));
        Map<String, String> asked = server.awaitRequest("lead/isAvailable/device", 1000).params;
        assertEquals(BgTestHost.COMPANY, asked.get("companyCode"));
        assertEquals(BgTestHost.SIM, asked.get("mobile"));
        assertFalse(AppPreferences.getInstance(context).isLeadMenuAvailable());
        assertFalse(CallLogDbHelper.getInstance(context).getSimByNumber(BgTestHost.SIM).isLeadEnable());
    }

    @Test
    public void leadsClosedWhileTheAppIsAwayGiveWayToHomeOnReturn() throws Exception {
        // the test's own setup: the SIM lead-enabled as the app stores it
        sim.setLeadEnable(true);
        CallLogDbHelper.getInstance(context).saveSimDetails(sim);
        AppPreferences.getInstance(context).setLeadMenuAvailable(true);
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        android.view.Menu drawer = ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        drawer.performIdentifierAction(R.id.nav_my_lead, 0);
        HistoryHost.tick();
        main.showFragment(new app.dialer.FaqFragment(), false, "FAQ", true);
        HistoryHost.tick();
        controller.pause().stop();

        pushStarting("LEAD_SUBSCRIPTION_UPDATE", LeadEnableService.class);
        assertTrue(HistoryHost.waitFor(() -> !drawer.findItem(R.id.nav_my_lead).isVisible()));

        controller.start().resume();
        HistoryHost.tick();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof app.dialer.DialerFragment2);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void callRecordingSubscriptionUpdateStoresNotAvailable() throws Exception {
        // the test's own setup: recording enabled on the SIM for a window, and the module on
        CallLogDbHelper db = CallLogDbHelper.getInstance(context);
        db.setCallRecordingInfo(db.getSimByNumber(BgTestHost.SIM).getId(), true, sim.getSubscriptionStartTime(), sim.getSubscriptionEndTime());
        AppPreferences.getInstance(context).setCallRecordingAvailable(true);

        pushStarting("CALLRECORDING_SUBSCRIPTION_UPDATE", CallRecordingEnableService.class);

        assertTrue(HistoryHost.waitFor(() -> !AppPreferences.getInstance(context).isCallRecordingAvailable()));
        assertEquals(BgTestHost.SIM, server.awaitRequest("callRecording/isAvailable", 1000).params.get("mobile"));
        SimDetails stored = db.getSimByNumber(BgTestHost.SIM);
        assertFalse(stored.isCallRecordingEnable());
        assertEquals(null, stored.getCallRecordingStartDateTime());
    }

    @Test
    public void lowBatteryIsReportedWhenTheHourlyWorksAlarmFires() throws Exception {
        BgTestHost.startWorkManager(context);
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // the app sets the battery alarm with the hourly sync work
        WorkScheduler.INSTANCE.scheduleWork(context, 60L, false, AppConstants.SyncMode.SCHEDULE_HOUR_SYNC, ExistingWorkPolicy.REPLACE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.getIntervalMs());

        alarm.operation.send();

        assertTrue(HistoryHost.waitFor(() -> "true".equals(AppPreferences.getInstance(context).getString("is_law_battery"))));
        Store.Device device = server.state().devices().stream().filter(d -> BgTestHost.SIM.equals(d.mobile)).findFirst().get();
        assertTrue(device.lowBattery);
        assertEquals(15, device.batteryReports.get(0).percentage);
    }
}
