package app.calllog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.SubscriptionManager;

import com.rallevo.callyzerbiz.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import app.call.util.CallLogReader;
import app.callback.OperationListener;
import app.model.CallLogDetailsItem;
import app.model.SimDetails;

@RunWith(RobolectricTestRunner.class)
public class CallLogDbHelperTest {
    private static final String SIM = "9876500000";
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resetSingleton();
    }

    @After
    public void tearDown() throws Exception {
        CallLogDbHelper.getInstance(context).close();
        resetSingleton();
        MainActivity.activeSims = null;
        MainActivity.userList = null;
    }

    @Test
    public void callLogReaderStoresCallsWithSimAndCountryCodeAndDropsCallsOutsideTheSubscription() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);
        shadowOf(subscriptionManager).setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(7).setIccId("8991000000000000001").setSimSlotIndex(0).buildSubscriptionInfo());
        // The test's own setup connects the SIM and writes its subscription window (March 2024).
        CallLogDbHelper.getInstance(context).saveSimDetails(sim());
        Robolectric.setupContentProvider(DeviceCallLog.class, CallLog.AUTHORITY);
        DeviceCallLog.rows = Arrays.asList(
                new Object[]{1, "Asha", "+91 98123 45678", CallLog.Calls.INCOMING_TYPE, millis("2024-03-05 10:00:00"), "65", "7", 0, "IN"},
                new Object[]{2, "Bob", "+1 415 555 0123", CallLog.Calls.OUTGOING_TYPE, millis("2024-03-06 11:30:00"), "20", "7", 0, "US"},
                new Object[]{3, "Late", "+91 98123 45679", CallLog.Calls.INCOMING_TYPE, millis("2024-04-02 09:00:00"), "40", "7", 0, "IN"});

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
        for (int i = 0; i < 200 && outcome.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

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

    @Test
    public void dashboardCountsAndDurationsByTypeRangeAndExcludedNumbers() {
        CallLogDbHelper db = CallLogDbHelper.getInstance(context);
        db.insertCallLogs(sampleCalls());
        db.insertCallLogs(sampleCalls()); // a call already stored is not stored twice
        ArrayList<String> excluded = new ArrayList<>(Arrays.asList("9000000003"));
        String from = "2024-03-01", to = "2024-03-31";

        assertEquals(2, db.getCallCountByTypeAndDate("1", "Incoming", excluded, from, to));
        assertEquals(3, db.getCallCountByTypeAndDate("0", "Incoming", excluded, from, to));
        assertEquals(1, db.getCallCountByTypeAndDate("1", "Missed", excluded, from, to));
        assertEquals(90, db.getTotalDuration("1", "Incoming", excluded, from, to));
        assertEquals(390, db.getTotalDuration("0", "Incoming", excluded, from, to));
        assertEquals(120, db.getTotalDuration("1", "Outgoing", excluded, from, to));
        // connected = incoming and outgoing calls longer than 2 s
        assertEquals(3, db.countCalls("1", excluded, from, to));
        assertEquals(2, db.countDistinctNumbers("1", excluded, from, to));
    }

    @Test
    public void reportCountsAndSumsOverADateTimeRangeExcludingNumbers() {
        CallLogDbHelper db = CallLogDbHelper.getInstance(context);
        db.insertCallLogs(sampleCalls());
        ArrayList<String> excluded = new ArrayList<>(Arrays.asList("9000000003"));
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
        CallLogDetailsItem item = new CallLogDetailsItem();
        item.setName("Client " + number.substring(9));
        item.setPhoneNumber(number);
        item.setSimPhoneNumber(SIM);
        item.setCallType(type);
        item.setDuration(String.valueOf(seconds));
        item.setDateTime(dateTime);
        item.setDate(dateTime.substring(0, 10));
        item.setTime(dateTime.substring(11, 16));
        item.setCountryCode(91);
        item.setLead(1);
        return item;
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

    private static void resetSingleton() throws Exception {
        Field instance = CallLogDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The device's call log: rows of _id, name, number, type, date, duration, account id, features, country iso. */
    public static class DeviceCallLog extends ContentProvider {
        static List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = value(projection[i], row);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        private static Object value(String column, Object[] row) {
            switch (column) {
                case CallLog.Calls._ID: return row[0];
                case CallLog.Calls.CACHED_NAME: return row[1];
                case CallLog.Calls.NUMBER: return row[2];
                case CallLog.Calls.TYPE: return row[3];
                case CallLog.Calls.DATE: return row[4];
                case CallLog.Calls.DURATION: return row[5];
                case CallLog.Calls.PHONE_ACCOUNT_ID: return row[6];
                case CallLog.Calls.FEATURES: return row[7];
                case CallLog.Calls.COUNTRY_ISO: return row[8];
                case CallLog.Calls.LAST_MODIFIED: return row[4];
                default: return null;
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
