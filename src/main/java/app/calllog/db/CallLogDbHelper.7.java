package app.calllog.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.call.util.AppConstants;
import app.call.util.CallUtils;
import app.call.util.FormatUtilsKt;
import app.model.CallLogDetailsItem;
import app.model.CallLogEntry;
import app.parser.CallLogParser;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.workmanager.WorkScheduler;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("Range")
public class CallLogDbHelper extends SQLiteOpenHelper {

    private final Context context;

    public List<CallLogEntry> queryOutgoingCallNumbers(String callType,
                                                String sortDate,
                                                String onDate,
                                                ArrayList<String> contactsArrayList,
                                                int limitCount,
                                                int offset) {
        List<CallLogEntry> outgoingList = new ArrayList<>();
        Cursor outGoingCallLogs = null;
        try {
            String mainQuery;
            List<String> mainArgs = new ArrayList<>();

            switch (callType) {
                case "1":
                    // Picks numbers whose outgoing calls lasted at most 2 seconds and that have no
                    // later call longer than 2 seconds. The contact filter's "?" marks come first
                    // in the string, so the contact values are the only bind arguments here.
                    mainQuery = "SELECT DISTINCT A.phone_number FROM (SELECT * FROM CallLog c ORDER BY c.date_time DESC) A WHERE A.type = 'Outgoing' AND phone_number NOT IN (" + placeholders(contactsArrayList) + ") AND CAST (duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2) ORDER BY date_time DESC LIMIT " + limitCount + " OFFSET " + offset;
                    if (contactsArrayList != null) mainArgs.addAll(contactsArrayList);
                    break;

                case "2":
                    // The same date pair is bound twice, once for the outer rows and once for the
                    // NOT EXISTS subquery, so a later long call outside the range does not exclude
                    // the number.
                    mainQuery = "SELECT DISTINCT A.phone_number FROM (SELECT * FROM CallLog c ORDER BY c.date_time DESC) A WHERE A.date BETWEEN ? AND ? AND type = 'Outgoing' AND CAST (duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND B.date BETWEEN ? AND ? AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2)  ORDER BY date_time DESC LIMIT " + limitCount + " OFFSET " + offset;
                    mainArgs.add(sortDate);
                    mainArgs.add(onDate);
                    mainArgs.add(sortDate);
                    mainArgs.add(onDate);
                    break;

                case "3":
                    // Bind order must follow the "?" order in the string: two dates, then one
                    // value per contact, then the two dates for the subquery. Reordering the adds
                    // below shifts every argument onto the wrong placeholder.
                    mainQuery = "SELECT DISTINCT A.phone_number FROM (SELECT * FROM CallLog c ORDER BY c.date_time DESC) A WHERE A.date BETWEEN ? AND ? AND type = 'Outgoing' AND A.phone_number NOT IN (" + placeholders(contactsArrayList) + ") AND CAST (duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND B.date BETWEEN ? AND ? AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2)   ORDER BY date_time DESC LIMIT " + limitCount + " OFFSET " + offset;
                    mainArgs.add(sortDate);
                    mainArgs.add(onDate);
                    if (contactsArrayList != null) mainArgs.addAll(contactsArrayList);
                    mainArgs.add(sortDate);
                    mainArgs.add(onDate);
                    break;

                default:
                    mainQuery = "SELECT DISTINCT A.phone_number FROM (SELECT * FROM CallLog c ORDER BY c.date_time DESC) A WHERE A.type = 'Outgoing' AND CAST (duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2)  ORDER BY date_time DESC LIMIT " + limitCount + " OFFSET " + offset;
                    break;
            }

            SQLiteDatabase outgoingDB = this.getReadableDatabase();
            outGoingCallLogs = outgoingDB.rawQuery(mainQuery, mainArgs.toArray(new String[0]));
            if (outGoingCallLogs != null && outGoingCallLogs.getCount() > 0) {
                if (outGoingCallLogs.moveToFirst()) {
                    do {
                        final CallLogEntry callLogEntry = new CallLogEntry();
                        callLogEntry.setPhoneNumber(outGoingCallLogs.getString(outGoingCallLogs.getColumnIndex("phone_number")));
                        Cursor sameNumberCursor = null;

                        try {
                            String query = "";
                            char typeIndex = 65535;
                            // The hash checks mirror the outer switch on callType: hash 49, 50 and
                            // 51 are the hashes of "1", "2" and "3", and equals() confirms the
                            // match. "3" maps to 0 and "2" to 1, which pick the date-ranged detail
                            // query; "1" maps to 2 and any other value stays 65535, and both fall
                            // to the unranged default.
                            int hashCode = callType.hashCode();
                            if (hashCode != 49) {
                                if (hashCode != 50) {
                                    if (hashCode == 51 && callType.equals("3")) {
                                        typeIndex = 0;
                                    }
                                } else if (callType.equals("2")) {
                                    typeIndex = 1;
                                }
                            } else if (callType.equals("1")) {
                                typeIndex = 2;
                            }
                            List<String> queryArgs = new ArrayList<>();
                            queryArgs.add(callLogEntry.getPhoneNumber());
                            switch (typeIndex) {
                                case 0:
                                    query = "SELECT * FROM CallLog A WHERE A.phone_number=? AND A.date BETWEEN ? AND ? AND type = 'Outgoing' AND CAST (duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND B.date BETWEEN ? AND ? AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2)  ORDER BY date_time DESC ";
                                    queryArgs.add(sortDate);
                                    queryArgs.add(onDate);
                                    queryArgs.add(sortDate);
                                    queryArgs.add(onDate);
                                    break;

                                case 1:
                                    query = "SELECT * FROM CallLog A WHERE A.phone_number=? AND A.date BETWEEN ? AND ? AND type = 'Outgoing' AND CAST (duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND B.date BETWEEN ? AND ? AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2) ORDER BY date_time DESC ";
                                    queryArgs.add(sortDate);
                                    queryArgs.add(onDate);
                                    queryArgs.add(sortDate);
                                    queryArgs.add(onDate);
                                    break;

                                default:
                                    query = "SELECT * FROM CallLog A WHERE A.phone_number=? AND A.type = 'Outgoing' AND CAST (duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2) ORDER BY date_time DESC ";
                                    break;
                            }
                            // Runs once per number from the outer cursor, so a page of N numbers
                            // costs N+1 queries. A number is added to the result only when this
                            // query returns a row, so the returned list can be shorter than
                            // limitCount.
                            sameNumberCursor = outgoingDB.rawQuery(query, queryArgs.toArray(new String[0])); // FOR EXTRA DATA (NAME & COUNTRY CODE)
                            if (sameNumberCursor != null && sameNumberCursor.getCount() > 0) {
                                if (sameNumberCursor.moveToFirst()) {
                                    // Name, SIM and country code are taken from the newest
                                    // matching row, because the query sorts by date_time DESC.
                                    callLogEntry.setName(sameNumberCursor.getString(sameNumberCursor.getColumnIndex("name")));
                                    callLogEntry.setSelected(false);
                                    callLogEntry.setSimNumber(sameNumberCursor.getString(sameNumberCursor.getColumnIndex("sim_number")));
                                    callLogEntry.setCountryCode(sameNumberCursor.getInt(sameNumberCursor.getColumnIndex("country_code")));
                                    final ArrayList<CallLogDetailsItem> dialedCallsArrayList = new ArrayList<>();
                                    do {
                                        CallLogDetailsItem item = CallLogParser.parseCallLog(sameNumberCursor);
                                        if (item != null) dialedCallsArrayList.add(item);
                                    } while (sameNumberCursor.moveToNext());
                                    callLogEntry.setCallLogs(dialedCallsArrayList);
                                    outgoingList.add(callLogEntry);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The inner cursor is closed outside the try, so it is released even when
                        // parsing a row throws and skips the rest of this number.
                        if (sameNumberCursor != null) {
                            sameNumberCursor.close();
                        }

                    } while (outGoingCallLogs.moveToNext());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (outGoingCallLogs != null) {
            try {
                outGoingCallLogs.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return outgoingList;
    }

    public int countCallLogsAtDateTime(String dateTime) {
        int callLogCount = 0;

        String query = "SELECT COUNT(*) FROM CallLog WHERE date_time = ?";
        Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{dateTime});

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                // COUNT(*) always returns exactly one row, so the 0 default is only kept if the
                // cursor is null.
                callLogCount = Integer.parseInt(cursor.getString(0));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return callLogCount;
    }

    public List<CallLogDetailsItem> getCallLogsByType(String callType, String orderType, int limit, int offset) {
        List<CallLogDetailsItem> callLogList = new ArrayList<>();
        try {

            // The displayed name is the logged name when the call is a lead or the contact is
            // missing or "Unknown"; otherwise the saved contact name wins. is_call_recording is
            // '1' only when recording is on for the SIM and either the upload status is
            // SUCCESS/DELETED or the call time falls within the SIM's recording window.
            String query = "SELECT T1.id,(CASE WHEN T1.is_lead = '1' OR T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END) AS name," +
                    "T1.phone_number,T1.sim_number,date,duration,type,time,date_time,T1.country_code,T1.is_lead,"
                    + "notes,cr_sync_status,cr_source_path,cr_compress_path,cr_web_url, " +
                    "S1.dcc,(CASE WHEN S1.is_call_recording = '1' AND (T1.cr_sync_status"
                    + " IN('" + AppConstants.CloudStatus.SUCCESS + "','" + AppConstants.CloudStatus.DELETED + "') "
                    + "OR (T1.date_time BETWEEN S1.call_recording_start_time"
                    + " AND S1.call_recording_end_time))  THEN '1' ELSE '0' END ) AS is_call_recording" +
                    " FROM CallLog T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number" +
                    " LEFT JOIN user_sim_details S1 ON S1.sim_number = T1.sim_number" +
                    " WHERE type = ?" + " ORDER BY date_time " + sortDirection(orderType) + " LIMIT " + limit + " OFFSET " + offset;

            Cursor callLogsCursor = this.getReadableDatabase().rawQuery(query, new String[]{callType});
            if (callLogsCursor != null && callLogsCursor.getCount() > 0) {
                if (callLogsCursor.moveToFirst()) {
                    do {
                        CallLogDetailsItem item = CallLogParser.parseCallLog(callLogsCursor);
                        if (item != null) {
                            // This relies on the CASE expression always producing '1' or '0',
                            // never NULL; otherwise equals() would throw here and the catch would
                            // drop the whole page.
                            if (callLogsCursor.getString(callLogsCursor.getColumnIndex("is_call_recording")).equals("1")) {
                                applyCallRecordingStatus(item);
                            }
                            callLogList.add(item);
                        }
                    } while (callLogsCursor.moveToNext());
                }
            }

            if (callLogsCursor != null)
                callLogsCursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return callLogList;
    }

    /**
     * Counts calls of the given type within the range that lasted longer than 0 seconds. When
     * isIncludeFriend is "1", the given contacts are excluded. An empty or null list makes the
     * clause "NOT IN ()", which SQLite accepts and treats as excluding nothing.
     */
    public long countCallLogsInRange(String isIncludeFriend, String callType, String dateFrom, String dateTo, ArrayList<String> includedContacts) {
        long callLogCount = 0;

        String query = "";
        List<String> queryArgs = new ArrayList<>();
        queryArgs.add(callType);
        queryArgs.add(dateFrom);
        queryArgs.add(dateTo);
        if (isIncludeFriend.equals("1")) {
            query = "SELECT * FROM CallLog WHERE type = ? AND date BETWEEN ? AND ? AND CAST (duration AS INTEGER) > 0 AND phone_number NOT IN (" + placeholders(includedContacts) + ")";
            if (includedContacts != null) queryArgs.addAll(includedContacts);
        } else {
            query = "SELECT * FROM CallLog WHERE type = ? AND date BETWEEN ? AND ? AND CAST (duration AS INTEGER) > 0 ";
        }

        // The count is cursor.getCount(), so every matching row is loaded just to be counted.
        Cursor cursor = this.getWritableDatabase().rawQuery(query, queryArgs.toArray(new String[0]));

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                callLogCount = cursor.getCount();
                cursor.close();
                return callLogCount;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return callLogCount;
    }

    public List<CallLogDetailsItem> getCallLogsOrdered(String orderBy, int limit, int offset) {
        List<CallLogDetailsItem> allCallLogList = new ArrayList<>();

        try {

            String callLogQuery = "SELECT T1.id,(CASE WHEN T1.is_lead = '1' OR T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END) AS name," +
                    "T1.phone_number,T1.sim_number,date,duration,type,time,date_time,T1.country_code,T1.is_lead,"
                    + "notes,cr_sync_status,cr_source_path,cr_compress_path,cr_web_url, " +
                    "S1.dcc,(CASE WHEN S1.is_call_recording = '1' AND (T1.cr_sync_status IN('" + AppConstants.CloudStatus.SUCCESS + "','" + AppConstants.CloudStatus.DELETED + "') " +
                    "OR (T1.date_time BETWEEN S1.call_recording_start_time AND S1.call_recording_end_time))  THEN '1' ELSE '0' END ) AS is_call_recording FROM CallLog T1 " +
                    "LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number LEFT JOIN user_sim_details S1 ON S1.sim_number = T1.sim_number ORDER BY date_time " + sortDirection(orderBy) + " LIMIT " + limit + " OFFSET " + offset;

            Cursor cursor = this.getReadableDatabase().rawQuery(callLogQuery, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        CallLogDetailsItem item = CallLogParser.parseCallLog(cursor);
                        if (item != null) {
                            if (cursor.getString(cursor.getColumnIndex("is_call_recording")).equals("1")) {
                                applyCallRecordingStatus(item);
                            }
                            allCallLogList.add(item);
                        }

                    } while (cursor.moveToNext());
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return allCallLogList;
    }

    public String findCallDateInRange(String phoneNumber, String dateFrom, String dateTo) {
        String resultDate = "";

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        SQLiteDatabase db = this.getReadableDatabase();
        String query;
        String queryArg;

        // Numbers with 7 or more characters are matched by substring, so numbers with and without
        // a country prefix both match. For example, "9876543" matches "+919876543210". Shorter
        // input must match exactly, to avoid matching many unrelated numbers.
        if (phoneNumber.trim().length() >= 7) {
            query = "Select * from CallLog where phone_number LIKE ? ORDER BY date_time ASC ";
            queryArg = "%" + phoneNumber + "%";
        } else {
            query = "Select * from CallLog where phone_number = ? ORDER BY date_time ASC ";
            queryArg = phoneNumber;
        }


        Cursor cursor = db.rawQuery(query, new String[]{queryArg});
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        final Date callDate = dateFormat.parse(cursor.getString(cursor.getColumnIndex("date")));
                        if (callDate != null) {
                            // Both ends of the range are inclusive. Rows are scanned oldest first
                            // and each match overwrites the last, so the date returned is the
                            // latest in the range. Unparseable dates are skipped one row at a time
                            // by the inner catch.
                            if ((callDate.after(dateFormat.parse(dateFrom)) && callDate.before(dateFormat.parse(dateTo))) || callDate.equals(dateFormat.parse(dateFrom)) || callDate.equals(dateFormat.parse(dateTo))) {
                                resultDate = cursor.getString(cursor.getColumnIndex("date"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        // An empty result is reported as null, never as "".
        if (resultDate != null && !resultDate.equals(""))
            return resultDate;
        else
            return null;
    }


    /**
     * Selects answered incoming or outgoing calls at exactly dateTime, inside the SIM's recording
     * window, that have no compressed file yet, and whose upload status is empty, NOT_FOUND or
     * CON_COM_FAILED. A blank dateTime is logged and gives an empty list with no query run.
     */
    public List<CallLogDetailsItem> getCallLogsNeedingRecordingAttach(String dateTime, String isSyncWithServer) {
        List<CallLogDetailsItem> recommendedLogList = new ArrayList<>();
        if (CallUtils.isBlankText(dateTime)) {
            ErrorLogger.logError(context, "getRecommendedCallLogsForToAttachCallRecording >>> passed dateTime is null", new NullPointerException(), true);
            return recommendedLogList;
        }

        try {
            String query =

                    "SELECT T1.id,(CASE WHEN T1.is_lead = '1' OR T2.name ISNULL" +
                            " OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END)" +
                            " AS name," +

                            "T1.phone_number,T1.sim_number,date," +
                            "duration,type,time,date_time," +
                            "T1.country_code,T1.is_lead,notes,cr_sync_status,cr_source_path,cr_web_url," +
                            "IFNULL(S1.is_call_recording,'0') AS is_call_recording FROM CallLog" +
                            " T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number" +
                            " LEFT JOIN user_sim_details S1 ON S1.sim_number = T1.sim_number" +
                            " WHERE S1.is_call_recording = '1' AND T1.date_time" +
                            " BETWEEN S1.call_recording_start_time " +
                            "AND S1.call_recording_end_time " +
                            "AND T1.type IN ('Outgoing','Incoming') AND T1.duration" +
                            " > 0 AND ( T1.cr_sync_status IS NULL OR T1.cr_sync_status = '' OR T1.cr_sync_status = '" + AppConstants.CloudStatus.NOT_FOUND.name() + "' OR T1.cr_sync_status = '" + AppConstants.CloudStatus.CON_COM_FAILED.name() + "') AND ( T1.cr_compress_path IS NULL OR T1.cr_compress_path = '')" +
                            (!WorkScheduler.CompressWorkChecker.isWorkRunning(context, "CompressWork")
                                    ? ""
                                    : " AND (T1.cr_source_path IS NULL OR T1.cr_source_path = '' " +
                                    "OR (CASE WHEN T1.cr_source_path like '%com.google.android.dialer.files%' THEN '0' ELSE '1' END )" + ")") +


                            " AND T1.date_time = ?" +
                            " ORDER BY T1.date_time DESC ";


            Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{dateTime});

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        CallLogDetailsItem item = CallLogParser.parseCallLog(cursor);
                        if (item != null) recommendedLogList.add(item);
                    } while (cursor.moveToNext());
                }
            }

            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return recommendedLogList;
    }

    /**
     * Builds one "?" per value, joined by commas. For example, 3 values give "?,?,?". Null or
     * empty gives "", and callers add the same values as bind arguments in the same position.
     */
    private static String placeholders(List<String> values) {
        StringBuilder builder = new StringBuilder();
        int size = values == null ? 0 : values.size();
        for (int i = 0; i < size; i++) {
            if (i > 0) builder.append(',');
            builder.append('?');
        }
        return builder.toString();
    }

    /**
     * Only a trimmed, case-insensitive "DESC" gives descending order; null or any other text gives
     * "ASC". For example, " desc " gives "DESC".
     */
    private static String sortDirection(String order) {
        return order != null && "DESC".equalsIgnoreCase(order.trim()) ? "DESC" : "ASC";
    }

}
