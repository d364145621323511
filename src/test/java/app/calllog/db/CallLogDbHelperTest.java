package app.calllog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;
import android.telephony.SubscriptionManager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import app.call.util.CallLogReader;
import app.callback.OperationListener;
import app.dialer.HistoryHost;
import com.rallevo.callyzerbiz.activity.DeviceProviders;
import app.model.CallLogDetailsItem;
import app.model.SimDetails;

@RunWith(RobolectricTestRunner.class)
public class CallLogDbHelperTest {
    private static final String SIM = "9876543210";
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        HistoryHost.reset();
    }

    @Test
    public void callLogReaderStoresCallsWithSimAndCountryCodeAndDropsCallsOutsideTheSubscription() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);
        shadowOf(subscriptionManager).setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(7).setIccId("8991000000000000001").setSimSlotIndex(0).buildSubscriptionInfo());
        // The test's own setup connects the SIM and writes its subscription window (March 2024).
        CallLogDbHelper.getInstance(context).saveSimDetails(sim());
        DeviceProviders.CallLogProvider.install();
        DeviceProviders.CallLogProvider.addCall("Asha", "+91 98123 45678", CallLog.Calls.INCOMING_TYPE, millis("2024-03-05 10:00:00"), 65, "7", "IN");
        DeviceProviders.CallLogProvider.addCall("Bob", "+1 415 555 0123", CallLog.Calls.OUTGOING_TYPE, millis("2024-03-06 11:30:00"), 20, "7", "US");
        DeviceProviders.CallLogProvider.addCall("Late", "+91 98123 45679", CallLog.Calls.INCOMING_TYPE, millis("2024-04-02 09:00:00"), 40, "7", "IN");

        AtomicReference<String> outcome = new AtomicReference<>();
        new CallLogReader(context, 0, 0, "test").fetchCallLogs(new OperationListener() {
            public void onProgress(int progress) {
            }

            public void onComplete() {
                outcome.set("complete");
            }

            public void onError(Exception ex) {
                outcome.set("error " + ex);
            }
        });
        HistoryHost.waitFor(() -> outcome.get() != null);

        assertEquals("complete", outcome.get());
        List<CallLogDetailsItem> stored = CallLogDbHelper.getInstance(context)
                .getCallLogsInRange("2024-01-01 00:00:00", "2024-12-31 23:59:59", new ArrayList<>());
        assertEquals(2, stored.size());
        assertEquals("9812345678", stored.get(0).getPhoneNumber());
        assertEquals(91, stored.get(0).getCountryCode());
        assertEquals(SIM, stored.get(0).getSimPhoneNumber());
        assertEquals("4155550123", stored.get(1).getPhoneNumber());
        assertEquals(1, stored.get(1).getCountryCode());
        assertEquals(SIM, stored.get(1).getSimPhoneNumber());
    }

    /** The dashboard's and reports' sums and counts over a range without the excluded numbers. */
    @Test
    public void sumsAndCountsOverARangeWithoutExcludedNumbers() {
        CallLogDbHelper db = CallLogDbHelper.getInstance(context);
        db.insertCallLogs(sampleCalls());
        db.insertCallLogs(sampleCalls()); // a call already stored is not stored twice
        ArrayList<String> excluded = new ArrayList<>(Arrays.asList("9000000003"));
        // the dashboard's: by date, with the exclude flag on ("1") or off ("0")
        assertEquals(90, db.getTotalDuration("1", "Incoming", excluded, "2024-03-01", "2024-03-31"));
        assertEquals(390, db.getTotalDuration("0", "Incoming", excluded, "2024-03-01", "2024-03-31"));
        // the reports': by date and time
        String from = "2024-03-06 00:00:00", to = "2024-03-06 23:59:59";
        assertEquals(1, db.countCallsByType("Incoming", from, to, excluded));
        assertEquals(1, db.countCallsExcluding("Incoming", from, to, excluded));
        assertEquals(30, db.sumDurationExcluding("Incoming", from, to, excluded));
        assertEquals(30, db.getTotalDuration("Incoming", from, to, excluded));
        assertEquals(0, db.sumDurationExcluding("Outgoing", from, to, excluded));
        assertEquals(2, db.getCallLogsInRange(from, to, excluded).size());
    }

    @Test
    public void upgradeFromVersion8KeepsTheCalls() {
        File path = context.getDatabasePath("CallDetails");
        path.getParentFile().mkdirs();
        SQLiteDatabase v8 = SQLiteDatabase.openOrCreateDatabase(path, null);
        v8.execSQL("CREATE TABLE CallLog(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,phone_number TEXT,date DATE,"
                + "duration TEXT,type TEXT,time TEXT,date_time DATETIME,sim_number TEXT,notes TEXT DEFAULT '',"
                + "modify_time DATETIME,is_lead INTEGER DEFAULT 1)");
        v8.execSQL("CREATE TABLE Corrupt_CallLog(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,phone_number TEXT,date DATE,"
                + "duration TEXT,type TEXT,time TEXT,date_time DATETIME,sim_number TEXT,sim_id TEXT,incomplete_call_reason TEXT)");
        v8.execSQL("CREATE TABLE Lead_status_table (id INTEGER PRIMARY KEY AUTOINCREMENT,status TEXT,description TEXT,"
                + "is_reminder_mandatory TEXT)");
        v8.execSQL("INSERT INTO CallLog(name,phone_number,date,duration,type,time,date_time,sim_number) VALUES "
                + "('Asha','9812345678','2024-03-05','65','Incoming','10:00 AM','2024-03-05 10:00:00','" + SIM + "'),"
                + "('Bob','4155550123','2024-03-06','20','Outgoing','11:30 AM','2024-03-06 11:30:00','" + SIM + "')");
        v8.setVersion(8);
        v8.close();

        CallLogDbHelper db = CallLogDbHelper.getInstance(context);
        List<CallLogDetailsItem> calls = db.getCallLogsInRange("2024-03-01 00:00:00", "2024-03-31 23:59:59", new ArrayList<>());

        assertEquals(2, calls.size());
        assertEquals("9812345678", calls.get(0).getPhoneNumber());
        assertEquals(-1, calls.get(0).getCountryCode());
        assertEquals(1, db.countCallsByType("Outgoing", "2024-03-01 00:00:00", "2024-03-31 23:59:59", new ArrayList<>()));
        db.saveSimDetails(sim());
        assertEquals(1, db.getSimDetailsCount());
        assertTrue(db.getReadableDatabase().getVersion() == 15);
    }

    /** A number marked as a lead (from the lead list, a note or a call's popup) takes over only its own calls. */
    @Test
    public void markingALeadRewritesOnlyItsOwnCalls() {
        CallLogDbHelper db = CallLogDbHelper.getInstance(context);
        db.insertCallLogs(new ArrayList<>(Arrays.asList(
                call("9823456710", "Incoming", 60, "2024-03-05 10:00:00"),
                HistoryHost.call("Bank", "456", "Outgoing", "2024-03-05", "11:00", "11:00:00", "5"))));

        db.markAsLead("+919823456710", "Kiran");

        List<String> rows = new ArrayList<>();
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT phone_number, name, is_lead FROM CallLog ORDER BY date_time", null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
        }
        assertEquals("+919823456710|Kiran|1", rows.get(0));
        assertEquals("456|Bank|0", rows.get(1));
    }

    private static ArrayList<CallLogDetailsItem> sampleCalls() {
        return new ArrayList<>(Arrays.asList(
                call("9000000001", "Incoming", 60, "2024-03-05 10:00:00"),
                call("9000000001", "Outgoing", 120, "2024-03-05 11:00:00"),
                call("9000000002", "Incoming", 30, "2024-03-06 09:00:00"),
                call("9000000003", "Incoming", 300, "2024-03-06 12:00:00"),
                call("9000000002", "Missed", 0, "2024-03-06 13:00:00"),
                call("9000000001", "Incoming", 45, "2024-04-01 10:00:00")));
    }

    private static CallLogDetailsItem call(String number, String type, int seconds, String dateTime) {
        return HistoryHost.call("Client " + number.substring(9), number, type, dateTime.substring(0, 10),
                dateTime.substring(11, 16), dateTime.substring(11), String.valueOf(seconds));
    }

    private static SimDetails sim() {
        SimDetails sim = new SimDetails();
        sim.setCarrierName("Carrier");
        sim.setPhoneNumber(SIM);
        sim.setCountryCode(91);
        sim.setSlot(1);
        sim.setIccId("8991000000000000001");
        sim.setSimSubscriptionId(7);
        sim.setUserName("Agent");
        sim.setCompanyCode("101-2020-3030");
        sim.setWebCustomerName("Acme");
        sim.setConnect(true);
        sim.setSubscriptionStartTime("2024-03-01 00:00:00");
        sim.setSubscriptionEndTime("2024-03-31 23:59:59");
        return sim;
    }

    private static long millis(String dateTime) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(dateTime).getTime();
    }
}
