package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;

import com.android.volley.ClientError;
import com.android.volley.NetworkResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import app.call.util.AppPreferences;
import app.dialer.HistoryHost;
import com.rallevo.callyzerbiz.Receiver.BgTestHost;
import app.call.util.CallUtils;
import app.calllog.db.CallLogDbHelper;
import app.model.CallLogDetailsItem;
import app.model.CallRecord;
import app.model.LeadStatus;
import app.model.SimDetails;
import app.parser.CallLogParser;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import server.BackendServer;
import server.Store;

/**
 * The API layer against the stand-in backend. Each test starts the stand-in on a free port and
 * points the app at it with the system property backend.url; the app gets its token from the
 * stand-in's token call (AuthUtils).
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private static final String CC = "101-2020-3030";
    private BackendServer s;
    private Context context;

    @Before
    public void setUp() throws Exception {
        HistoryHost.reset();
        s = BgTestHost.startServer();
        context = RuntimeEnvironment.getApplication();
        AppPreferences.getInstance(context).saveString("company_code", CC);
    }

    @After
    public void tearDown() {
        s.stop();
        System.clearProperty("backend.url");
    }

    /** Idles the main looper, where Volley delivers, until done. */
    private static void await(BooleanSupplier done) {
        assertTrue("timed out", HistoryHost.waitFor(done));
    }

    /** Runs a suspend call off the main thread while the main looper is idled. */
    private interface SuspendCall<T> {
        Object invoke(Continuation<? super T> continuation) throws Exception;
    }

    private static <T> T call(SuspendCall<T> suspendCall) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<T> f = executor.submit(() -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> {
                try {
                    return suspendCall.invoke(continuation);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }));
            await(f::isDone);
            return f.get();
        } finally {
            executor.shutdown();
        }
    }

    private static Map<String, String> form(String... kv) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        return map;
    }

    @Test
    public void leadStatusesFetchedReplaceTheLocalTable() throws Exception {
        s.registerDevice(CC, "9876543210", "Ravi Kumar");
        CallLogDbHelper db = CallLogDbHelper.getInstance(context);
        db.clearLeadStatus();
        db.insertLeadStatuses(new ArrayList<>(List.of(new LeadStatus("Stale", "from an old fetch", false))));
        AtomicReference<String> body = new AtomicReference<>();

        ApiCallServices.getLeadStatus(context, form("companyCode", CC, "mobile", "9876543210"),
                body::set, error -> fail("lead/status failed: " + error));
        await(() -> body.get() != null);

        assertEquals(List.of("New", "Interested", "Call Back", "Not Interested", "Converted"),
                db.getLeadStatuses().stream().map(LeadStatus::getName).collect(Collectors.toList()));
    }

    @Test
    public void callLogSyncSendsTheAppsJsonAndMarksLeadCalls() throws Exception {
        s.registerDevice(CC, "9876501234", "Meena Shah");
        Map<String, Object> lead = new LinkedHashMap<>();
        lead.put("firstName", "Kiran");
        lead.put("lastName", "Patel");
        lead.put("number", "9823456710");
        lead.put("assignToAll", true);
        s.addLead(CC, lead);
        CallLogDetailsItem item = HistoryHost.call("Unknown", "9823456710", "Outgoing", "2024-03-01", "14:05:09", "14:05:09", "42");
        item.setSimPhoneNumber("9876501234");
        CallLogDbHelper db = CallLogDbHelper.getInstance(context);
        db.insertCallLogs(new ArrayList<>(List.of(item)));
        JSONArray requests = new JSONArray().put(new JSONObject().put("mobile", "9876501234").put("companyCode", CC)
                .put("callLogs", new JSONArray().put(CallLogParser.buildSyncJson(context, new CallRecord(item, null)))));

        JSONObject answer = call(c -> CallSyncApi.INSTANCE.syncCallLogs(context, requests, c));

        assertEquals("-1", answer.getString("errorCode"));
        List<Store.CallLog> synced = s.state().callLogs("9876501234");
        assertEquals(1, synced.size());
        assertEquals("9823456710", synced.get(0).toNumber);
        assertEquals("2024-03-01 14:05:09", synced.get(0).callDateTime);
        assertEquals(42L, synced.get(0).duration);
        await(() -> leadRow(db).equals("1|Kiran Patel"));
    }

    private static String leadRow(CallLogDbHelper db) {
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT is_lead, name FROM CallLog WHERE phone_number = ?",
                new String[]{"9823456710"})) {
            return c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) : "";
        }
    }

    @Test
    public void aRevokedTokenIsRefreshedAndTheRequestRetried() throws Exception {
        s.registerDevice(CC, "9812345678", "Arjun Rao");
        String first = AuthUtils.getAuthToken(context);
        s.revokeTokens();

        Boolean saved = call(c -> CallSyncApi.INSTANCE.saveDeviceSettings(context, form("companyCode", CC,
                "mobile", "9812345678", "defaultHomeScreen", "Dashboard", "enableNoteDialog", "Always", "isLogEnabled", "No"), c));

        assertTrue(saved);
        List<Store.Received> calls = s.requests().stream()
                .filter(r -> r.path.endsWith("saveDeviceSettingsInfo")).collect(Collectors.toList());
        assertEquals(List.of(401, 200), calls.stream().map(r -> r.status).collect(Collectors.toList()));
        assertEquals("Bearer " + first, calls.get(0).headers.get("authorization"));
        assertNotEquals(calls.get(0).headers.get("authorization"), calls.get(1).headers.get("authorization"));
        assertEquals("Dashboard", s.state().settings(CC, "9812345678").get("defaultHomeScreen"));
    }

    @Test
    public void errorCode3StoresTheExpiredWindow() throws Exception {
        CallLogDbHelper db = CallLogDbHelper.getInstance(context);
        SimDetails sim = new SimDetails();
        sim.setPhoneNumber("9876543211");
        sim.setCompanyCode(CC);
        sim.setSlot(0);
        sim.setConnect(true);
        db.saveSimDetails(sim);
        JSONObject body = new JSONObject().put("errorCode", "3").put("message", "Your subscription is expired")
                .put("data", new JSONObject().put("mobile", "9876543211")
                        .put("startDateTime", "2024-01-01 00:00:00").put("endDateTime", "2024-02-01 00:00:00"));

        ApiCallServices.handleError(context, new ClientError(new NetworkResponse(400, body.toString().getBytes(),
                false, 0, Collections.emptyList())), "mobile/calls/sync");

        SimDetails stored = db.getSimByNumber("9876543211");
        assertEquals(CallUtils.convertUtcToLocal("2024-01-01 00:00:00"), stored.getSubscriptionStartTime());
        assertEquals(CallUtils.convertUtcToLocal("2024-02-01 00:00:00"), stored.getSubscriptionEndTime());
    }

    @Test
    public void aRecordingMissingFromTheStorageIsNotOffered() throws Exception {
        // (a stored one is found: RecordingDownloadTest)
        CallLogDetailsItem missing = new CallLogDetailsItem();
        missing.setSimPhoneNumber("9876543210");
        missing.setPhoneNumber("9823456710");
        missing.setDateTime("2024-03-02 09:00:00");

        assertFalse(call(c -> CallSyncApi.INSTANCE.checkDownloadUrlConnectable(context, CallUtils.buildAudioUrl(missing, CC), c)));
    }

    @Test
    public void anUnknownCompanyCodeIsRefused() throws Exception {
        AtomicReference<String> body = new AtomicReference<>();

        ApiCallServices.validateCompanyCode(context, form("companyCode", "999-0000-0000"),
                body::set, error -> fail("isValidCompanyCode failed: " + error));
        await(() -> body.get() != null);

        assertFalse(new JSONObject(body.get()).getBoolean("data"));
        assertEquals("", AuthUtils.getAuthTokenForCompany(context, "999-0000-0000"));
    }
}
