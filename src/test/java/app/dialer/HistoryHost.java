package app.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import java.util.function.BooleanSupplier;

import app.model.CallLogDetailsItem;

/** What the call-history, dialer and notes tests share: fresh singletons, stored calls, the home screen, waiting. */
public final class HistoryHost {

    private HistoryHost() {
    }

    /**
     * A new process, as far as the app's statics go: Robolectric gives each test a fresh app
     * directory but keeps the classes loaded, so the app's singletons (preferences, database helper,
     * request queue) would still point at the last test's files, and screens' statics would hold its
     * SIMs and lists. Firebase is started as at process start.
     */
    public static void reset() throws Exception {
        for (String[] f : new String[][]{{"app.call.util.AppPreferences", "instance"}, {"app.calllog.db.CallLogDbHelper", "instance"},
                {"app.api.VolleyQueueManager", "instance"}, {"app.dialer.MyLeadFragment", "statusOptions"},
                {"com.rallevo.callyzerbiz.activity.MainActivity", "userList"}, {"com.rallevo.callyzerbiz.activity.MainActivity", "activeSims"},
                {"app.dialer.ConnectCloudFragment", "savedDcc"}, {"com.rallevo.callyzerbiz.activity.WelcomeActivity", "countryIso"}}) {
            setStatic(f[0], f[1], null);
        }
        setStatic("app.dialer.ConnectCloudFragment", "pendingSimNumber", "");
        setStatic("com.rallevo.callyzerbiz.activity.GetSimInfoActivity", "currentPage", 0);
        setStatic("com.rallevo.callyzerbiz.activity.GetSimInfoActivity", "lastCallPos", -1);
        setStatic("com.rallevo.callyzerbiz.activity.GetSimInfoActivity", "restoredFromState", false);
        setStatic("com.rallevo.callyzerbiz.activity.SimVerificationActivity", "callPlaced", false);
        com.rallevo.callyzerbiz.activity.GetSimInfoActivity.simList.clear();
        com.rallevo.callyzerbiz.activity.GetSimInfoActivity.callLogs.clear();
        DialerFragment.contactList.clear();
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        com.rallevo.callyzerbiz.activity.StartHost.startFirebase();
    }

    private static void setStatic(String className, String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** One call as the call-log reader stores it, made on the SIM 9876543210. */
    public static CallLogDetailsItem call(String name, String number, String type, String date, String time, String clock, String seconds) {
        CallLogDetailsItem item = new CallLogDetailsItem();
        item.setName(name);
        item.setPhoneNumber(number);
        item.setSimPhoneNumber("9876543210");
        item.setCallType(type);
        item.setDate(date);
        item.setTime(time);
        item.setDateTime(date + " " + clock);
        item.setDuration(seconds);
        item.setCountryCode(91);
        return item;
    }

    /** The home screen (call-history tabs) shown in the activity. */
    public static DialerFragment2 home(MainActivity activity) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (!(shown instanceof DialerFragment2)) {
            activity.showFragment(new DialerFragment2(), true, "Home", false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (DialerFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The main looper runs what is due, and its clock moves on as real time does while the test waits. */
    public static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
    }

    /** Runs the main looper (background work posts back to it) until the condition holds, at most 60 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        return runFor(60_000, condition);
    }

    /** Lets the given time pass, the main looper running, giving background threads time to post back. */
    public static void settle(long millis) {
        runFor(millis, () -> false);
    }

    private static boolean runFor(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        do {
            tick();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() < end);
        tick();
        return condition.getAsBoolean();
    }
}
