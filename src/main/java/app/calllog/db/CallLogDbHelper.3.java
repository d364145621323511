package app.calllog.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import app.callback.OperationListener;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.FormatUtilsKt;
import app.model.CallLogDetailsItem;
import app.model.LeadStatus;
import app.model.SimDetails;
import app.parser.CallLogParser;
import java.util.ArrayList;
import java.util.concurrent.Executors;

@SuppressLint("Range")
public class CallLogDbHelper extends SQLiteOpenHelper {

    private static CallLogDbHelper instance;
    private final Context context;

    /**
     * Returns "" when the SIM number has no row. A stored NULL code comes back as null.
     */
    public String getCustomerCountryCode(String simNumber) {
        String countryCode = "";
        String query = "SELECT customer_country_code FROM user_sim_details WHERE sim_number = ?";
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(simNumber)});

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                countryCode = cursor.getString(cursor.getColumnIndex("customer_country_code"));
            }
            cursor.close();
        } else {
            if (cursor != null) cursor.close();
        }

        return countryCode;
    }

    public void updateSubscription(String simNumber, String start, String end) {
        try {
            SQLiteDatabase database = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("subscription_start_time", start);
            values.put("subscription_end_time", end);

            String whereClause = "sim_number = ? ";

            database.update("user_sim_details", values, whereClause, new String[]{simNumber});

        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e);
        }
    }

    public void clearLeadStatus() {
        try {
            SQLiteDatabase database = getWritableDatabase();
            database.delete("Lead_status_table", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MAX over text date_time gives the latest value only when every row uses one sortable format.
     * Returns null for an empty table or on error.
     */
    public String getLastCallDate() {
        try {
            SQLiteDatabase database = getReadableDatabase();
            String query = "Select MAX(date_time) from CallLog";
            Cursor cursor = database.rawQuery(query, null);

            String last = null;
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    last = cursor.getString(0);
                }
            }

            if (cursor != null) cursor.close();

            return last;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Import runs on a new single-thread executor, so this returns at once and the result arrives
     * through the listener. The cursor must stay open until the import finishes.
     */
    public void syncContacts(Cursor cursor, OperationListener listener) {
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            Executors.newSingleThreadExecutor().execute(() -> importContacts(cursor, listener));
        } else listener.onError(new Exception("contact cursor size null"));
    }

    public void updatePhoneNumber(String oldPhone, String newPhone) {
        try {
            // A blank old or new number leaves the table unchanged.
            if (CallUtils.isBlankText(oldPhone) || CallUtils.isBlankText(newPhone)) return;

            SQLiteDatabase database = getWritableDatabase();
            // Every CallLog row with the old number is rewritten, across all SIMs.
            database.execSQL("UPDATE CallLog SET phone_number = ? WHERE phone_number = ?", new Object[]{newPhone, oldPhone});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void insertCallLogs(ArrayList<CallLogDetailsItem> callLogs) {
        SQLiteDatabase database = getWritableDatabase();
        String currentDate = DateUtils.formatNow("yyyy-MM-dd HH:mm:ss");
        try {
            database.beginTransaction();
            // Skips calls already stored in CallLog or fake_calllog (same type, duration and date_time)
            SQLiteStatement statement = database.compileStatement("INSERT INTO CallLog (name, phone_number, sim_number, duration, type, time, date_time, date, notes, modify_time, is_lead,calllog_id,country_code,cr_sync_status ) SELECT IFNULL((SELECT name FROM contact_table WHERE phone_number = ?), ?), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  WHERE NOT EXISTS ( SELECT * from CallLog WHERE type = ? AND duration = ? AND date_time = ? ) AND NOT EXISTS ( SELECT * FROM fake_calllog WHERE type = ? AND duration = ? AND date_time = ? )");
            for (CallLogDetailsItem item : callLogs) {

                statement.bindString(1, item.getPhoneNumber());
                statement.bindString(2, item.getName());
                statement.bindString(3, item.getPhoneNumber());
                statement.bindString(4, item.getSimPhoneNumber());
                statement.bindString(5, item.getDuration());
                statement.bindString(6, item.getCallType());
                statement.bindString(7, item.getTime());
                statement.bindString(8, item.getDateTime());
                statement.bindString(9, item.getDate());
                if (item.getNotes() != null) statement.bindString(10, item.getNotes());
                else statement.bindString(10, "");
                statement.bindString(11, currentDate);
                statement.bindString(12, String.valueOf(item.getLead()));
                statement.bindString(13, String.valueOf(item.getCallLogId()));
                // String.valueOf never yields null, so a null country code is stored as the text
                // "null", not as an empty string.
                if (!CallUtils.isBlankText(String.valueOf(item.getCountryCode())))
                    statement.bindString(14, String.valueOf(item.getCountryCode()));
                else statement.bindString(14, "");
                statement.bindString(15, CallUtils.isBlankText(item.getCrSyncStatus()) ? "" : item.getCrSyncStatus());
                statement.bindString(16, item.getCallType());
                statement.bindString(17, item.getDuration());
                statement.bindString(18, item.getDateTime());
                statement.bindString(19, item.getCallType());
                statement.bindString(20, item.getDuration());
                statement.bindString(21, item.getDateTime());
                // execute inserts no row when either NOT EXISTS fails, so items already stored are
                // skipped without raising an error.
                statement.execute();
                statement.clearBindings();
            }

            // The statement is closed only on the success path, so an exception inside the loop
            // leaves it open.
            if (statement != null) statement.close();

            // This is reached only if every item ran without throwing. Otherwise the finally block
            // ends the transaction without it and all inserts from this call roll back.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // The CustomException is thrown and caught at once, so callers never see a
                // failure. A failed batch just leaves CallLog unchanged.
                throw new CustomException(e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            try {
                // The inTransaction check keeps endTransaction from running when beginTransaction
                // itself threw.
                if (database.inTransaction()) database.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    throw new CustomException("isTransactionStart:=" + database.inTransaction(), e);
                } catch (CustomException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void clearUserSimDetails() {
        try {
            SQLiteDatabase database = getWritableDatabase();
            database.delete("user_sim_details", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getLastIncompleteDate() {

        // An error report is sent on every call, before the query runs.
        reportError(context, "DbHelper>> getLastIncompleteDate");

        try {
            SQLiteDatabase database = getReadableDatabase();
            String query = "Select MAX(date_time) from Corrupt_CallLog";
            Cursor cursor = database.rawQuery(query, null);
            String last = null;
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    last = cursor.getString(0);
                }
            }
            if (cursor != null) cursor.close();
            return last;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void insertFakeCallLogs(ArrayList<CallLogDetailsItem> callLogs) {
        // Unlike insertCallLogs, the statement is compiled before the transaction begins, so a
        // compile failure never opens one.
        SQLiteDatabase database = getWritableDatabase();
        try {
            // Skips calls already stored in fake_calllog, CallLog or Corrupt_CallLog
            SQLiteStatement statement =
                    database.compileStatement("INSERT INTO fake_calllog ( name, phone_number, sim_number, type, date_time, duration, calllog_id, country_code )  SELECT IFNULL((SELECT name FROM contact_table WHERE phone_number = ?),?), ?, ?, ?, ?, ?, ?, ? WHERE NOT EXISTS (SELECT * FROM fake_calllog WHERE type = ? AND duration = ? AND date_time = ? ) AND NOT EXISTS (SELECT * FROM CallLog WHERE type = ? AND duration = ? AND date_time = ? ) AND NOT EXISTS (SELECT * FROM Corrupt_CallLog WHERE date_time = ? )");

            database.beginTransaction();

            for (CallLogDetailsItem item : callLogs) {
                statement.bindString(1, item.getPhoneNumber());
                statement.bindString(2, item.getName());
                statement.bindString(3, item.getPhoneNumber());
                // The check is on the phone number, but the value bound is the SIM number. A blank
                // phone number stores an empty sim_number.
                if (CallUtils.isBlankText(item.getPhoneNumber())) statement.bindString(4, "");
                else statement.bindString(4, item.getSimPhoneNumber());
                if (CallUtils.isBlankText(item.getCallType())) statement.bindString(5, "");
                else statement.bindString(5, item.getCallType());
                statement.bindString(6, item.getDateTime());
                if (CallUtils.isBlankText(item.getDuration())) statement.bindString(7, "");
                else statement.bindString(7, item.getDuration());
                statement.bindString(8, String.valueOf(item.getCallLogId()));
                if (!CallUtils.isBlankText(String.valueOf(item.getCountryCode())))
                    statement.bindString(9, String.valueOf(item.getCountryCode()));
                else statement.bindString(9, "");
                // Binds 10-15 repeat type, duration and date_time for the fake_calllog and CallLog
                // checks. Bind 16 is the date_time used for the Corrupt_CallLog check. The raw
                // getters are used here, not the blank-normalised values bound at 5 and 7.
                statement.bindString(10, item.getCallType());
                statement.bindString(11, item.getDuration());
                statement.bindString(12, item.getDateTime());
                statement.bindString(13, item.getCallType());
                statement.bindString(14, item.getDuration());
                statement.bindString(15, item.getDateTime());
                statement.bindString(16, item.getDateTime());
                statement.execute();
                statement.clearBindings();
            }

            if (statement != null) statement.close();

            database.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            // A failed batch is rolled back as a whole in the finally block and reported here
            // rather than thrown.
            new ErrorLogger(context, e);
            ErrorLogger.logException(e);
        } finally {
            try {
                if (database.inTransaction()) database.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    throw new CustomException("isTransactionStart:=" + database.inTransaction(), e);
                } catch (CustomException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void updateLeadStatus(String simNumber, int leadStatus) {
        try {
            SQLiteDatabase database = getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("is_lead", leadStatus);

            String whereClause = "sim_number = ? ";

            database.update("user_sim_details", contentValues, whereClause, new String[]{simNumber});
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e);
        }
    }

    public int countCalls(String type, ArrayList<String> blockedNumbers, String fromDate, String toDate) {
        // Returns -1 when the query fails or gives no row, which callers can tell apart from a
        // real count of 0.
        int count = -1;
        try {
            String query;

            // Type "1" drops blocked numbers; any other type counts every number. Only incoming
            // and outgoing calls whose duration casts to an integer above 2 are counted.
            if (type.equals("1"))
                query = "SELECT COUNT(phone_number) FROM CallLog  WHERE date BETWEEN ? AND ?"
                        + " AND (type = 'Outgoing' OR type = 'Incoming')"
                        + " AND phone_number NOT IN (" + FormatUtilsKt.joinQuoted(blockedNumbers) + ")"
                        + " AND CAST (duration AS INTEGER) > 2";
            else
                query = "SELECT COUNT(phone_number) FROM CallLog  WHERE date BETWEEN ? AND ?"
                        + " AND (type = 'Outgoing' OR type = 'Incoming')"
                        + " AND CAST (duration AS INTEGER) > 2";

            SQLiteDatabase database = getReadableDatabase();
            // date is compared as text, so BETWEEN gives a correct range only when fromDate,
            // toDate and the stored dates share one sortable format. The bounds are inclusive.
            Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(fromDate), String.valueOf(toDate)});
            if (cursor != null && cursor.moveToFirst()) {
                // A COUNT query always yields one row, so after a successful query the else branch
                // is not reached.
                count = Integer.parseInt(cursor.getString(0));
                cursor.close();
            } else {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    public ArrayList<LeadStatus> getLeadStatuses() {
        try {
            SQLiteDatabase database = getReadableDatabase();
            String query = "SELECT status, description, is_reminder_mandatory FROM Lead_status_table";
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    ArrayList<LeadStatus> leadStatuses = new ArrayList<>();
                    do {
                        leadStatuses.add(new LeadStatus(
                                cursor.getString(cursor.getColumnIndex("status")),
                                cursor.getString(cursor.getColumnIndex("description")),
                                cursor.getString(cursor.getColumnIndex("is_reminder_mandatory")).equals("1")
                        ));
                    } while (cursor.moveToNext());
                    cursor.close();
                    return leadStatuses;
                }
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null, not an empty list, both when the table is empty and when reading fails.
        return null;
    }

    public void insertLeadStatuses(ArrayList<LeadStatus> leadStatuses) {

        // A null or empty list returns before the database is opened.
        if (leadStatuses == null || leadStatuses.size() <= 0) return;

        SQLiteDatabase database = getWritableDatabase();
        try {
            database.beginTransaction();
            SQLiteStatement statement = database.compileStatement("INSERT INTO Lead_status_table " +
                    "(status, description, is_reminder_mandatory ) " +
                    "SELECT ?, ?, ? " +
                    "WHERE NOT EXISTS ( SELECT status from Lead_status_table WHERE status = ? )");
            for (LeadStatus status : leadStatuses) {
                statement.bindString(1, status.getStatus());
                if (!CallUtils.isBlankText(status.getDescription()))
                    statement.bindString(2, status.getDescription());
                else statement.bindString(2, "");
                if (status.isReminderMandatory()) statement.bindString(3, "1");
                else statement.bindString(3, "0");
                statement.bindString(4, status.getStatus());
                statement.execute();
                statement.clearBindings();
            }
            if (statement != null) statement.close();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                throw new CustomException(e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            try {
                if (database.inTransaction()) database.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    throw new CustomException("isTransactionStart:=" + database.inTransaction(), e);
                } catch (CustomException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void updateUserSimDetails(SimDetails simDetails) {
        try {
            SQLiteDatabase database = getWritableDatabase();

            ContentValues contentValues = new ContentValues();

            // Blank optional fields are left out of the ContentValues, so the stored values stay
            // unchanged instead of being cleared.
            if (!CallUtils.isBlankText(simDetails.getLastCallSync()))
                contentValues.put("last_call_sync", simDetails.getLastCallSync().trim());
            if (!CallUtils.isBlankText(simDetails.getCustomerCountryName())
                    && simDetails.getCustomerCountryCode() > -1) {
                contentValues.put("customer_country_code", simDetails.getCustomerCountryCode());
                contentValues.put("customer_country_name", simDetails.getCustomerCountryName().trim());
            }
            if (!CallUtils.isBlankText(simDetails.getSubscriptionStart())
                    && !CallUtils.isBlankText(simDetails.getSubscriptionEnd())) {
                contentValues.put("subscription_start_time", simDetails.getSubscriptionStart().trim());
                contentValues.put("subscription_end_time", simDetails.getSubscriptionEnd().trim());
            }

            // Stores these flags as "1" or "0" strings, the same form the other boolean columns
            // use.
            contentValues.put("is_lead", simDetails.isLead() ? "1" : "0");
            // The is_call_recording value put here is overwritten by the branch below, which also
            // sets or clears the recording window.
            contentValues.put("is_call_recording", simDetails.isCallRecording() ? "1" : "0");

            if (!CallUtils.isBlankText(simDetails.getEmployeeCode()))
                contentValues.put("employee_code", simDetails.getEmployeeCode().trim());
            else contentValues.put("employee_code", "");

            if (simDetails.isCallRecording()) {
                contentValues.put("is_call_recording", "1");
                contentValues.put("call_recording_start_time", simDetails.getCallRecordingStart());
                contentValues.put("call_recording_end_time", simDetails.getCallRecordingEnd());
            } else {
                contentValues.put("is_call_recording", "0");
                // The cast picks ContentValues.put(String, String), so the recording window
                // columns are set to SQL NULL.
                contentValues.put("call_recording_start_time", (String) null);
                contentValues.put("call_recording_end_time", (String) null);
            }

            if (!CallUtils.isBlankText(simDetails.getEmployeeId())) {
                contentValues.put("employee_id", simDetails.getEmployeeId());
            } else {
                contentValues.put("employee_id", "");
            }

            String whereClause = "sim_number = ? ";

            // No rows change when the SIM number matches no row. This method never inserts a row.
            database.update("user_sim_details", contentValues, whereClause, new String[]{simDetails.getSimNumber()});
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e);
        }
    }

    /**
     * Only rows whose country_code equals -1 are returned. isIncomplete selects Corrupt_CallLog
     * over CallLog.
     */
    public ArrayList<CallLogDetailsItem> getCallLogsMissingCountry(boolean isIncomplete) {
        ArrayList<CallLogDetailsItem> callLogs = new ArrayList<>();
        try {
            SQLiteDatabase database = getReadableDatabase();
            Cursor cursor;
            if (isIncomplete) {
                cursor = database.rawQuery("SELECT * FROM Corrupt_CallLog WHERE country_code = -1", null);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            CallLogDetailsItem item = CallLogParser.parseCallLog(cursor);
                            // Rows the parser rejects with null are skipped, so the list can be
                            // shorter than the row count.
                            if (item != null) callLogs.add(item);
                        } while (cursor.moveToNext());
                    }
                }
                if (cursor != null) cursor.close();
            } else {
                cursor = database.rawQuery("SELECT * FROM CallLog WHERE country_code = -1", null);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            CallLogDetailsItem item = CallLogParser.parseCallLog(cursor);
                            if (item != null) callLogs.add(item);
                        } while (cursor.moveToNext());
                    }
                }
                if (cursor != null) cursor.close();
            }
            // An empty list means no such rows were found. null means the query or parsing threw.
            return callLogs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
