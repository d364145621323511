package app.calllog.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;

import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;

import app.call.util.AppPreferences;
import app.call.util.CallUtils;
import app.call.util.AppConstants;
import app.call.util.FormatUtilsKt;
import app.model.CallLogDetailsItem;
import app.model.CallRecord;
import app.parser.CallLogParser;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.r;

@SuppressLint("Range")
public class CallLogDbHelper extends SQLiteOpenHelper {

    private final Context context;

    public List<CallLogDetailsItem> getCallLogsByNumber(String number) {
        List<CallLogDetailsItem> callLogList = new ArrayList<>();

        // Numbers of 7 or more characters are matched partially
        boolean isPartialMatch = number.trim().length() >= 7;
        String query = isPartialMatch
                ? "Select date,time,type,duration from CallLog where phone_number LIKE ? ORDER BY date_time DESC "
                : "Select date,time,type,duration from CallLog where phone_number = ? ORDER BY date_time DESC ";
        // The value is bound as a parameter, so only its LIKE wildcards affect the query.
        String[] args = {isPartialMatch ? "%" + number + "%" : number};
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(query, args);

        // The parser may return null for a row. Such rows are skipped, so the list can be shorter
        // than the cursor.
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                CallLogDetailsItem callLogDetailsItem = CallLogParser.parseCallLog(cursor);
                if (callLogDetailsItem != null) callLogList.add(callLogDetailsItem);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        return callLogList;
    }

    /**
     * Sums the duration column of calls from the number between two yyyy-MM-dd dates, both ends
     * included. The SQL BETWEEN compares text. Each row is then parsed and checked as a date, so
     * 2024-01-01 to 2024-01-31 counts both end days. Rows whose date or duration do not parse are
     * skipped, not counted as zero.
     */
    public long getDurationSumByNumber(String number, String fromDate, String toDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        long duration = 0;
        boolean isPartialMatch = number.trim().length() >= 7;
        String query = isPartialMatch
                ? "Select * from CallLog where phone_number LIKE ? AND date BETWEEN ? AND ?"
                : "Select * from CallLog where phone_number = ? AND date BETWEEN ? AND ?";
        String[] args = {isPartialMatch ? "%" + number + "%" : number, String.valueOf(fromDate), String.valueOf(toDate)};
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(query, args);

        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                try {
                    Date valueDate = dateFormat.parse(cursor.getString(cursor.getColumnIndex("date")));

                    // The range is inclusive, written as strictly inside the range or equal to
                    // either end. A fromDate or toDate that does not parse makes every row throw
                    // and be skipped, giving 0.
                    if (valueDate != null && ((valueDate.after(dateFormat.parse(fromDate)) && valueDate.before(dateFormat.parse(toDate)))
                            || valueDate.equals(dateFormat.parse(fromDate)) || valueDate.equals(dateFormat.parse(toDate)))) {
                        // Long.parseLong throws on an empty or decimal duration, so that row is
                        // left out of the sum.
                        duration = duration + Long.parseLong(cursor.getString(cursor.getColumnIndex("duration")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) cursor.close();

        return duration;
    }


    /**
     * Updates by the pair (phone_number, date_time). Both must be non-empty, otherwise nothing is
     * written. Returns true only when at least one row matched. Failures are logged and give
     * false.
     */
    public boolean updateCrSyncStatus(String mobileNumber, String callTime, String crSyncStatus) {
        if (!CallUtils.isEmpty(mobileNumber) && !CallUtils.isEmpty(callTime)) {
            try {
                ContentValues values = new ContentValues();

                values.put("cr_sync_status", crSyncStatus);
                values.put("modify_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(System.currentTimeMillis()));

                SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
                String whereClause = "phone_number = ? AND date_time = ?";
                String[] whereArgs = {mobileNumber, callTime};

                return sqLiteDatabase.update("CallLog", values, whereClause, whereArgs) > 0;
            } catch (Exception e) {
                e.printStackTrace();
                new ErrorLogger(context, "can't update CR status with these inputs:={mobileNumber=" + mobileNumber + ", dateTime:=" + callTime);
            }
        }

        return false;
    }

    /**
     * Returns null when no corrupt row has this id. Only the first row is parsed.
     */
    public CallLogDetailsItem getCorruptCallById(String id) {
        reportError(context, "DbHelper>> getCorruptCallDetails");
        CallLogDetailsItem callLogDetailsItem = null;
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        String query = "SELECT * FROM Corrupt_CallLog WHERE id = ?";
        Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(id)});
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
            callLogDetailsItem = CallLogParser.parseCorruptCallLog(cursor);
        if (cursor != null) cursor.close();

        return callLogDetailsItem;
    }

    /**
     * The count is the cursor's row count, so every matching row is loaded only to be counted.
     */
    public int getOutgoingCallCount() {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        String query = "Select * from CallLog where type = 'Outgoing'";
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Writes the recording paths, URL, bucket id and sync status for the CallLog row matched by
     * the item's id. Optional fields that are empty are left out of the update so existing column
     * values are kept. The sync status and modify_time are always written.
     */
    public void updateCallLogForRecord(CallRecord record) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            CallLogDetailsItem callLogDetailsItem = record.getCallLogDetails();
            ContentValues values = new ContentValues();
            if (!CallUtils.isEmpty(callLogDetailsItem.getCrSourcePath()))
                values.put("cr_source_path", callLogDetailsItem.getCrSourcePath());
            if (!CallUtils.isEmpty(callLogDetailsItem.getCrCompressPath()))
                values.put("cr_compress_path", callLogDetailsItem.getCrCompressPath());
            if (!CallUtils.isEmpty(record.getWebUrl()))
                values.put("cr_web_url", record.getWebUrl());

            values.put("cr_sync_status", callLogDetailsItem.getCrSyncStatus());
            if (!CallUtils.isEmpty(record.getBucketFileId()))
                values.put("cr_bucket_file_id", record.getBucketFileId());
            values.put("modify_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(System.currentTimeMillis()));
            int isUpdated = sqLiteDatabase.update("CallLog", values, "id = ?", new String[]{String.valueOf(callLogDetailsItem.getId())});

            try {
                AppPreferences appPreferences = AppPreferences.getInstance(context);
                // A pending entry is dropped only when a row was actually updated and the status
                // is SUCCESS, so a missing row keeps the entry.
                if (isUpdated > 0 && callLogDetailsItem.getCrSyncStatus().equalsIgnoreCase(AppConstants.SyncStatus.SUCCESS.name())) {
                    if (appPreferences.hasPendingRecord(String.valueOf(callLogDetailsItem.getId())))
                        appPreferences.removePendingRecord(String.valueOf(callLogDetailsItem.getId()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (SQLiteDatabaseLockedException sqlBusy) {
            sqlBusy.printStackTrace();

            if (record.getCallLogDetails().getCrSyncStatus().equalsIgnoreCase(AppConstants.SyncStatus.SUCCESS.name())) {

                try {
                    // The record is stored as pending before the retries. If every retry fails, or
                    // the process dies meanwhile, the entry stays. It is removed only after a
                    // confirmed update.
                    AppPreferences appPreferences = AppPreferences.getInstance(context);
                    appPreferences.addPendingRecord(record);
                } catch (CustomException e) {
                    e.printStackTrace();
                }
                try {
                    // Short pause so the lock holder can finish before the retry series starts.
                    // Counting the first try here, up to six update attempts are made, about one
                    // second of sleeps in all.
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A lock exception rethrown after the last retry lands in this catch and is
                // reported with the original lock exception.
                try {
                    if (updateCallRecordWithRetry(record, 1)) {
                        AppPreferences appPreferences = AppPreferences.getInstance(context);
                        appPreferences.removePendingRecord(String.valueOf(record.getCallLogDetails().getId()));
                        String message = "updateCallLogForCallRecord: remove id" + AppPreferences.getInstance(context).hasPendingRecord(String.valueOf(record.getCallLogDetails().getId()));
                    } else {
                        new ErrorLogger(context, "updateCallLogForCallRecord >>> sqlBusy exception caught on three times retry operation >>> isUpdated false");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.reportException(context, "sqlBusy exception caught on three times retry operation, CallRecord := " + record, sqlBusy, true);
                }
            } else {
                ErrorLogger.reportException(context, "sqlBusyException caught while updating record, CallRecord := " + record, sqlBusy, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportError(context, "exception caught while updating record,CallRecord := " + record);
            ErrorLogger.reportException(context, "exception caught while updating record, CallRecord := " + record, e, true);
        }
    }

    /**
     * Pages corrupt calls dated strictly before the given date, newest first. limit and offset are
     * ints, so appending them cannot change the query shape. Errors give the rows collected so
     * far.
     */
    public ArrayList<CallLogDetailsItem> getCorruptCallLogs(String date, int limit, int offset) {
        ArrayList<CallLogDetailsItem> callLogList = new ArrayList<>();
        try {
            String query = "Select * from Corrupt_CallLog WHERE date < ?" + " ORDER BY date_time DESC" + " LIMIT " + limit + " OFFSET " + offset;
            String message = "query " + query;
            SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
            Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(date)});

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    CallLogDetailsItem callLogDetailsItem = CallLogParser.parseCorruptCallLog(cursor);
                    if (callLogDetailsItem != null) callLogList.add(callLogDetailsItem);
                } while (cursor.moveToNext());
            }

            if (cursor != null) cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        reportError(context, "DbHelper>> getCorruptCallLog");
        return callLogList;
    }

    /**
     * Matches the literal type text 'Rejected'. Rows stored with other case or spelling are not
     * counted.
     */
    public int getRejectedCallCount() {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        String query = "Select * from CallLog where type = 'Rejected'";
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Tries the update again while the database stays locked. Called with retryCount 1, this makes
     * at most five attempts (counts 1 to 5) with 200 ms between them. After the fifth locked
     * attempt, count 5 > 4 rethrows the lock exception to the caller. Any other exception is
     * reported and gives false without retrying.
     */
    public boolean updateCallRecordWithRetry(CallRecord callRecord, int retryCount) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            CallLogDetailsItem callLogDetailsItem = callRecord.getCallLogDetails();
            ContentValues values = new ContentValues();
            if (!CallUtils.isEmpty(callLogDetailsItem.getCrSourcePath()))
                values.put("cr_source_path", callLogDetailsItem.getCrSourcePath());
            if (!CallUtils.isEmpty(callLogDetailsItem.getCrCompressPath()))
                values.put("cr_compress_path", callLogDetailsItem.getCrCompressPath());
            if (!CallUtils.isEmpty(callRecord.getWebUrl())) values.put("cr_web_url", callRecord.getWebUrl());

            values.put("cr_sync_status", callLogDetailsItem.getCrSyncStatus());
            if (!CallUtils.isEmpty(callRecord.getBucketFileId()))
                values.put("cr_bucket_file_id", callRecord.getBucketFileId());
            values.put("modify_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(System.currentTimeMillis()));
            int isUpdated = sqLiteDatabase.update("CallLog", values, "id = ?", new String[]{String.valueOf(callLogDetailsItem.getId())});

            return isUpdated > 0;
        } catch (SQLiteDatabaseLockedException sqlBusy) {
            sqlBusy.printStackTrace();

            // The bound is checked after an attempt has failed, so the attempt made with count 5
            // still runs.
            if (retryCount > 4) {
                throw sqlBusy;
            } else {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Recursion depth is bounded by the count check above, at most five frames.
                return updateCallRecordWithRetry(callRecord, retryCount + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportError(context, "exception caught while updating record >>> retryCount:=" + retryCount + " >>> CallRecord:=" + callRecord);
            ErrorLogger.reportException(context, "exception caught while updating record >>> retryCount:=" + retryCount + " >>> CallRecord:=" + callRecord, e, true);
            return false;
        }
    }

    /**
     * Counts calls of one type between two dates, compared as text. With excludeNumbers "1", the
     * listed numbers are inlined into a NOT IN list and not bound as parameters. Any other value
     * ignores the list.
     */
    public long getCallCountByTypeAndDate(String excludeNumbers, String type, ArrayList<String> phoneNumberList, String fromDate, String toDate) {
        // "1" leaves the listed numbers out of the count
        String query = excludeNumbers.equals("1") ? "SELECT * FROM CallLog WHERE phone_number NOT IN (" + FormatUtilsKt.toSqlInList(phoneNumberList) + ") AND date BETWEEN ? AND ? AND type = ?" : "SELECT * FROM CallLog WHERE date BETWEEN ? AND ? AND type = ?";
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(fromDate), String.valueOf(toDate), String.valueOf(type)});
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Uses the same 7-character partial-match rule as the other number lookups. Any error is
     * reported and returns 0, so 0 can mean either no calls or a failure.
     */
    public long getCountByNumberAndType(String number, String dataTo) {
        try {
            boolean isPartialMatch = number.trim().length() >= 7;
            String query;
            query = isPartialMatch
                    ? "Select * from CallLog where phone_number LIKE ? and type = ?"
                    : "Select * from CallLog where phone_number = ? and type = ?";
            String[] args = {isPartialMatch ? "%" + number + "%" : number, String.valueOf(dataTo)};
            int count = 0;
            SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
            Cursor cursor = sqLiteDatabase.rawQuery(query, args);

            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }

            return count;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                throw new CustomException("getCountByNumberAndType ,number:-" + number + "\t type:-" + dataTo, e);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return 0;
        }
    }

    /**
     * Same inclusive date check as the duration sum, but counts matching rows. Rows with
     * unparsable dates are not counted.
     */
    public int getCallCountByNumberTypeAndDate(String number, String dataTo, String fromDate, String toDate) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        int count = 0;

        boolean isPartialMatch = number.trim().length() >= 7;
        String query = isPartialMatch
                ? "Select * from CallLog where phone_number LIKE ? and type = ? and date BETWEEN ? AND ?"
                : "Select * from CallLog where phone_number = ? and type = ? and date BETWEEN ? AND ?";
        String[] args = {isPartialMatch ? "%" + number + "%" : number, String.valueOf(dataTo), String.valueOf(fromDate), String.valueOf(toDate)};

        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(query, args);
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                try {
                    Date valueDate = dateFormat.parse(cursor.getString(cursor.getColumnIndex("date")));
                    if (valueDate != null && ((valueDate.after(dateFormat.parse(fromDate)) && valueDate.before(dateFormat.parse(toDate)))
                            || valueDate.equals(dateFormat.parse(fromDate)) || valueDate.equals(dateFormat.parse(toDate)))) {
                        count++;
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
     * Synchronized so that two callers cannot interleave updates to the same SIM row's recording
     * flag and times. Nothing is written when id is 0 or negative.
     */
    synchronized public void setCallRecordingInfo(int id, boolean isCallRecordingEnable, String startTime, String endTime) {
        if (id > 0) {
            ContentValues values = new ContentValues();
            values.put("is_call_recording", isCallRecordingEnable ? "1" : "0");

            // Enabling recording needs both times. If either is empty, this throws before any
            // write, so the row keeps its previous values.
            if (isCallRecordingEnable) {
                if (!CallUtils.isEmpty(startTime) && !CallUtils.isEmpty(endTime)) {
                    values.put("call_recording_start_time", startTime);
                    values.put("call_recording_end_time", endTime);
                } else {
                    throw new NullPointerException("Call Recording Error >>> id:=" + id + " >>> isCallRecordingEnable:=" + isCallRecordingEnable + " >>> startTime:=" + startTime + " >>> EndTime:=" + endTime);
                }
            } else {
                // Disabling clears both times, so a row never has the flag off while still holding
                // an old window.
                values.put("call_recording_start_time", (String) null);
                values.put("call_recording_end_time", (String) null);
            }

            try {
                SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
                sqLiteDatabase.update("user_sim_details", values, "id = ?", new String[]{String.valueOf(id)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Exact-date match only. On error, returns an empty or partial list and never null.
     */
    public ArrayList<CallLogDetailsItem> getCorruptCallsByDate(String date) {
        ArrayList<CallLogDetailsItem> callLogList = new ArrayList<>();

        try {
            String query = "SELECT * FROM Corrupt_CallLog WHERE date = ? ORDER BY date_time DESC";
            String message = "query " + query;
            SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
            Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(date)});

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    CallLogDetailsItem callLogDetailsItem = CallLogParser.parseCorruptCallLog(cursor);
                    if (callLogDetailsItem != null) callLogList.add(callLogDetailsItem);
                } while (cursor.moveToNext());
            }

            if (cursor != null) cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return callLogList;
    }

    /**
     * Like getDurationSumByNumber, but also limited to one call type given by dataTo.
     */
    public long getDurationSumByNumberTypeAndDate(String number, String dataTo, String fromDate, String toDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        long duration = 0;

        boolean isPartialMatch = number.trim().length() >= 7;
        String query = isPartialMatch
                ? "Select * from CallLog where phone_number LIKE ? and type = ? and date BETWEEN ? AND ?"
                : "Select * from CallLog where phone_number = ? and type = ? and date BETWEEN ? AND ?";
        String[] args = {isPartialMatch ? "%" + number + "%" : number, String.valueOf(dataTo), String.valueOf(fromDate), String.valueOf(toDate)};

        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(query, args);

        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                try {
                    Date valueDate = dateFormat.parse(cursor.getString(cursor.getColumnIndex("date")));

                    if (valueDate != null && ((valueDate.after(dateFormat.parse(fromDate)) && valueDate.before(dateFormat.parse(toDate)))
                            || valueDate.equals(dateFormat.parse(fromDate)) || valueDate.equals(dateFormat.parse(toDate)))) {
                        duration = duration + Long.parseLong(cursor.getString(cursor.getColumnIndex("duration")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) cursor.close();
        return duration;
    }

    /**
     * Rows are matched on the exact old sim_number. The new number and name are written only when
     * non-empty, and trimmed. An empty employee code is stored as "" so a blank input clears the
     * field.
     */
    public void updateSimDetails(String simNumber, String name, String newSimNumber, String employeeCode) {
        String message = "updateCustomerInfo: " + employeeCode;
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            if (!CallUtils.isEmpty(newSimNumber)) values.put("sim_number", newSimNumber.trim());
            if (!CallUtils.isEmpty(name)) values.put("name", name.trim());
            if (!CallUtils.isEmpty(employeeCode)) {
                values.put("employee_code", employeeCode.trim());
            } else {
                values.put("employee_code", "");
            }
            sqLiteDatabase.update("user_sim_details", values, "sim_number" + " = ?", new String[]{simNumber});
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e);
        }
    }

    private r noResult() {
        return null;
    }

    private r emptyResult() {
        return null;
    }
}
