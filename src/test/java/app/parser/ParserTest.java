package app.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.MatrixCursor;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.CallLogDetailsItem;
import app.model.LeadModel;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    /** The lead the server answers for a called number (lead/getByNumberWithCallTime) becomes the app's LeadModel. */
    @Test
    public void leadFromServerAnswer() throws Exception {
        BackendServer s = BackendServer.start(0);
        try {
            s.registerDevice("101-2020-3030", "9876543210", "Asha");
            Map<String, Object> fields = new HashMap<>();
            fields.put("firstName", "Ravi");
            fields.put("lastName", "Kumar");
            fields.put("number", "9123456780");
            fields.put("city", "Pune");
            fields.put("assignToAll", true);
            fields.put("leadTags", Arrays.asList("hot", "vip"));
            long id = s.addLead("101-2020-3030", fields);

            HttpURLConnection c = (HttpURLConnection) new URL(s.baseUrl() + "/api/call-service/mobile/lead/getByNumberWithCallTime").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Authorization", "Bearer " + s.issueToken("101-2020-3030"));
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write("companyCode=101-2020-3030&mobile=9876543210&leadNumber=9123456780".getBytes(StandardCharsets.UTF_8));
            }
            JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

            LeadModel lead = LeadParser.parseLead(answer.getJSONObject("data"));
            assertEquals(String.valueOf(id), lead.leadId);
            assertEquals("Ravi", lead.firstName);
            assertEquals("9123456780", lead.number);
            assertEquals("Pune", lead.city);
            assertEquals("9876543210", lead.simNumber);
            assertEquals(Arrays.asList("hot", "vip"), lead.leadTags);
            assertEquals(0, lead.durationInSecond); // not called yet: durationSeconds is ""
        } finally {
            s.stop();
        }
        // a lead lacking a required key is dropped whole
        assertNull(LeadParser.parseLead(new JSONObject("{\"id\":\"7\",\"firstName\":\"Ravi\"}")));
    }

    /** A row of the app's call-log queries becomes a CallLogDetailsItem. */
    @Test
    public void callLogRowFromCursor() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"id", "name", "phone_number", "sim_number", "type", "date",
                "duration", "time", "date_time", "is_lead", "cr_sync_status", "is_call_recording", "caller_name", "dcc"});
        cursor.addRow(new Object[]{"12", "", "9123456780", "9876543210", "Outgoing", "2024-03-05", "65", "09:15 AM",
                "2024-03-05 09:15:00", 1, null, "1", "Ravi Kumar", "101-2020-3030"});
        cursor.addRow(new Object[]{"x", "Ravi", "9123456780", "9876543210", "Incoming", "2024-03-05", "5", "", "", 0, null, "0", null, null});
        cursor.moveToFirst();

        CallLogDetailsItem call = CallLogParser.parseCallLog(cursor);
        assertEquals(12, call.getRecordId());
        assertEquals("Ravi Kumar", call.getName()); // blank name: the caller name is used
        assertEquals("9123456780", call.getPhoneNumber());
        assertEquals("9876543210", call.getSimPhoneNumber());
        assertEquals("Outgoing", call.getCallType());
        assertEquals(1, call.getLead());
        assertEquals(-1, call.getCountryCode()); // no country_code column in this query
        assertEquals("1", call.getIsCallRecording());
        assertEquals(call.getDateMillis() + 65_000, call.getEndTimeMillis());

        cursor.moveToNext();
        assertNull(CallLogParser.parseCallLog(cursor)); // a non-numeric id drops the row
    }
}
