package app.calllog.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import app.parser.CallLogParser;
import app.call.util.AppConstants;
import app.call.util.CallUtils;
import app.call.util.FormatUtilsKt;
import app.call.util.NullChecksKt;
import app.model.CallLogDetailsItem;
import app.model.CallRecord;
import app.model.SimDetails;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("Range")
public class CallLogDbHelper extends SQLiteOpenHelper {

    private final Context context;

    public CallLogDetailsItem findLongestCall(String number, String fromDate, String toDate) {
        // Rows are matched loosely in SQL and each one is confirmed with PhoneNumberUtils.compare
        String whereClause = "";
        String[] selectionArgs;
        // Numbers of seven or more characters are matched by substring so stored numbers with a
        // country code or prefix are still found. Shorter input is matched exactly, so a short
        // code cannot pull in every number that contains it.
        if (number.trim().length() >= 7) {
            whereClause += "SELECT * FROM CallLog where phone_number LIKE ? AND type IN ('Incoming', 'Outgoing') AND date BETWEEN ? AND ?";
            selectionArgs = new String[]{"%" + number + "%", fromDate, toDate};
        } else {
            whereClause += "SELECT * FROM CallLog where phone_number = ? AND type IN ('Incoming', 'Outgoing') AND date BETWEEN ? AND ?";
            selectionArgs = new String[]{number, fromDate, toDate};
        }

        Cursor cursor = getReadableDatabase().rawQuery(whereClause, selectionArgs);
        // With no matching row the result keeps duration "0", call type "-" and date "-".
        long duration = 0L;
        CallLogDetailsItem callLogDetailsItem = new CallLogDetailsItem();
        String calltype = "-";
        String date = "-";

        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                // The SQL match is only a coarse filter. A row is kept only if
                // PhoneNumberUtils.compare agrees, and among those the row with the strictly
                // larger duration wins.
                if (!CallUtils.isBlankText(cursor.getString(cursor.getColumnIndex("phone_number")))
                        && PhoneNumberUtils.compare(number, cursor.getString(cursor.getColumnIndex("phone_number")))
                        && duration < Long.parseLong(cursor.getString(cursor.getColumnIndex("duration")))
                ) {
                    duration = Long.parseLong(cursor.getString(cursor.getColumnIndex("duration")));
                    calltype = cursor.getString(cursor.getColumnIndex("type"));
                    date = cursor.getString(cursor.getColumnIndex("date"));
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        callLogDetailsItem.setDuration(String.valueOf(duration));
        callLogDetailsItem.setCallType(calltype);
        callLogDetailsItem.setDate(date);
        return callLogDetailsItem;
    }

    public boolean isConnectedSim() {
        String whereClause =
                "SELECT * FROM user_sim_details WHERE is_connect = '1'";
        Cursor cursor = getReadableDatabase().rawQuery(whereClause, null);
        try {
            boolean result = cursor != null && cursor.getCount() > 0;
            if (cursor != null) {
                cursor.close();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logError(context, "Helper >>> isConnectedSim >>> exception := " + e.getMessage(), e, true);
            throw e;
        }
    }

    public CallLogDetailsItem findLongestCallByType(String type, String number, String fromDate, String toDate) {
        String whereClause = "";
        String[] selectionArgs = null;
        // Rows are matched loosely in SQL and each one is confirmed with PhoneNumberUtils.compare
        if (!TextUtils.isEmpty(number)) {
            whereClause += "SELECT * FROM CallLog where phone_number LIKE ? AND type = ? AND date BETWEEN ? AND ?";
            selectionArgs = new String[]{"%" + number + "%", type, fromDate, toDate};
        } else {
            whereClause += "SELECT * FROM CallLog where phone_number = ? AND type = ? AND date BETWEEN ? AND ?";
            // String.valueOf turns a null number into the literal "null", so a null number never
            // throws when binding.
            selectionArgs = new String[]{String.valueOf(number), type, fromDate, toDate};
        }
        Cursor cursor = getReadableDatabase().rawQuery(whereClause, selectionArgs);
        long duration = 0L;
        CallLogDetailsItem callLogDetailsItem = new CallLogDetailsItem();
        String calltype = "-";
        String date = "-";

        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                if (!CallUtils.isBlankText(cursor.getString(cursor.getColumnIndex("phone_number")))
                        && PhoneNumberUtils.compare(number, cursor.getString(cursor.getColumnIndex("phone_number")))
                        && duration < Long.parseLong(cursor.getString(cursor.getColumnIndex("duration")))
                ) {
                    duration = Long.parseLong(cursor.getString(cursor.getColumnIndex("duration")));
                    calltype = cursor.getString(cursor.getColumnIndex("type"));
                    date = cursor.getString(cursor.getColumnIndex("date"));
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        callLogDetailsItem.setDuration(String.valueOf(duration));
        callLogDetailsItem.setCallType(calltype);
        callLogDetailsItem.setDate(date);
        return callLogDetailsItem;
    }

    public boolean hasPlayableRecording(CallLogDetailsItem callLog) {
        // The row is re-read by record id, so the decision uses stored sync state and paths rather
        // than the fields of the passed item.
        CallLogDetailsItem trueCallLog = getCallLogById(String.valueOf(callLog.getRecordId()));
        if (trueCallLog == null)
            throw new NullPointerException("passed callLog not exist, CallLog:=" + callLog);
        // Any status other than NOT_FOUND or CON_COM_FAILED, including those after upload, counts
        // as playable.
        if (CallUtils.isBlankText(trueCallLog.getCrSyncStatus())) {
            return false;
        } else if (trueCallLog.getCrSyncStatus().equals(AppConstants.CloudStatus.NOT_FOUND.name())) {
            if (CallUtils.isBlankText(trueCallLog.getCrSourcePath())) {
                return false;
            }
            // A source path that can no longer be read, for example after the user revoked access,
            // means there is nothing to play.
            if (!CallUtils.hasReadUriPermission(context, Uri.parse(trueCallLog.getCrSourcePath()))) {
                return false;
            }
        } else if (trueCallLog.getCrSyncStatus().equals(AppConstants.CloudStatus.CON_COM_FAILED.name())) {
            // After a failed compression, only an existing compressed file makes the recording
            // playable.
            return !CallUtils.isBlankText(trueCallLog.getCrCompressPath());
        }

        return true;
    }

    public void clearLeadStatus2() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("Lead_status_table", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getMaxCallLogId() {
        int id = -1;
        String whereClause = "SELECT MAX(calllog_id) FROM CallLog";
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(whereClause, null);

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                // MAX over an empty table gives one row holding NULL, and getInt then returns 0,
                // not -1. The value -1 comes back only when the query itself fails.
                id = cursor.getInt(0);
            }

            if (cursor != null) {
                cursor.close();
            }
            return id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public boolean isLeadSim(String phoneNumber) {
        boolean result = false;
        if (CallUtils.isBlankText(phoneNumber)) {
            return result;
        }

        String whereClause = "SELECT * FROM user_sim_details WHERE sim_number = ?"
                + " AND is_lead = '1' AND is_connect = '1'";

        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(whereClause, new String[]{phoneNumber});
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                cursor.close();
                result = true;
            } else {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void deleteCorruptLogs(ArrayList<CallLogDetailsItem> arrayList) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // All deletes run in one transaction. An exception on any item rolls back the deletes
            // of every item before it.
            db.beginTransaction();

            SQLiteStatement statement = db.compileStatement("DELETE FROM Corrupt_CallLog WHERE id = ?");
            for (CallLogDetailsItem item : arrayList) {
                // Ids are bound as text. SQLite applies column affinity, so this still matches an
                // integer id column.
                statement.bindString(1, String.valueOf(item.getRecordId()));
                statement.execute();
                statement.clearBindings();
            }
            if (statement != null)
                statement.close();

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The inTransaction check keeps endTransaction from running when beginTransaction
                // itself failed.
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    throw new CustomException("isTransactionStart:=" + db.inTransaction(), e);
                } catch (CustomException customException) {
                    customException.printStackTrace();
                }
            }
        }
        // reportError runs after every call, whether the delete succeeded or not.
        reportError(context, "DbHelper>> deleteRecord");
    }

    public int getMaxCorruptLogId() {
        int id = -1;
        String whereClause = "SELECT MAX(calllog_id) FROM Corrupt_CallLog";
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(whereClause, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }

            if (cursor != null) {
                cursor.close();
            }
            return id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void deleteCorruptLog(int i) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // The id is an int, so joining it into the clause cannot inject SQL.
            db.delete("Corrupt_CallLog", "id = " + i, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        reportError(context, "DbHelper>> DeleteSingleLog");

    }

    public String getLatestCorruptDate() {
        Cursor cursor = null;
        try {
            String whereClause = "SELECT MAX(date) from Corrupt_CallLog";
            cursor = getReadableDatabase().rawQuery(whereClause, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                // If the table is empty this is null, not "", because MAX yields a NULL row. The
                // value "" comes back only on an exception.
                String date = cursor.getString(0);
                cursor.close();
                return date;
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public List<CallRecord> getPendingRecordings() {
        String whereClause = "SELECT A.* ,IFNULL(S.dcc,'') AS dcc FROM CallLog A"
                + " LEFT JOIN user_sim_details S ON A.sim_number = S.sim_number WHERE ";

        // The status literal comes from an enum name, so no binding is needed. The WHERE clause on
        // S makes the LEFT JOIN act as an inner join, so calls with no sim row are dropped.
        whereClause += "S.is_call_recording = '1' AND A.date_time BETWEEN S.call_recording_start_time AND S.call_recording_end_time AND A.cr_sync_status = '"
                + AppConstants.CloudStatus.NOT_FOUND.name()
                + "' AND  A.cr_source_path <> '' AND A.cr_source_path IS NOT NULL AND ( A.cr_compress_path = '' OR A.cr_compress_path IS NULL)";
        try {
            List<CallRecord> callLogEntries = new ArrayList<>();
            Cursor cursor = getReadableDatabase().rawQuery(whereClause, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // A row that fails to parse is logged and skipped, so one bad row does not
                    // drop the whole list.
                    try {
                        CallLogDetailsItem callLogEntry = CallLogParser.parseCallLog(cursor);
                        if (callLogEntry != null) {
                            // The dcc column is read only when present. IFNULL in the query turns
                            // a missing sim value into "".
                            if (cursor.getColumnIndex("dcc") != -1) {
                                callLogEntry.setCountryCode(cursor.getString(cursor.getColumnIndex("dcc")));
                            }

                            callLogEntries.add(new CallRecord(callLogEntry, Uri.parse(callLogEntry.getCrSourcePath())));

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        new ErrorLogger(context, e);
                    }
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
            return callLogEntries;
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorLogger(context, e);
        }

        // Null means the query failed, while an empty list means there were no pending recordings.
        // Callers must handle both.
        return null;
    }

    public int getMaxFakeCallLogId() {
        int id = -1;
        String whereClause = "SELECT MAX(calllog_id) FROM fake_calllog";
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(whereClause, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }

            if (cursor != null) {
                cursor.close();
            }
            return id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public List<SimDetails> getSimDetails() {
        String whereClause = "SELECT * FROM user_sim_details WHERE sim_number <> '' AND dcc <> '' ";
        Cursor cursor = getReadableDatabase().rawQuery(whereClause, null);
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            List<SimDetails> list = new ArrayList<>();
            do {
                SimDetails simDetails = CallLogParser.parseSimCard(cursor);
                if (simDetails != null) {
                    list.add(simDetails);
                }
            } while (cursor.moveToNext());

            cursor.close();
            return list;
        }
        if (cursor != null) {
            cursor.close();
        }

        // Null is returned when no sim has both a number and a dcc.
        return null;
    }

    public String getMinLastCallSync() {
        // Blank and NULL values are excluded, so MIN returns the earliest real timestamp. If every
        // value is blank, MIN returns NULL.
        String whereClause = "SELECT MIN( last_call_sync ) FROM user_sim_details"
                + " WHERE is_connect = '1' AND last_call_sync <> '' AND last_call_sync IS NOT NULL";
        Cursor cursor = getReadableDatabase().rawQuery(whereClause, null);
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            String result = cursor.getString(0);
            cursor.close();
            return result;
        }
        if (cursor != null) {
            cursor.close();
        }

        return null;
    }

    public int countCallLogs(String excludeNumber, String fromDate, String toDate, ArrayList<String> numberList) {
        int count = 0;
        String whereClause = "";
        List<String> args = new ArrayList<>();
        args.add(fromDate);
        args.add(toDate);
        // Only the exact string "1" turns on exclusion. Any other value, even "true", counts every
        // row, and a null excludeNumber throws here.
        if (excludeNumber.equals("1")) {
            whereClause = "SELECT * FROM CallLog WHERE date BETWEEN ? AND ?"
                    + " AND phone_number NOT IN (" + placeholders(numberList.size()) + ")";
            args.addAll(numberList);
        } else
            whereClause = "SELECT * FROM CallLog WHERE date BETWEEN ? AND ?";

        // Grouping by date collapses rows, so the result is the number of distinct dates in range,
        // not the number of calls. For example, five calls on two dates give 2.
        whereClause += " GROUP BY date";

        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(whereClause, args.toArray(new String[0]));

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                count = cursor.getCount();
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    public String getMinSubscriptionStart() {
        String whereClause = "SELECT MIN( subscription_start_time ) FROM user_sim_details"
                + " WHERE is_connect = '1' AND subscription_start_time <> '' AND subscription_start_time IS NOT NULL";
        Cursor cursor = getReadableDatabase().rawQuery(whereClause, null);
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            String result = cursor.getString(0);
            cursor.close();
            return result;
        }
        if (cursor != null) {
            cursor.close();
        }

        return null;
    }

    public int countRecordingsBySyncStatus(String[] status) {
        // An empty status array would produce "IN ()", which is invalid SQL, so it returns 0
        // early.
        if (status == null || status.length == 0)
            return 0;

        String inClause = placeholders(status.length);

        String whereClause = "SELECT A.* FROM CallLog A"
                + " LEFT JOIN user_sim_details S ON S.sim_number = A.sim_number WHERE ";

        whereClause += "S.is_call_recording = '1' AND A.date_time BETWEEN S.call_recording_start_time AND S.call_recording_end_time"
                + " AND A.cr_sync_status IN (" + inClause + ")"
                + " AND A.cr_source_path <> '' AND A.cr_source_path IS NOT NULL"
                + " AND A.cr_compress_path <> '' AND A.cr_compress_path IS NOT NULL ";

        try {
            // The status values bind one-to-one to the placeholders, so the array length must
            // equal the number of placeholders.
            Cursor cursor = getReadableDatabase().rawQuery(whereClause, status);
            if (cursor != null && cursor.getCount() > 0) {
                int count = cursor.getCount();
                cursor.close();
                return count;
            }
            if (cursor != null) {
                cursor.close();
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;

    }

    // return minimum date from pending recording
    // in case of no pending recording return null
    public String getMinPendingRecordingDate() {
        String whereClause = "SELECT MIN(T1.date_time) FROM CallLog T1 LEFT JOIN user_sim_details S1 ON S1.sim_number = T1.sim_number"
                + " WHERE T1.type IN ('Outgoing','Incoming') AND T1.duration > '0' AND S1.is_call_recording = '1'"
                + " AND T1.date_time BETWEEN S1.call_recording_start_time AND S1.call_recording_end_time"
                + " AND (T1.cr_sync_status IS NULL OR T1.cr_sync_status = '')"
                + " AND ((T1.cr_source_path IS NULL OR T1.cr_source_path = '') OR (T1.cr_compress_path IS NULL OR T1.cr_compress_path = '')) ";
        try {
            Cursor cursor = getWritableDatabase().rawQuery(whereClause, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                String result = cursor.getString(0);
                cursor.close();
                return result;
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e);
        }

        return null;
    }

    public List<CallLogDetailsItem> getPendingRecordingLogs() {
        List<CallLogDetailsItem> arrayList = new ArrayList<>();
        try {
            // handleCursor takes three callbacks. The first runs on a positioned non-empty cursor,
            // the second when the cursor is null, and the third on an empty cursor. The first and
            // third both close the cursor.
            NullChecksKt.handleCursor(getReadableDatabase().rawQuery("SELECT T1.*,S1.dcc FROM CallLog T1"
                            + " LEFT JOIN user_sim_details S1 ON S1.sim_number = T1.sim_number"
                            + " WHERE T1.type IN ('Outgoing','Incoming') AND T1.duration > '0' AND S1.is_call_recording = '1'"
                            + " AND T1.date_time BETWEEN S1.call_recording_start_time AND S1.call_recording_end_time"
                            + " AND (cr_sync_status IS NULL OR cr_sync_status = '')"
                            + " AND (cr_compress_path IS NULL OR cr_compress_path = '')"
                            + " ORDER BY T1.date_time DESC ",
                    null), cursor -> {
                // do-while reads the current row first, so the first callback must be given a
                // cursor already moved to a row.
                do {
                    CallLogDetailsItem callLogDetailsItem = CallLogParser.parseCallLog(cursor);
                    if (callLogDetailsItem != null)
                        arrayList.add(callLogDetailsItem);
                } while (cursor.moveToNext());
                cursor.close();
                return null;
            }, () -> {
                return null;
            }, cursor -> {
                cursor.close();
                return null;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    public List<CallLogDetailsItem> getGroupedCallLogs(String type, int limit, int offset) {
        // A contact name replaces the log name unless the contact name is missing or "Unknown".
        // Grouping by number makes count the number of calls to that number and sum_duration their
        // total duration.
        String rawQuery = "SELECT T1.id,(CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END) AS name," +
                "T1.phone_number,date,duration,type,time,T1.country_code," +
                "COUNT(T1.phone_number) AS count," +
                "SUM(duration) AS sum_duration" +
                " FROM CallLog T1 LEFT JOIN " +
                "contact_table T2 ON T2.phone_number = T1.phone_number" +
                " WHERE type = ?" + " GROUP BY T1.phone_number" +
                " ORDER BY count LIMIT " + limit + " OFFSET " + offset;

        List<CallLogDetailsItem> arrayList = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(rawQuery, new String[]{type});

        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                CallLogDetailsItem callLogDetailsItem = CallLogParser.parseCallLog(cursor);
                if (callLogDetailsItem != null) {
                    callLogDetailsItem.setCount(cursor.getString(cursor.getColumnIndex("count")));
                    callLogDetailsItem.setDurationList(cursor.getString(cursor.getColumnIndex("sum_duration")));
                    arrayList.add(callLogDetailsItem);
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return arrayList;
    }

    /**
     * Builds a comma-separated list of "?" placeholders. For example, 3 gives "?,?,?" and 0 gives
     * "".
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(",");
            }
            builder.append("?");
        }
        return builder.toString();
    }

}
