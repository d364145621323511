package app.calllog.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.workmanager.WorkScheduler.CompressWorkChecker;
import app.call.util.CallFormatUtils;
import app.call.util.NullChecksKt;
import app.call.util.CallUtils;
import app.call.util.AppConstants;
import app.call.util.FormatUtilsKt;
import app.model.CallLogDetailsItem;
import app.model.ContactDetailsItem;
import app.model.SimDetails;
import app.parser.CallLogParser;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Range lint check is suppressed because getColumnIndex is passed straight to the getters. A
 * missing column therefore fails at run time, not at build time.
 */
@SuppressLint("Range")
public class CallLogDbHelper extends SQLiteOpenHelper {
    private static CallLogDbHelper instance;
    private final Context context;


    public List<CallLogDetailsItem> getLatestCallLogByNumber(String num) {
        List<CallLogDetailsItem> callLogDetailsItemList = new ArrayList<>();
        String query = "Select * from CallLog WHERE phone_number LIKE ? ORDER BY date_time DESC LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        // The number is wrapped in % wildcards, so any stored number containing num matches. For
        // example, "12345" matches "+9112345". LIMIT 1 means the list holds at most the single
        // most recent call.
        try (Cursor cursor = db.rawQuery(query, new String[]{"%" + num + "%"})) {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            CallLogDetailsItem callLogDetailsItem = CallLogParser.parseCallLog(cursor);
                            if (callLogDetailsItem != null) callLogDetailsItemList.add(callLogDetailsItem);
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return callLogDetailsItemList;
    }

    public ArrayList<ContactDetailsItem> getFrequentContacts() {
        try {
            // The first branch counts the calls per number, taking the contact name unless it is
            // missing or 'Unknown'. The second branch adds contacts that were never called, with
            // count 0. Sorting by count puts called numbers first. For example, a number called 3
            // times ranks above every uncalled contact.
            Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM (" +
                    "SELECT CASE WHEN t2.name ISNULL OR t2.name = 'Unknown' THEN t1.name ELSE t2.name END AS name," +
                    "t1.phone_number," +
                    "t1.country_code," +
                    "photo_uri," +
                    "COUNT(t1.phone_number) AS count " +
                    "FROM CallLog t1 LEFT JOIN contact_table t2 ON t2.phone_number = t1.phone_number " +
                    "GROUP BY t1.phone_number " +
                    "UNION ALL " +
                    " SELECT t1.name," +
                    "t1.phone_number," +
                    "t1.country_code," +
                    "t1.photo_uri," +
                    "0 AS count " +
                    "FROM contact_table t1 WHERE NOT EXISTS (SELECT phone_number FROM CallLog t2 WHERE t1.phone_number = t2.phone_number )) frequent_table ORDER BY count DESC", null);
            ArrayList<ContactDetailsItem> contactDetailsItems = new ArrayList<>();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            ContactDetailsItem contactDetailsItem = CallLogParser.parseContact(cursor);
                            if (contactDetailsItem != null) contactDetailsItems.add(contactDetailsItem);
                        } while (cursor.moveToNext());
                    }
                }
            }
            if (cursor != null) cursor.close();
            return contactDetailsItems;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // The CustomException is thrown and caught at once, so it only gets logged.
                // Callers get null on failure, not an empty list.
                throw new CustomException(e);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    // Counts numbers with a short outgoing call (two seconds or less) that no longer call to them followed within the range.
    public int countShortOutgoingCalls(String queryState, String startTime, String endTime, ArrayList<String> perAreaFilterContactList) {
        try {
            String query;
            if (queryState.equals("1")) {
                // With queryState "1", numbers in perAreaFilterContactList are left out. The count
                // is of distinct numbers that have an outgoing call of 2 seconds or less in the
                // range and no later call longer than 2 seconds in the same range. For example, a
                // 1 s outgoing call followed by a 40 s call to the same number is not counted. Two
                // 0 s calls with nothing longer after them count once.
                query = "SELECT COUNT(DISTINCT A.phone_number)" +
                        "FROM CallLog A " +
                        "WHERE A.date BETWEEN ? AND ? AND " +
                        "A.type = 'Outgoing' AND " +
                        "A.phone_number NOT IN (" + FormatUtilsKt.joinQuoted(perAreaFilterContactList) + ") AND CAST (A.duration AS INTEGER) <= 2 AND " +
                        "NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number " +
                        "AND B.date BETWEEN ? AND ? " +
                        "AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2)";
            } else {
                query = "SELECT COUNT(DISTINCT A.phone_number) " +
                        "FROM CallLog A " +
                        "WHERE A.date BETWEEN ? AND ? AND " +
                        "A.type = 'Outgoing' AND CAST (A.duration AS INTEGER) <= 2 AND " +
                        "NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number " +
                        "AND B.date BETWEEN ? AND ? " +
                        "AND A.date_time < B.date_time AND CAST (B.duration AS INTEGER) > 2)";
            }

            // The range is bound twice, in this order: first for the outer A.date filter, then for
            // the B.date filter in the subquery.
            Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{startTime, endTime, startTime, endTime});
            if (cursor != null && cursor.moveToFirst()) {
                // COUNT always yields exactly one row, so this returns 0, not the fallback, when
                // nothing matches.
                int result = Integer.parseInt(cursor.getString(0));
                cursor.close();
                return result;
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public long getTotalDuration(String state, String st, String et, ArrayList<String> perAreaFilterContactList) {
        // With no GROUP BY, the aggregate returns a single row. Column 1 is the SUM over all
        // matching calls. When no call matches, SUM is NULL, and the blank check keeps the result
        // at 0.
        String query = "SELECT duration , SUM(duration) as s FROM CallLog where type = ? AND date_time BETWEEN ? AND ? AND phone_number NOT IN (" + FormatUtilsKt.joinQuoted(perAreaFilterContactList) + ")";
        // This reads through the static instance rather than this.
        Cursor cursor = instance.getReadableDatabase().rawQuery(query, new String[]{state, st, et});
        long sumt = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    boolean hasNext;
                    do {
                        try {
                            String duration = cursor.getString(1);
                            if (!CallUtils.isBlankText(duration)) {
                                // The assignment does not accumulate. The single aggregate row
                                // already holds the total. For example, durations 30 and 45 give s
                                // = 75.
                                sumt = Long.parseLong(cursor.getString(1));
                            }
                            hasNext = cursor.moveToNext();
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    } while (hasNext);
                }
            }
        }
        if (cursor != null) cursor.close();
        return sumt;
    }

    public List<CallLogDetailsItem> getCorruptCallLogsByNumber(String num) {
        List<CallLogDetailsItem> callLogDetailsItemList = new ArrayList<>();
        try {
            // This uses the same partial match and single newest row as the CallLog lookup, but
            // reads Corrupt_CallLog through parseCallLogDetail.
            String query = "Select * from Corrupt_CallLog WHERE phone_number LIKE ? ORDER BY date_time DESC LIMIT 1";
            Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{"%" + num + "%"});
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    CallLogDetailsItem callLogDetailsItem = CallLogParser.parseCallLogDetail(cursor);
                    if (callLogDetailsItem != null) callLogDetailsItemList.add(callLogDetailsItem);
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs on every call, whether or not the query succeeded or found rows.
        reportError(context, "DbHelper>> getCallLogSearchByNumberFromCruptTable");
        return callLogDetailsItemList;
    }

    public List<CallLogDetailsItem> getTopCallStatistics(String queryState, String queryType, int len,
                                                         String queryStartTime, String queryEndTime,
                                                         ArrayList<String> perAreaFilterContactList) {
        String query = "";
        try {
            if (queryState.equals("1")) {
                // With queryState "1", the exclusion list applies. Rows are grouped per number,
                // and the most-called numbers come first, up to len rows. len is an int, so it is
                // concatenated as a number.
                query = "SELECT T1.id,CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END AS name," +
                        "T1.phone_number,date,duration,type,time,T1.country_code," +
                        "COUNT(T1.phone_number) AS count,SUM(duration) AS sum_duration " +
                        "FROM CallLog T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number " +
                        "WHERE type = ? AND date BETWEEN ? AND ? " +
                        "AND T1.phone_number NOT IN (" + FormatUtilsKt.joinQuoted(perAreaFilterContactList) + ") " +
                        "GROUP BY T1.phone_number " +
                        "ORDER BY count DESC LIMIT " + len;

            } else {
                query = "SELECT T1.id,CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END AS name," +
                        "T1.phone_number,date,duration,type,time,T1.country_code," +
                        "COUNT(T1.phone_number) AS count,SUM(duration) AS sum_duration " +
                        "FROM CallLog T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number " +
                        "WHERE type = ? AND date BETWEEN ? AND ? " +
                        "GROUP BY T1.phone_number " +
                        "ORDER BY count  DESC LIMIT " + len;
            }

            Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{queryType, queryStartTime, queryEndTime});
            List<CallLogDetailsItem> callLogDetailsItemList = new ArrayList<>();
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    CallLogDetailsItem callLogDetailsItem = CallLogParser.parseCallLog(cursor);
                    if (callLogDetailsItem != null) {
                        // count and sum_duration are read by their aliases. They are set only on
                        // items the parser returned non-null.
                        callLogDetailsItem.setCount(cursor.getString(cursor.getColumnIndex("count")));
                        callLogDetailsItem.setDurationList(cursor.getString(cursor.getColumnIndex("sum_duration")));
                        callLogDetailsItemList.add(callLogDetailsItem);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
            return callLogDetailsItemList;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // On failure the query text goes into the logged exception and null is returned.
                // Callers must tell null apart from an empty list.
                throw new CustomException("querySta:-" + queryState + "\t query:=" + query, e);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    public List<CallLogDetailsItem> getCallRecordings(int len, int from, int duration) {
        List<CallLogDetailsItem> callLogDetailsItemList = new ArrayList<>();
        try {
            // Only calls on SIMs with recording turned on are kept, and only those whose date_time
            // lies within that SIM's recording start and end times. Because the WHERE clause tests
            // S1.is_call_recording = '1', the LEFT JOIN behaves like an inner join.
            String query = "SELECT T1.id,(CASE WHEN T1.is_lead = '1' OR " +
                    "T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END) AS name," +
                    "T1.phone_number,T1.sim_number," +
                    "date,duration," +
                    "type,time,date_time," +
                    "T1.country_code,T1.is_lead," +
                    "notes,cr_sync_status,cr_source_path,cr_web_url,IFNULL(S1.is_call_recording,'0') AS is_call_recording" +
                    " FROM CallLog T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number " +
                    "LEFT JOIN user_sim_details S1 ON S1.sim_number = T1.sim_number " +
                    "WHERE S1.is_call_recording = '1' AND T1.date_time BETWEEN S1.call_recording_start_time AND S1.call_recording_end_time AND " +
                    "T1.type IN ('Outgoing','Incoming') AND T1.duration" +
                    " >= CAST('" + (duration <= -1 ? 0 : duration) + "' as INTEGER) AND ( T1." + "cr_sync_status" +
                    " IS NULL OR T1." + "cr_sync_status" + " = '' OR T1." + "cr_sync_status" + " = '" + AppConstants.CloudStatus.NOT_FOUND.name() + "' " +
                    "OR T1." + "cr_sync_status" + " = '" + AppConstants.CloudStatus.CON_COM_FAILED.name() + "') " +
                    "AND ( T1." + "cr_compress_path" + " IS NULL OR T1." + "cr_compress_path" + " = '')"
                    + (CompressWorkChecker.isWorkScheduled(context, "CompressWork") ? " AND (T1.cr_source_path IS NULL OR T1.cr_source_path = '' OR (CASE WHEN T1.cr_source_path like '%com.google.android.dialer.files%' THEN '0' ELSE '1' END ))" : "")
                    + " ORDER BY T1." + "date_time" + " DESC LIMIT " + len
                    + " OFFSET " + from;
            // Every value is inlined into the SQL, so no bind arguments are passed.
            Cursor cursor = this.getReadableDatabase().rawQuery(query, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            CallLogDetailsItem callLogDetailsItem = CallLogParser.parseCallLog(cursor);
                            if (callLogDetailsItem != null)
                                callLogDetailsItemList.add(callLogDetailsItem);
                        } while (cursor.moveToNext());
                    }
                }
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return callLogDetailsItemList;
    }

    public String getEarliestCallDate() {
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor cursor =
                     db.rawQuery("Select MIN(date) from CallLog", null)) {
            if (cursor != null) {
                // MIN always returns one row. Its value is null when CallLog is empty, so null can
                // come back either way.
                if (cursor.moveToLast()) {
                    String date = cursor.getString(0);
                    String logMsg = "DATE" + date;
                    return date;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<CallLogDetailsItem> getCallLogsInRange(String st, String et, ArrayList<String> perAreaFilterContactList) {
        List<CallLogDetailsItem> callLogDetailsItemList = new ArrayList<>();
        String query = "Select * from CallLog where date_time BETWEEN ? AND ? AND phone_number NOT IN (" + FormatUtilsKt.joinQuoted(perAreaFilterContactList) + ")";
        Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{st, et});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        CallLogDetailsItem callLogDetailsItem = new CallLogDetailsItem();
                        // id is read as text and parsed, so a non-numeric id throws in the same
                        // way.
                        callLogDetailsItem.setRecordId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
                        callLogDetailsItem.setName(cursor.getString(cursor.getColumnIndex("name")));
                        callLogDetailsItem.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
                        callLogDetailsItem.setSimPhoneNumber(cursor.getString(cursor.getColumnIndex("sim_number")));
                        callLogDetailsItem.setDate(cursor.getString(cursor.getColumnIndex("date")));
                        // A null or non-numeric duration makes parseLong throw. Nothing here
                        // catches it, so it reaches the caller and the cursor stays open.
                        long duration = Long.parseLong(cursor.getString(cursor.getColumnIndex("duration")));
                        callLogDetailsItem.setDuration(CallFormatUtils.formatDuration(duration));
                        callLogDetailsItem.setCallType(cursor.getString(cursor.getColumnIndex("type")));
                        callLogDetailsItem.setTime(cursor.getString(cursor.getColumnIndex("time")));
                        callLogDetailsItem.setCountryCode(cursor.getInt(cursor.getColumnIndex("country_code")));
                        callLogDetailsItemList.add(callLogDetailsItem);
                    } while (cursor.moveToNext());
                }
            }
        }
        if (cursor != null) cursor.close();
        return callLogDetailsItemList;
    }

    public List<CallLogDetailsItem> getCallLogsInRangeReversed(String st, String et, ArrayList<String> perAreaFilterContactList) {
        List<CallLogDetailsItem> callLogDetailsItemList = new ArrayList<>();
        String query = "SELECT T1.id,CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END AS name," +
                "T1.phone_number,sim_number,date,duration,type,time,date_time,T1.country_code " +
                "FROM CallLog T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number " +
                "WHERE date_time BETWEEN ? AND ? AND T1.phone_number NOT IN " +
                "(" + FormatUtilsKt.joinQuoted(perAreaFilterContactList) + ") ORDER BY date_time DESC ";
        // logMessage is built but never used.
        String logMessage = "getCallRecord  " + query;
        Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{st, et});
        // Walk from the last row back, giving the list in ascending date order
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToLast()) {
            do {
                try {
                    // A row that fails to parse is logged and skipped, so the rest of the list
                    // still fills.
                    CallLogDetailsItem callLogDetailsItem = CallLogParser.parseCallLog(cursor);
                    if (callLogDetailsItem != null) callLogDetailsItemList.add(callLogDetailsItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToPrevious());
        }
        if (cursor != null) cursor.close();
        return callLogDetailsItemList;
    }

    public int countCallLogs(String queryPhoneNo, String queryStartTime, String queryEndTime) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query;
        String[] args;
        // All three arguments must be non-null, since each one is trimmed. The filters match on
        // sim_number and modify_time, not on phone_number or date_time. ORDER BY has no effect on
        // a one-row COUNT.
        if (queryPhoneNo.trim().length() > 0 && queryStartTime.trim().length() > 0 && queryEndTime.trim().length() > 0) {
            query = "SELECT COUNT(*) FROM CallLog WHERE sim_number = ? AND modify_time BETWEEN ? AND ? " +
                    "ORDER BY sim_number";
            args = new String[]{queryPhoneNo, queryStartTime, queryEndTime};
        } else if (queryPhoneNo.trim().length() > 0) {
            query = "SELECT COUNT(*) FROM CallLog WHERE sim_number = ? ORDER BY sim_number";
            args = new String[]{queryPhoneNo};
        } else if (queryStartTime.trim().length() > 0 && queryEndTime.trim().length() > 0) {
            query = "SELECT COUNT(*) FROM CallLog WHERE modify_time BETWEEN ? AND ? ORDER BY sim_number";
            args = new String[]{queryStartTime, queryEndTime};
        } else {
            query = "SELECT COUNT(*) FROM CallLog ORDER BY sim_number";
            args = null;
        }

        // The count stays 0 unless the non-empty callback runs. It is an AtomicInteger so that the
        // lambda can set it.
        AtomicInteger count = new AtomicInteger();
        try (Cursor cursor = db.rawQuery(query, args)) {
            NullChecksKt.ifCursorNotEmpty(cursor, c -> {
                count.set(c.getInt(0));
                c.close();
                return null;
            }, this::getEmptyResult, CallLogDbHelper.this::releaseCursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count.get();
    }

    public List<SimDetails> getAllSimDetails() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM user_sim_details", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    List<SimDetails> simDetailsList = new ArrayList<>();
                    do {
                        SimDetails simDetails = CallLogParser.parseSimCard(cursor);
                        if (simDetails != null) simDetailsList.add(simDetails);
                    } while (cursor.moveToNext());
                    cursor.close();
                    return simDetailsList;
                }
            }
        }
        if (cursor != null) cursor.close();
        // null, not an empty list, is returned when user_sim_details has no rows.
        return null;
    }

    public List<CallLogDetailsItem> getCallHistoryForNumber(String number, String type) {
        List<CallLogDetailsItem> callLogDetailsItemList = new ArrayList<>();
        String query;
        String[] args;
        // Only the exact string "All" skips the type filter. Any other value is matched against
        // type as given.
        if (type.equals("All")) {
            // Only date, time, type and duration are selected, so parseCallLog must cope with the
            // other columns being absent.
            query = "Select date,time,type,duration from CallLog where phone_number = ? ORDER BY date_time DESC ";
            args = new String[]{number};
        } else {
            query = "Select date,time,type,duration from CallLog where phone_number = ? AND type = ? ORDER BY date_time DESC ";
            args = new String[]{number, type};
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, args);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        CallLogDetailsItem callLogDetailsItem = CallLogParser.parseCallLog(cursor);
                        if (callLogDetailsItem != null) callLogDetailsItemList.add(callLogDetailsItem);
                    } while (cursor.moveToNext());
                }
            }
        }
        if (cursor != null) cursor.close();
        return callLogDetailsItemList;
    }

    public int getCallLogCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select COUNT(*) from CallLog", null);
        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // COUNT(*) always yields one row, so an empty table gives 0.
                if (cursor.moveToFirst()) count = Integer.parseInt(cursor.getString(0));
            }
        }
        if (cursor != null) cursor.close();
        return count;
    }
}
