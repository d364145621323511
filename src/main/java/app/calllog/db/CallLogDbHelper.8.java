package app.calllog.db;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.CallLogDetailsItem;
import app.model.SimDetails;
import app.parser.CallLogParser;
import app.call.util.AppConstants;
import app.call.util.CallUtils;
import app.call.util.FormatUtilsKt;
import com.google.i18n.phonenumbers.c;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("Range")
public class CallLogDbHelper extends SQLiteOpenHelper {

    c phoneNumberUtil;

    //Get Selected Call Log by ID
    public CallLogDetailsItem getCallLogById(String id) {
        CallLogDetailsItem callLogDetailsItem = null;
        try {
            // A lead row, or a missing or "Unknown" contact, keeps the call log's own name;
            // otherwise the contact's name wins. The later "name" alias sits after T1.*, so a
            // lookup by column name may resolve to either column.
            String UPDATE_SQL = "SELECT T1.*,(CASE WHEN T1.is_lead = '1' OR T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END) AS name," +
                    "(CASE WHEN S1.is_call_recording = '1' AND (T1.cr_sync_status IN('" + AppConstants.CloudStatus.SUCCESS + "','" + AppConstants.CloudStatus.DELETED + "') " +
                    "OR (T1.date_time BETWEEN S1.call_recording_start_time AND S1.call_recording_end_time))  THEN '1' ELSE '0' END ) AS is_call_recording " +
                    "FROM CallLog T1  LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number " +
                    "LEFT JOIN user_sim_details S1 ON S1.sim_number = T1.sim_number " +
                    "WHERE T1.id = ?";

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(UPDATE_SQL, new String[]{String.valueOf(id)});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // Each pass overwrites the item, so if several rows shared the id, the last
                    // one would be returned.
                    do {
                        callLogDetailsItem = CallLogParser.parseCallLog(cursor);
                        if (callLogDetailsItem != null && cursor.getString(cursor.getColumnIndex("is_call_recording")).equals("1")) {
                            applyCallRecordingStatus(callLogDetailsItem);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                return callLogDetailsItem;
            } else {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null when no row matches or the query throws.
        return null;
    }

    /**
     * Returns the number of rows in user_sim_details, and 0 when the table is empty.
     */
    public int getSimDetailsCount() {
        Cursor cursor;
        String Query = "SELECT * FROM user_sim_details";
        SQLiteDatabase db = this.getReadableDatabase();
        cursor = db.rawQuery(Query, null);
        if (cursor != null && cursor.moveToFirst()) {
            int simDetailsCount = cursor.getCount();
            cursor.close();
            return simDetailsCount;
        }
        if (cursor != null) {
            cursor.close();
        }
        return 0;
    }

    /**
     * The count is the number of matching rows fetched, with excluded numbers skipped. With no
     * matches, or an empty cursor, the result stays 0.
     */
    public long countCallsByType(String type, String startDate, String endDate, ArrayList<String> excludedNumbers) {
        long count = 0;
        Cursor c;
        String selectCallNumberSqlCountBy_date = "Select * from CallLog where "
                + "type = ? "
                + "AND date_time BETWEEN ? AND ? "
                + "AND phone_number NOT IN (" + bindPlaceholders(excludedNumbers) + ")";
        ArrayList<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(type));
        selectionArgs.add(String.valueOf(startDate));
        selectionArgs.add(String.valueOf(endDate));
        addBindArgs(selectionArgs, excludedNumbers);

        SQLiteDatabase db = this.getReadableDatabase();
        c = db.rawQuery(selectCallNumberSqlCountBy_date, selectionArgs.toArray(new String[0]));
        if (c != null && c.getCount() > 0 && c.moveToFirst()) {
            count = c.getCount();
        }
        if (c != null) {
            c.close();
        }
        return count;
    }

    /**
     * "1" in isDefaultExcluded appends the exclusion filter and binds its values after the type
     * and dates. Filtering is on date but ordering is on date_time, newest first.
     */
    public ArrayList<CallLogDetailsItem> getCallDetailsByType(String type, String startDate, String endDate, ArrayList<String> excludedNumbers, String isDefaultExcluded) {
        String SELECT_SQL;
        ArrayList<CallLogDetailsItem> calllog_details_type = new ArrayList<>();

        ArrayList<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(type));
        selectionArgs.add(String.valueOf(startDate));
        selectionArgs.add(String.valueOf(endDate));

        // equals is called on the argument, so a null here throws before any query runs.
        if (isDefaultExcluded.equals("1")) {
            SELECT_SQL = "SELECT CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END AS name," +
                    "T1.phone_number,date,duration,type,time,T1.country_code FROM CallLog" +
                    " T1 LEFT JOIN contact_table" +
                    " T2 ON T2.phone_number = T1.phone_number WHERE type = ? " +
                    "AND date BETWEEN ? AND ? " +
                    "AND T1.phone_number NOT IN (" + bindPlaceholders(excludedNumbers) + ") " +
                    "ORDER BY date_time DESC ";
            addBindArgs(selectionArgs, excludedNumbers);

        } else {
            SELECT_SQL = "SELECT CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END AS name," +
                    "T1.phone_number,date,duration,type,time,T1.country_code FROM CallLog" +
                    " T1 LEFT JOIN contact_table" +
                    " T2 ON T2.phone_number = T1.phone_number WHERE type = ? " +
                    "AND date BETWEEN ? AND ? " +
                    "ORDER BY date_time DESC ";
        }
        SQLiteDatabase db = this.getReadableDatabase();
        String logMessage = "getCallDetailsByTypeCallFragment: " + SELECT_SQL;
        Cursor cursor = db.rawQuery(SELECT_SQL, selectionArgs.toArray(new String[0]));
        try {
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    CallLogDetailsItem callLogDetailsItem = CallLogParser.parseCallLog(cursor);
                    if (callLogDetailsItem != null) {
                        calllog_details_type.add(callLogDetailsItem);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return calllog_details_type;
    }

    /**
     * Returns null, not an empty list, when no SIM is connected, marked as a lead and has both a
     * SIM number and a dcc.
     */
    public List<SimDetails> getConnectedLeadSims() {
        List<SimDetails> simDetailsList;
        final String SELECT_SQL = "SELECT * FROM "
                + "user_sim_details WHERE "
                + "sim_number <> '' AND "
                + "dcc <> '' AND "
                + "is_connect = '1' AND "
                + "is_lead = '1'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(SELECT_SQL, null);
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            simDetailsList = new ArrayList<>();
            do {
                SimDetails simDetails = CallLogParser.parseSimCard(cursor);
                if (simDetails != null) {
                    simDetailsList.add(simDetails);
                }
            } while (cursor.moveToNext());
            if (cursor != null) {
                cursor.close();
            }
            return simDetailsList;
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The caller owns the returned cursor and must close it. The branches are tried in order: SIM
     * plus time range, SIM only, time range only, then everything. A range with only one of the
     * two times falls through to the later branches. Null arguments throw on trim. Filtering is on
     * modify_time while sorting is on date_time, except the unfiltered case, which sorts by
     * sim_number. limit and offset page through the results, so offset 40 with limit 20 gives rows
     * 41 to 60.
     */
    public Cursor queryCallLogs(String simNumber, String startTime, String endTime, int offset, int limit) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectCallNumberSqlDefault;
        String[] selectionArgs;
        if (simNumber.trim().length() > 0 && startTime.trim().length() > 0 && endTime.trim().length() > 0) {
            selectCallNumberSqlDefault = "SELECT * FROM CallLog" +
                    " WHERE sim_number = ?"
                    + " AND modify_time"
                    + " BETWEEN ? AND ?"
                    + " ORDER BY date_time"
                    + " ASC" + " LIMIT " + limit + " OFFSET " + offset;
            selectionArgs = new String[]{simNumber, startTime, endTime};
        } else if (simNumber.trim().length() > 0) {
            selectCallNumberSqlDefault = "SELECT * FROM CallLog" +
                    " WHERE sim_number = ?"
                    + " ORDER BY date_time ASC" + " LIMIT " + limit + " OFFSET " + offset;
            selectionArgs = new String[]{simNumber};
        } else if (startTime.trim().length() > 0 && endTime.trim().length() > 0) {
            selectCallNumberSqlDefault = "SELECT * FROM CallLog"
                    + " WHERE modify_time"
                    + " BETWEEN ? AND ?"
                    + " ORDER BY date_time ASC"
                    + " LIMIT " + limit + " OFFSET " + offset;
            selectionArgs = new String[]{startTime, endTime};
        } else {
            selectCallNumberSqlDefault = "SELECT * FROM CallLog"
                    + " ORDER BY sim_number ASC" + " LIMIT " + limit + " OFFSET " + offset;
            selectionArgs = null;
        }
        return db.rawQuery(selectCallNumberSqlDefault, selectionArgs);
    }

    /**
     * Returns an empty list when nothing qualifies and null only on an exception. Rows missing a
     * type, date, number or date_time are dropped. try-with-resources closes the cursor on both
     * paths.
     */
    public ArrayList<CallLogDetailsItem> getCorruptCallLogs(String date, String simId) {
        ArrayList<CallLogDetailsItem> corruptCallLogList = null;
        String UPDATE_SQL = "SELECT * FROM Corrupt_CallLog" +
                " WHERE sim_id = ?"
                + " AND sim_number = '' "
                + "AND date_time"
                + " <= ? ORDER BY date_time DESC ";
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor cursor = db.rawQuery(UPDATE_SQL, new String[]{String.valueOf(simId), String.valueOf(date)})) {
            corruptCallLogList = new ArrayList<>();
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    CallLogDetailsItem detailsItem = CallLogParser.parseCallLogDetail(cursor);
                    if (detailsItem != null && !CallUtils.isBlankText(detailsItem.getCallType())
                            && !CallUtils.isBlankText(detailsItem.getDate()) && !CallUtils.isBlankText(detailsItem.getPhoneNumber())
                            && !CallUtils.isBlankText(detailsItem.getDateTime())) {
                        corruptCallLogList.add(detailsItem);
                    }
                } while (cursor.moveToNext());
            }
            return corruptCallLogList;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.report(e);
        }
        return null;
    }

    /**
     * Returns "" when there is no row or the query fails. A stored NULL note comes back as null.
     */
    public String getCallNotes(String callLogId) {
        String notes = "";
        try {

            String GET_SQL = "SELECT notes FROM CallLog" +
                    " WHERE id = ? ";

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(GET_SQL, new String[]{String.valueOf(callLogId)});
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                notes = cursor.getString(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            notes = "";
        }
        return notes;
    }

    /**
     * Returns "" when the SIM number has no row. A stored NULL end time is returned as null.
     */
    public String getSubscriptionEndTime(String SimNumber) {
        String GET_SQL = "SELECT subscription_end_time FROM user_sim_details WHERE sim_number = ?";

        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(GET_SQL, new String[]{String.valueOf(SimNumber)});
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            String result = cursor.getString(cursor.getColumnIndex("subscription_end_time"));
            cursor.close();
            return result;
        }
        if (cursor != null) {
            cursor.close();
        }
        return "";
    }

    public List<CallLogDetailsItem> searchCallLogs(String query, String sortOrder, int limit, int offset) {
        List<CallLogDetailsItem> callLogDetailsItemList = new ArrayList<>();
        try {
            // The WHERE clause filters on the aliases caller_name and merge, which SQLite allows.
            // merge is "+" followed by the country code and number, so a search for "+91" or for
            // digits inside either part both match. The trailing numbers after each column are
            // positional notes only; the parser reads columns by whatever it uses and is not bound
            // by them.
            String UPDATE_SQL = "SELECT " +
                    "T1.id,(CASE WHEN T1.is_lead = '1' OR T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END) AS caller_name,"
                    + "T1.phone_number,"      // 2
                    + "T1.sim_number,"      // 3
                    + "date,"            //4
                    + "duration,"        //5
                    + "type,"            //6
                    + "time,"            //7
                    + "date_time,"       //8
                    + "T1.country_code,"//9
                    + "T1.is_lead," //10
                    + "notes,"           // 11
                    + "cr_sync_status,"  // 12
                    + "cr_source_path," //13
                    + "cr_compress_path," // 14
                    + "cr_web_url," // 15
                    + "('+' || T1.country_code || T1.phone_number) AS merge , " // 16
                    + "S1.dcc,"     // 17
                    + "(CASE WHEN S1.is_call_recording = '1' AND (T1.cr_sync_status IN('" + AppConstants.CloudStatus.SUCCESS + "','" + AppConstants.CloudStatus.DELETED + "') " +
                    "OR (T1.date_time BETWEEN S1.call_recording_start_time AND S1.call_recording_end_time))  THEN '1' ELSE '0' END ) AS is_call_recording " +
                    "FROM CallLog T1  " +
                    "LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number " +
                    "LEFT JOIN user_sim_details S1 ON S1.sim_number = T1.sim_number " +
                    "WHERE ( caller_name LIKE '%' || ? || '%' OR merge LIKE '%' || ? || '%' ) " +
                    "ORDER BY date_time " + sortDirection(sortOrder) + " LIMIT " + limit + " OFFSET " + offset;

            SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
            // The same search text is bound twice, once for the name match and once for the number
            // match.
            Cursor cursor = sqLiteDatabase.rawQuery(UPDATE_SQL, new String[]{String.valueOf(query), String.valueOf(query)});

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        CallLogDetailsItem callLogDetailsItem = CallLogParser.parseCallLog(cursor);
                        if (callLogDetailsItem != null) {
                            // A recording flag of "1" needs the SIM's recording switch to be on.
                            // On top of that, either the recording sync status must be SUCCESS or
                            // DELETED, or the call time must fall inside the SIM's recording
                            // window. Rows with no matching SIM get a NULL switch and so are
                            // always "0".
                            if (cursor.getString(cursor.getColumnIndex("is_call_recording")).equals("1"))
                                applyCallRecordingStatus(callLogDetailsItem);

                            callLogDetailsItemList.add(callLogDetailsItem);
                        }
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null)
                cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return callLogDetailsItemList;
    }

    /**
     * On a hit, the list holds, in order: name, trimmed phone number, call count, country code and
     * photo URI. It is null when no row matches. Only the single most-called number is returned.
     */
    public ArrayList<String> getTopCaller2(String SelectedSimNumber, String startDate, String endDate, ArrayList<String> excludedNumbers) {
        ArrayList<String> topCallerList = null;
        String SELECT_SQL;

        ArrayList<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(startDate));
        selectionArgs.add(String.valueOf(endDate));

        // "1" applies the excluded numbers; any other value ignores them.
        if (SelectedSimNumber.equals("1")) {
            SELECT_SQL = "SELECT CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END AS name," +
                    "T1.phone_number,T1.country_code,count(T1.phone_number) AS count_call,T2.photo_uri FROM CallLog" +
                    " T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number " +
                    "WHERE date BETWEEN ? AND ? " +
                    "AND T1.phone_number NOT IN (" + bindPlaceholders(excludedNumbers) + ") GROUP BY T1.phone_number ORDER BY count_call  DESC limit 1";
            addBindArgs(selectionArgs, excludedNumbers);
        } else {
            SELECT_SQL = "SELECT CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END AS name," +
                    "T1.phone_number,T1.country_code,count(T1.phone_number) AS count_call,T2.photo_uri FROM CallLog" +
                    " T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number " +
                    "WHERE date BETWEEN ? AND ? " +
                    "GROUP BY T1.phone_number ORDER BY count_call  DESC limit 1";
        }

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(SELECT_SQL, selectionArgs.toArray(new String[0]));
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            topCallerList = new ArrayList<>();
            topCallerList.add(cursor.getString(cursor.getColumnIndex("name"))); //name

            topCallerList.add(cursor.getString(cursor.getColumnIndex("phone_number")).trim()); //phone number

            topCallerList.add(cursor.getString(cursor.getColumnIndex("count_call"))); //count

            // getInt reads a NULL country code as 0, so this entry can be "0".
            topCallerList.add(String.valueOf(cursor.getInt(cursor.getColumnIndex("country_code")))); //country code

            topCallerList.add(cursor.getString(cursor.getColumnIndex("photo_uri"))); //url
        }

        if (cursor != null) {
            cursor.close();
        }
        return topCallerList;
    }

    /**
     * MAX always yields one row, so when no connected SIM has an end time, the result is null
     * rather than an empty cursor. The comparison is text-based, so the end times must sort
     * correctly as strings for MAX to pick the latest.
     */
    public String getLatestSubscriptionEndTime() {
        Cursor cursor = null;

        String getEndTimeSqlDefault = "SELECT MAX(subscription_end_time) FROM user_sim_details " +
                "WHERE is_connect = '1' AND subscription_end_time <> ''" +
                " AND subscription_end_time IS NOT NULL";

        SQLiteDatabase db = this.getReadableDatabase();
        cursor = db.rawQuery(getEndTimeSqlDefault, null);

        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

            String latestEndTime = cursor.getString(0);

            cursor.close();
            return latestEndTime;
        }
        //Free up resources by closing the cursor
        if (cursor != null)
            cursor.close();

        return null;
    }

    public List<CallLogDetailsItem> searchCallLogsByType(String query, String type, String sortOrder, int limit, int offset) {
        List<CallLogDetailsItem> callLogDetailsItemList = new ArrayList<>();
        try {
            // This has the same column list as searchCallLogs plus a type filter. The type is
            // bound first because its placeholder comes first in the text.
            String UPDATE_SQL = "SELECT " +
                    "T1.id,(CASE WHEN T1.is_lead = '1' OR T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END) AS caller_name,"
                    + "T1.phone_number,"      // 2
                    + "T1.sim_number,"      // 3
                    + "date,"            //4
                    + "duration,"        //5
                    + "type,"            //6
                    + "time,"            //7
                    + "date_time,"       //8
                    + "T1.country_code,"//9
                    + "T1.is_lead," //10
                    + "notes,"           // 11
                    + "cr_sync_status,"  // 12
                    + "cr_source_path," //13
                    + "cr_compress_path," // 14
                    + "cr_web_url," // 15
                    + "('+' || T1.country_code || T1.phone_number) AS merge , " // 16
                    + "S1.dcc,"     // 17
                    + "(CASE WHEN S1.is_call_recording = '1' AND (T1.cr_sync_status IN('" + AppConstants.CloudStatus.SUCCESS + "','" + AppConstants.CloudStatus.DELETED + "') " +
                    "OR (T1.date_time BETWEEN S1.call_recording_start_time AND S1.call_recording_end_time))  THEN '1' ELSE '0' END ) AS is_call_recording " +
                    "FROM CallLog T1  " +
                    "LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number " +
                    "LEFT JOIN user_sim_details S1 ON S1.sim_number = T1.sim_number " +
                    "WHERE type = ? AND ( caller_name LIKE '%' || ? || '%' OR merge LIKE '%' || ? || '%' ) " +
                    "ORDER BY date_time " + sortDirection(sortOrder) + " LIMIT " + limit + " OFFSET " + offset;

            SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
            Cursor cursor = sqLiteDatabase.rawQuery(UPDATE_SQL, new String[]{String.valueOf(type), String.valueOf(query), String.valueOf(query)});

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        CallLogDetailsItem callLogDetailsItem = CallLogParser.parseCallLog(cursor);
                        if (callLogDetailsItem != null) {
                            if (cursor.getString(cursor.getColumnIndex("is_call_recording")).equals("1"))
                                applyCallRecordingStatus(callLogDetailsItem);

                            callLogDetailsItemList.add(callLogDetailsItem);
                        }
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return callLogDetailsItemList;
    }


    /**
     * maxCount is the LIMIT, so a value of 5 keeps the five numbers with the largest total
     * duration. "1" in isDefaultExcluded applies the exclusion list. Each item carries the
     * per-number call count and the summed duration on top of the parsed fields.
     */
    public List<CallLogDetailsItem> getTopCallersByDuration(String isDefaultExcluded, String type, int maxCount, String startDate, String endDate, ArrayList<String> excludedNumbers) {
        List<CallLogDetailsItem> callLogDetailsList = new ArrayList<>();
        Cursor c = null;
        String getCallLogSqlMOST_CALL = "";
        ArrayList<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(type));
        selectionArgs.add(String.valueOf(startDate));
        selectionArgs.add(String.valueOf(endDate));
        if (isDefaultExcluded.equals("1")) {
            getCallLogSqlMOST_CALL = "SELECT T1.id,CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END AS name," +
                    "T1.phone_number,date,duration,type,time,T1.country_code,COUNT(T1.phone_number) AS count,SUM(duration) AS sum_duration FROM CallLog" +
                    " T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number " +
                    "WHERE type = ? AND date BETWEEN ? AND ? " +
                    "AND T1.phone_number NOT IN (" + bindPlaceholders(excludedNumbers) + ") GROUP BY T1.phone_number ORDER BY sum_duration DESC limit " + maxCount;
            addBindArgs(selectionArgs, excludedNumbers);
        } else {
            getCallLogSqlMOST_CALL = "SELECT T1.id,CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END AS name," +
                    "T1.phone_number,date,duration,type,time,T1.country_code,COUNT(T1.phone_number) AS count,SUM(duration) AS sum_duration FROM CallLog" +
                    " T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number " +
                    "WHERE type = ? AND date BETWEEN ? AND ? " +
                    "GROUP BY T1.phone_number ORDER BY sum_duration  DESC limit " + maxCount;
        }
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        c = sqLiteDatabase.rawQuery(getCallLogSqlMOST_CALL, selectionArgs.toArray(new String[0]));

        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {
                    CallLogDetailsItem callLogDetailsItem = CallLogParser.parseCallLog(c);
                    if (callLogDetailsItem != null) {
                        callLogDetailsItem.setCount(c.getString(c.getColumnIndex("count"))); // count
                        callLogDetailsItem.setDurationList(c.getString(c.getColumnIndex("sum_duration"))); //sum Duration
                        callLogDetailsList.add(callLogDetailsItem);
                    }
                } while (c.moveToNext());
            }
        }
        if (c != null)
            c.close();
        return callLogDetailsList;
    }

    // Counts numbers whose short (<= 2s) missed/incoming/rejected calls were not followed by a longer call in the range
    public int countUniqueShortCallers(String selectedSimNumber, String startDate, String endDate, ArrayList<String> excludedNumbers) {
        int count = 0;
        try {
            String getCallLogCountSQL;

            ArrayList<String> selectionArgs = new ArrayList<>();
            selectionArgs.add(String.valueOf(startDate));
            selectionArgs.add(String.valueOf(endDate));

            // "1" means the excluded numbers are filtered out; any other value ignores the list
            // entirely.
            if (selectedSimNumber.equals("1")) {
                getCallLogCountSQL = "SELECT COUNT(DISTINCT A.phone_number) FROM CallLog A "
                        + "WHERE A.date BETWEEN ? AND ? "
                        + "AND A.phone_number NOT IN (" + bindPlaceholders(excludedNumbers) + ") "
                        + "AND A.type IN ('Missed', 'Incoming', 'Rejected') "
                        + "AND CAST (A.duration AS INTEGER) <= 2 "
                        + "AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND "
                        + "B.date BETWEEN ? AND ? AND "
                        + "A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2)";
                addBindArgs(selectionArgs, excludedNumbers);
            } else {
                getCallLogCountSQL = "SELECT COUNT(DISTINCT A.phone_number) FROM CallLog A "
                        + "WHERE A.date BETWEEN ? AND ? "
                        + "AND A.type IN ('Missed', 'Incoming', 'Rejected') "
                        + "AND CAST (A.duration AS INTEGER) <= 2 "
                        + "AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND "
                        + "B.date BETWEEN ? AND ? AND "
                        + "A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2)";
            }
            // These second start and end dates feed the NOT EXISTS subquery. They must be added
            // after the excluded numbers, because those placeholders come earlier in the SQL text.
            // For two excluded numbers the order is start, end, n1, n2, start, end.
            selectionArgs.add(String.valueOf(startDate));
            selectionArgs.add(String.valueOf(endDate));

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(getCallLogCountSQL, selectionArgs.toArray(new String[0]));

            if (cursor != null && cursor.moveToFirst()) {
                // COUNT always returns exactly one row, so moveToFirst succeeds even when nothing
                // matches, and the value is then "0".
                count = Integer.parseInt(cursor.getString(0));
                cursor.close();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a parse or query error, reports 0 callers.
            count = 0;
        }
        return count;
    }

    /**
     * Builds one "?" per value, joined by commas; for three values that is "?,?,?". It must be
     * paired with addBindArgs on the same list, in the same place in the argument order, or the
     * placeholder and argument counts drift apart. A null or empty list gives "", so the query
     * reads "NOT IN ()", which SQLite accepts and which excludes nothing.
     */
    private static String bindPlaceholders(List<String> values) {
        StringBuilder builder = new StringBuilder();
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    builder.append(',');
                }
                builder.append('?');
            }
        }
        return builder.toString();
    }

    /**
     * Appends the values in list order so they line up with the placeholders from
     * bindPlaceholders. String.valueOf turns a null element into the text "null", so it binds that
     * text rather than SQL NULL.
     */
    private static void addBindArgs(List<String> args, List<String> values) {
        if (values != null) {
            for (String value : values) {
                args.add(String.valueOf(value));
            }
        }
    }

    /**
     * Only ASC or DESC, in any case and with surrounding spaces, ever reaches the SQL text.
     * Anything else, including null, gives "", and the ORDER BY then falls back to SQLite's
     * default ascending order.
     */
    private static String sortDirection(String sortOrder) {
        if (sortOrder != null) {
            String order = sortOrder.trim();
            if (order.equalsIgnoreCase("ASC")) {
                return "ASC";
            }
            if (order.equalsIgnoreCase("DESC")) {
                return "DESC";
            }
        }
        return "";
    }

}
