package com.rallevo.callyzerbiz.Receiver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.SubscriptionManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.call.util.AppPreferences;
import app.calllog.db.CallLogDbHelper;
import app.model.SimDetails;
import server.BackendServer;

/**
 * The host's part for the background-work tests: the stand-in backend, one SIM (subscription 1)
 * connected on it and in the app's database with a subscription window the test writes itself,
 * and WorkManager. (The phone's call log: DeviceProviders.CallLogProvider.)
 */
public final class BgTestHost {
    public static final String SIM = "9876543210";
    public static final String COMPANY = "101-2020-3030";
    public static final SimpleDateFormat DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    private static ExecutorService workExecutor;

    private BgTestHost() {
    }

    public static BackendServer startServer() {
        BackendServer server = BackendServer.start(0);
        System.setProperty("backend.url", server.baseUrl());
        return server;
    }

    /** The SIM, connected at the stand-in and in the app, with the window [now-10 days, now+30 days]; returns it as stored. */
    public static SimDetails connectSim(Context context, BackendServer server) {
        server.registerDevice(COMPANY, SIM, "Tester");
        long day = 24 * 3600_000L, now = System.currentTimeMillis();
        SimDetails sim = new SimDetails();
        sim.setPhoneNumber(SIM);
        sim.setCompanyCode(COMPANY);
        sim.setWebCustomerName("Asha Traders");
        sim.setUserName("Tester");
        sim.setCountryCode(91);
        sim.setSlot(0);
        sim.setSimSubscriptionId(1);
        sim.setIccId("89910000000000000001");
        sim.setConnect(true);
        sim.setSubscriptionStartTime(DATE_TIME.format(new Date(now - 10 * day)));
        sim.setSubscriptionEndTime(DATE_TIME.format(new Date(now + 30 * day)));
        CallLogDbHelper.getInstance(context).saveSimDetails(sim);
        AppPreferences preferences = AppPreferences.getInstance(context);
        preferences.setAppStatus("1");
        preferences.saveString("company_code", COMPANY);
        SubscriptionManager sm = context.getSystemService(SubscriptionManager.class);
        shadowOf(sm).setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(1).setIccId("89910000000000000001").setSimSlotIndex(0).setNumber("+91" + SIM).buildSubscriptionInfo());
        return sim;
    }

    /**
     * Drops an earlier test's WorkManager (one JVM runs every test class, and statics persist):
     * its work is cancelled, its executor stopped and WorkManager's singletons cleared, among them
     * the constraint trackers (Trackers), which otherwise keep the first test's application and its
     * network state, so that network-bound work never runs. Every host that starts WorkManager
     * calls this first.
     */
    public static void dropWorkManager() {
        if (WorkManagerImpl.getInstance() != null) WorkManagerImpl.getInstance().cancelAllWork();
        if (workExecutor != null) workExecutor.shutdownNow();
        workExecutor = null;
        try {
            for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
                java.lang.reflect.Field field = WorkManagerImpl.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Trackers.setInstance(null);
    }

    /**
     * What WorkManager's initializer does at process start (Robolectric installs no provider), on
     * this test's application, with background executors, after dropWorkManager(). The phone is on
     * a working (validated) Wi-Fi network, which the sync and upload work wait for.
     */
    public static void startWorkManager(Context context) {
        dropWorkManager();
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        workExecutor = Executors.newFixedThreadPool(2);
        WorkManager.initialize(context, new Configuration.Builder()
                .setExecutor(workExecutor).setTaskExecutor(Executors.newSingleThreadExecutor()).build());
    }
}
