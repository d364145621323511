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

    /** A fresh database and preferences for each test (both are process-wide singletons), no cached lists; Firebase started as at process start. */
    public static void reset() throws Exception {
        for (String[] f : new String[][]{{"app.call.util.AppPreferences", "instance"}, {"app.calllog.db.CallLogDbHelper", "instance"},
                {"app.dialer.MyLeadFragment", "statusOptions"}, {"com.rallevo.callyzerbiz.activity.MainActivity", "userList"},
                {"com.rallevo.callyzerbiz.activity.MainActivity", "activeSims"}}) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        DialerFragment.contactList.clear();
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        com.rallevo.callyzerbiz.activity.StartHost.startFirebase();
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

    /** Idles the main looper (background work posts back to it) until the condition holds, at most 60 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
