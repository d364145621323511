package com.rallevo.callyzerbiz.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CallLog;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.dialer.HistoryHost;
import com.rallevo.callyzerbiz.Receiver.BgTestHost;
import server.BackendServer;

/**
 * The host's part of a run under Robolectric, and no more: the phone (one SIM, its call log and
 * contacts), the user's answers to permission requests, and looking at screens (their visible
 * texts, a PNG). Used by StartTry and the start-flow tests, with HistoryHost (a new process,
 * waiting) and BgTestHost (the stand-in backend, WorkManager).
 */
public final class StartHost {

    /** The SIM of the phone: slot 0, subscription 1. */
    static final String SIM_NUMBER = "9876543210";
    static final String ICC_ID = "89910000000000000001";
    static final String COMPANY_CODE = "101-2020-3030";

    private StartHost() {
    }

    /** A fresh install on the phone below, with WorkManager and the stand-in backend running (returned). */
    static BackendServer freshInstall(Application app) throws Exception {
        HistoryHost.reset();
        BackendServer server = BgTestHost.startServer();
        BgTestHost.startWorkManager(app);
        setUpPhone(app);
        return server;
    }

    /** One SIM (Jio, India), three calls made on it during the last days, two contacts. */
    static void setUpPhone(Context context) {
        DeviceProviders.CallLogProvider.install();
        Robolectric.setupContentProvider(DeviceProviders.ContactsProvider.class, "com.android.contacts");
        SubscriptionManager sm = context.getSystemService(SubscriptionManager.class);
        shadowOf(sm).setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(1).setIccId(ICC_ID).setSimSlotIndex(0).setCarrierName("Jio").setNumber("+91" + SIM_NUMBER)
                .buildSubscriptionInfo());
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        shadowOf(tm).setNetworkCountryIso("in");
        long now = System.currentTimeMillis();
        DeviceProviders.CallLogProvider.addCall("Asha", "9812345670", CallLog.Calls.OUTGOING_TYPE, now - 3 * 3600_000L, 95, "1", "IN");
        DeviceProviders.CallLogProvider.addCall("", "9822200011", CallLog.Calls.INCOMING_TYPE, now - 26 * 3600_000L, 40, "1", "IN");
        DeviceProviders.CallLogProvider.addCall("Ravi", "9833300022", CallLog.Calls.MISSED_TYPE, now - 50 * 3600_000L, 0, "1", "IN");
        DeviceProviders.ContactsProvider.addContact("Asha", "9812345670");
        DeviceProviders.ContactsProvider.addContact("Ravi", "9833300022");
    }

    /** The user allows every permission the app declares (as on a later launch). */
    static void grantAll(Context context) throws Exception {
        Application app = (Application) context.getApplicationContext();
        String[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(declared);
    }

    private static ShadowActivity.PermissionsRequest answered;

    /**
     * Answers the activity's last permission request as the user allowing everything it asked for:
     * the system's permission screen (the activity it started for a result) returns its answer.
     */
    static boolean allowRequestedPermissions(Activity activity) {
        return answerRequestedPermissions(activity, true);
    }

    /** Answers the activity's last permission request as the user allowing (or refusing) all it asked for. */
    static boolean answerRequestedPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) return false;
        answered = request;
        Intent ask = shadowOf(activity).getNextStartedActivity();
        if (ask == null || !"android.content.pm.action.REQUEST_PERMISSIONS".equals(ask.getAction())) {
            throw new AssertionError("expected the permission screen to be open, got " + ask);
        }
        shadowOf(activity).getNextStartedActivityForResult();
        if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, answer);
        return true;
    }

    /** Starts the activity that the given one asked the system to open (and takes it off the queue). */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** The next activity started by `from`, or null. */
    static Intent peekStarted(Activity from) {
        return shadowOf(from).peekNextStartedActivity();
    }

    /** The visible texts of a window, top to bottom (hints of empty fields in brackets). */
    static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence text = t.getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            } else if (v instanceof EditText && t.getHint() != null) {
                out.add("[" + t.getHint() + "]");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Prints the screen's visible texts and writes it as a PNG under <buildDir>/start/. */
    static File shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("buildDir", "target"), "start");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== " + name + " (" + activity.getClass().getSimpleName() + ") -> " + file);
        for (String text : visibleTexts(root)) System.out.println("    " + text.replace('\n', ' '));
        return file;
    }

    /** The fragment shown in the activity's container, if any. */
    static Fragment shownFragment(FragmentActivity activity, int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    /** As the system does at process start: installs Firebase's init provider (FirebaseApp from the app's resources). */
    public static void startFirebase() {
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class,
                "com.rallevo.callyzerbiz.firebaseinitprovider");
    }

    /** Types the SIM page's fields as the user does. */
    static void fillSimPage(Activity activity, String name, String countryCode, String mobile, String companyCode) {
        ((EditText) activity.findViewById(com.rallevo.callyzerbiz.R.id.ed_user_name)).setText(name);
        ((EditText) activity.findViewById(com.rallevo.callyzerbiz.R.id.ed_country_code)).setText(countryCode);
        ((EditText) activity.findViewById(com.rallevo.callyzerbiz.R.id.ed_phone_no)).setText(mobile);
        ((EditText) activity.findViewById(com.rallevo.callyzerbiz.R.id.ed_dcc)).setText(companyCode);
    }

    static String buttonText(Activity activity) {
        return ((TextView) activity.findViewById(com.rallevo.callyzerbiz.R.id.btn_connect)).getText().toString();
    }

    /** Measures and lays out the window as a 1080x1920 screen would (lists then bind their rows). */
    static void layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * The system's part while the app works in the background: starts the services the app started,
     * and ends those that stopped themselves; the main looper runs in between. Returns when the
     * condition holds or the time is up.
     */
    static boolean runHostUntil(Application app, long millis, java.util.function.BooleanSupplier condition) throws Exception {
        List<org.robolectric.android.controller.ServiceController<?>> running = new ArrayList<>();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            HistoryHost.tick();
            if (condition.getAsBoolean()) return true;
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                @SuppressWarnings("unchecked")
                Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(started.getComponent().getClassName());
                org.robolectric.android.controller.ServiceController<?> service = Robolectric.buildService(type, started).create().startCommand(0, 1);
                System.out.println("=== the system started " + type.getSimpleName());
                running.add(service);
            }
            for (java.util.Iterator<org.robolectric.android.controller.ServiceController<?>> it = running.iterator(); it.hasNext(); ) {
                org.robolectric.android.controller.ServiceController<?> service = it.next();
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    it.remove();
                }
            }
            Thread.sleep(25);
        }
        return condition.getAsBoolean();
    }
}
