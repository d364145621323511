package app.calllog.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.CallLogDetailsItem;
import app.model.CallRecord;
import app.model.SimDetails;
import app.parser.CallLogParser;
import app.call.util.CallFormatUtils;
import app.calllog.core.util.CloudSync;
import app.call.util.FormatUtilsKt;
import app.call.util.PhoneValidator;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.workmanager.helper.CompressWorkChecker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@SuppressLint("Range")
public class CallLogDbHelper extends SQLiteOpenHelper {

    private final Context context;

    // Joins the distinct incomplete-call reasons of all corrupt call log rows into one message.
    public String getMissingReasons() {
        try {
            Set<String> set = new HashSet<>();
            String query = "SELECT * FROM Corrupt_CallLog";
            Cursor cursor = getReadableDatabase().rawQuery(query, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    String columnValue = cursor.getString(cursor.getColumnIndex("incomplete_call_reason"));
                    if (columnValue != null && !(columnValue.equals(""))) {
                        // Each stored reason may hold several parts joined by " / "; splitting
                        // before adding to the set keeps every part listed once across all rows.
                        List<String> items = Arrays.asList(columnValue.split(" / "));
                        if (items.size() > 0) {
                            set.addAll(items);
                        }
                    }
                } while (cursor.moveToNext());
                cursor.close();

                StringBuilder sb = new StringBuilder();
                for (String s : set) {
                    sb.append(s).append(", ");
                }
                // Drops only the comma of the last ", " separator; the trailing space is removed
                // by trim() below. The set is never empty here, because an empty set would make
                // lastIndexOf return -1 and throw, which the catch would turn into "".
                sb.deleteCharAt(sb.lastIndexOf(", "));
                String reasons = sb.toString().trim();
                return reasons.concat(" is missing");
            } else if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the table has no rows, when no cursor is returned, or when any step throws.
        return "";
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // A fresh install builds the final schema directly; onUpgrade is not run for it, so every
        // table added in onUpgrade must also be created here.
        createCallLogTable(database);
        createCorruptCallLogTable(database);
        createLeadStatusTable(database);
        createUserSimDetailsTable(database);
        createContactTable(database);
        createFakeCallLogTable(database);
        reportError(context, "DB >>> Tables created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        try {
            // Each step runs for every version at or below its threshold, so a database several
            // versions behind replays all later steps in order. New steps must keep this ascending
            // order because later columns may depend on earlier tables.
            if (oldVersion <= 3) createCorruptCallLogTable(database);
            if (oldVersion <= 4) addIncompleteReasonColumn(database);
            if (oldVersion <= 5) addNotesAndModifyTimeColumns(database);
            if (oldVersion <= 6) addLeadColumn(database);
            if (oldVersion <= 7) createLeadStatusTable(database);
            if (oldVersion <= 8) createUserSimDetailsTable(database);
            if (oldVersion <= 9) addCallLogIdColumn(database);
            if (oldVersion <= 10) addCountryCodeColumn(database);
            if (oldVersion <= 11) {
                addEmployeeCodeColumn(database);
                createContactTable(database);
            }
            if (oldVersion <= 12) addCallRecordingColumns(database);
            if (oldVersion <= 13) createFakeCallLogTable(database);
            if (oldVersion <= 14) addEmployeeIdColumn(database);
            // Any exception from an earlier step skips the remaining steps and this report, and
            // the upgrade is still treated as done.
            reportError(context, "DB >>> Tables updated");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------
    // -- Phone log
    // ------------------------------------------------------

    public List<CallLogDetailsItem> getCallsByType(String type) {
        List<CallLogDetailsItem> callLogDetailsList = new ArrayList<>();
        String query = "Select * from CallLog where type = ?  ORDER BY date_time DESC ";

        Cursor cursor = getReadableDatabase().rawQuery(query, new String[]{type});

        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                CallLogDetailsItem item = new CallLogDetailsItem();

                // id and duration are read as strings and parsed, so a null or non-numeric value
                // throws out of this method without closing the cursor.
                item.setRecordId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
                item.setName(cursor.getString(cursor.getColumnIndex("name")));
                item.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
                item.setDate(cursor.getString(cursor.getColumnIndex("date")));
                item.setDuration(CallFormatUtils.formatDuration(Long.parseLong(cursor.getString(cursor.getColumnIndex("duration")))));
                item.setCallType(cursor.getString(cursor.getColumnIndex("type")));
                item.setTime(cursor.getString(cursor.getColumnIndex("time")));
                callLogDetailsList.add(item);

            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
        return callLogDetailsList;
    }

    // Counts answered calls on recording-enabled SIMs whose recording has not been synced yet.
    public int countCallRecordings(int duration) {
        int totalCount = 0;
        String query = "SELECT COUNT(*)"
                + " FROM CallLog T1"
                + " LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number"
                + " LEFT JOIN user_sim_details S1 ON S1.sim_number = T1.sim_number"
                + " WHERE S1.is_call_recording = '1'"
                + " AND T1.date_time BETWEEN S1.call_recording_start_time AND S1.call_recording_end_time"
                + " AND T1.type IN ('Outgoing','Incoming')"
                + " AND T1.duration >= CAST('" + (duration > -1 ? duration : 0) + "' as INTEGER)"
                + " AND ( T1.cr_sync_status IS NULL OR T1.cr_sync_status = ''"
                + " OR T1.cr_sync_status = '" + CloudSync.CloudStatus.NOT_FOUND.name() + "'"
                + " OR T1.cr_sync_status = '" + CloudSync.CloudStatus.CON_COM_FAILED.name() + "')"
                + " AND ( T1.cr_compress_path IS NULL OR T1.cr_compress_path = '')"
                + (CompressWorkChecker.isQueued(context, "CompressWork")
                ? " AND (T1.cr_source_path IS NULL OR T1.cr_source_path = ''"
                + " OR (CASE WHEN T1.cr_source_path like '%com.google.android.dialer.files%' THEN '0' ELSE '1' END ))"
                : "")
                + " ORDER BY T1.date_time";

        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                totalCount = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return totalCount;
    }

    public void updateCallDetails(String callId, String notes, String callName) {
        try {
            // Stored with seconds in a fixed English-locale format so modify_time values stay
            // comparable as text.
            String modifyTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(System.currentTimeMillis());
            SQLiteDatabase database = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("notes", notes);
            values.put("modify_time", modifyTime);
            values.put("name", callName);
            database.update("CallLog", values, "id = ?", new String[]{callId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long countCallsExcluding(String type, String startDate, String endDate, ArrayList<String> excludeList) {
        String query = "SELECT * FROM CallLog" +
                " WHERE date_time BETWEEN ? AND ? " +
                "and type = ? " +
                "AND phone_number NOT IN (" + placeholders(excludeList.size()) + ")";

        Cursor cursor = getReadableDatabase().rawQuery(query, excludingArgs(type, startDate, endDate, excludeList));
        if (cursor != null) {
            long count = cursor.getCount();
            cursor.close();
            return count;
        }
        return 0;
    }

    public String getDcc() {
        try {
            // Rows with is_connect set sort first, so the dcc of a connected SIM is preferred;
            // only the first row with the column present is used.
            String str = "SELECT dcc FROM user_sim_details ORDER BY is_connect DESC";

            Cursor cursor = getReadableDatabase().rawQuery(str, null);
            String dcc = null;
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int dccIndex = cursor.getColumnIndex("dcc");
                    // getColumnIndex returns -1 when the column is absent; that case is skipped
                    // rather than read.
                    if (dccIndex > -1) {
                        dcc = cursor.getString(dccIndex);
                        break;
                    }
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
            return dcc;
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorLogger(context, e);
            ErrorLogger.logError(e);
        }
        return null;
    }

    public int countIncomingCalls() {
        int count = 0;
        String query = "Select * from CallLog where type = 'Incoming'";
        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public void updateCallNotesByKey(String notes, String dateTime, String phoneNumber, String duration, String type) {
        try {
            String modifyTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(System.currentTimeMillis());
            SQLiteDatabase database = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("notes", notes);
            values.put("modify_time", modifyTime);
            // Rows are matched by their natural key instead of id; every CallLog row that shares
            // all four values gets the same notes.
            database.update(
                    "CallLog",
                    values,
                    "phone_number = ? AND type = ? AND duration = ? AND date_time = ? ",
                    new String[]{phoneNumber, type, duration, dateTime});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<CallRecord> getOutOfSpaceRecordings() {
        return getRecordingsBySyncStatus(new String[]{CloudSync.CloudStatus.DEVICE_OUT_OF_SPACE.name()});
    }

    public int countCorruptCalls() {
        int count = 0;
        try {
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM Corrupt_CallLog", null);
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    public void updateCallNumbers(ArrayList<CallLogDetailsItem> callList, boolean fromCorruptCalls) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            for (CallLogDetailsItem call : callList) {
                ContentValues values = new ContentValues();
                values.put("country_code", call.getCountryCode());
                values.put("phone_number", call.getPhoneNumber());

                // The same id is written to the corrupt table or the main table, chosen by the
                // flag; ids are per table.
                database.update(fromCorruptCalls ? "Corrupt_CallLog" : "CallLog",
                        values,
                        "id = ?",
                        new String[]{String.valueOf(call.getRecordId())});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<SimDetails> getConnectedSims() {
        String query = "SELECT * FROM user_sim_details" +
                " WHERE sim_number <> ''" +
                " AND dcc <> ''" +
                " AND is_connect = '1' ORDER BY sim_slot ASC";

        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            List<SimDetails> list = new ArrayList<>();
            do {
                SimDetails simDetails = CallLogParser.parseSimCard(cursor);
                if (simDetails != null) list.add(simDetails);
            } while (cursor.moveToNext());
            cursor.close();
            return list;
        } else if (cursor != null) {
            cursor.close();
        }
        // Returns null instead of an empty list when no connected SIM qualifies, so callers must
        // check for null.
        return null;
    }

    public int countMissedCalls() {
        int count = 0;
        String query = "Select * from CallLog where type = 'Missed'";
        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public void clearLeadFlag(String phoneNumber) {
        try {
            if (PhoneValidator.isValid(phoneNumber)) {
                String update = "UPDATE CallLog"
                        + " SET is_lead = '0'"
                        + " WHERE "
                        + "phone_number LIKE '%' || ? || '%'"
                        + " OR ? LIKE '%'|| phone_number ||'%'";
                SQLiteDatabase database = getWritableDatabase();
                database.execSQL(update, new Object[]{phoneNumber, phoneNumber});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<CallLogDetailsItem> getCallsForNumber(String phoneNumber, String firstDayOfMonth, String currentDate) {
        List<CallLogDetailsItem> logDetailsList = new ArrayList<>();
        String query;
        // Inputs of 7 or more characters after trimming match by substring so prefixed forms are
        // found; shorter inputs need an exact match to avoid broad hits.
        if (phoneNumber.trim().length() >= 7) {
            query = "Select date,time,type,duration"
                    + " from CallLog"
                    + " where phone_number LIKE '%' || ? || '%'"
                    + " AND date BETWEEN ? AND ?"
                    + " ORDER BY date_time DESC ";
        } else {
            query = "Select date,time,type,duration"
                    + " from CallLog"
                    + " where phone_number = ?"
                    + " AND date BETWEEN ? AND ?"
                    + " ORDER BY date_time DESC ";
        }

        Cursor cursor = getReadableDatabase().rawQuery(query, new String[]{phoneNumber, firstDayOfMonth, currentDate});
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                CallLogDetailsItem item = CallLogParser.parseCallLog(cursor);
                if (item != null) logDetailsList.add(item);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return logDetailsList;
    }

    public int countCallsInRange(String phoneNumber, String startDate, String endDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String query;
        if (phoneNumber.trim().length() >= 7)
            query = "Select * from CallLog where phone_number LIKE '%' || ? || '%' AND date BETWEEN ? AND ?";
        else
            query = "Select * from CallLog where phone_number = ? AND date BETWEEN ? AND ?";

        Cursor cursor = getReadableDatabase().rawQuery(query, new String[]{phoneNumber, startDate, endDate});
        int count = 0;
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                try {
                    Date date = sdf.parse(cursor.getString(cursor.getColumnIndex("date")));
                    // Rechecks the SQL date range in Java with both ends inclusive, at day
                    // precision. Rows whose date does not parse are skipped by the inner catch and
                    // not counted.
                    if (date != null && ((date.after(sdf.parse(startDate)) && date.before(sdf.parse(endDate)))
                            || (date.equals(sdf.parse(startDate))) || (date.equals(sdf.parse(endDate))))) {
                        count = count + 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) cursor.close();
        return count;
    }

    /**
     * @param pathType 1 for the source path, 2 for the compressed path, 3 for the web URL
     * @param path     recording path
     */
    public void setRecordingStatus(int callId, String path, int pathType) {
        try {
            ContentValues values = new ContentValues();

            if (pathType == 1) {
                values.put("cr_source_path", path);
            } else if (pathType == 2) {
                values.put("cr_compress_path", path);
            } else if (pathType == 3) {
                values.put("cr_web_url", path);
            }

            SQLiteDatabase database = getWritableDatabase();
            database.update("CallLog", values, "id = ? ", new String[]{String.valueOf(callId)});

        } catch (Exception e) {
            e.printStackTrace();
            reportError(context, " update CR Path >>> caught exception" + e.getLocalizedMessage());
            try {
                ErrorLogger.report(context, e, true);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    public List<CallLogDetailsItem> getCallsForNumberByTypes(String phoneNumber, String callTypes, String firstDayOfMonth, String currentDate) {
        List<CallLogDetailsItem> logDetailsList = new ArrayList<>();
        String query;
        if (phoneNumber.trim().length() >= 7) {
            query = "Select date,time,type,duration"
                    + " from CallLog"
                    + " where phone_number LIKE '%' || ? || '%'"
                    + " AND type IN (" + callTypes + ")"
                    + " AND date BETWEEN '" + firstDayOfMonth + "' AND '" + currentDate + "'"
                    + " ORDER BY date_time DESC ";
        } else {
            query = "Select date,time,type,duration"
                    + " from CallLog"
                    + " where phone_number = ?"
                    + " AND type IN (" + callTypes + ")"
                    + " AND date BETWEEN '" + firstDayOfMonth + "' AND '" + currentDate + "'"
                    + " ORDER BY date_time DESC ";
        }

        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, new String[]{phoneNumber});
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    CallLogDetailsItem item = CallLogParser.parseCallLog(cursor);
                    if (item != null) logDetailsList.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return logDetailsList;
    }

    public String getTotalDuration(String phoneNumber, String firstDate, String lastDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        long duration = 0;
        String query;
        if (phoneNumber.trim().length() >= 7)
            query = "Select * from CallLog where phone_number LIKE '%' || ? || '%' AND date BETWEEN ? AND ?";
        else
            query = "Select * from CallLog where phone_number = ? AND date BETWEEN ? AND ?";

        Cursor cursor = getReadableDatabase().rawQuery(query, new String[]{phoneNumber, firstDate, lastDate});
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                try {
                    Date date = sdf.parse(cursor.getString(cursor.getColumnIndex("date")));
                    if (date != null && ((date.after(sdf.parse(firstDate)) && date.before(sdf.parse(lastDate)))
                            || (date.equals(sdf.parse(firstDate))) || (date.equals(sdf.parse(lastDate))))) {
                        // Only rows whose date parses and lies inside the inclusive range add
                        // their duration in seconds; a bad row is skipped without stopping the
                        // sum.
                        duration = duration + Long.parseLong(cursor.getString(cursor.getColumnIndex("duration")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return CallFormatUtils.formatDuration(duration);
    }

    public void updateSyncStatus(String callLogId, String status) {
        try {
            ContentValues values = new ContentValues();
            values.put("cr_sync_status", status);
            values.put("modify_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(System.currentTimeMillis()));
            SQLiteDatabase database = getWritableDatabase();
            database.update("CallLog", values, "id = ?", new String[]{callLogId});
        } catch (Exception e) {
            e.printStackTrace();
            reportError(context, " Update Sync Status >>> caught exception" + e.getLocalizedMessage());
            try {
                ErrorLogger.report(context, e, true);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    public long sumDurationExcluding(String type, String startDate, String endDate, ArrayList<String> excludeList) {
        long sum = 0;
        // The aggregate without GROUP BY returns one row. Column 1 is the sum, which is NULL when
        // no rows match, and that case gives 0.
        String query = "SELECT duration , SUM(duration) as s FROM CallLog"
                + " where date_time BETWEEN ? AND ? and "
                + "type = ? AND phone_number NOT IN (" + placeholders(excludeList.size()) + ")";
        Cursor cursor = getReadableDatabase().rawQuery(query, excludingArgs(type, startDate, endDate, excludeList));

        try {
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // Each pass overwrites sum rather than adding to it, which is correct only
                    // because the query returns a single row.
                    if (cursor.getString(1) != null) {
                        sum = Long.parseLong(cursor.getString(1));
                    } else {
                        sum = 0L;
                    }
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return sum;
    }

    /**
     * Builds "?,?,?" for the given count, for example 3 gives "?,?,?", and 0 gives an empty
     * string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * The order here must match the placeholder order in the queries that use it: two dates, then
     * type, then the NOT IN list.
     */
    private static String[] excludingArgs(String type, String startDate, String endDate, List<String> excludeList) {
        List<String> args = new ArrayList<>();
        args.add(startDate);
        args.add(endDate);
        args.add(type);
        args.addAll(excludeList);
        return args.toArray(new String[0]);
    }

}
