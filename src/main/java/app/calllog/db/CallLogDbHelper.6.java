package app.calllog.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.rallevo.callyzerbiz.Exception.ErrorLogger;

import app.call.util.AppConstants;
import app.call.util.FormatUtilsKt;
import app.model.CallLogDetailsItem;
import app.model.CallLogEntry;
import app.model.CallRecord;
import app.model.Employee;
import app.parser.CallLogParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

@SuppressLint("Range")
public class CallLogDbHelper extends SQLiteOpenHelper {

    private final Context context;

    /**
     * Returns null when no statuses are given or the query fails, but an empty list when nothing
     * matches, so callers must handle both.
     */
    public List<CallRecord> getRecordingsBySyncStatus(String[] statuses) {
        try {
            if (statuses == null || statuses.length == 0) {
                return null;
            }
            // Builds one placeholder per status so values are bound rather than spliced in; for 3
            // statuses this yields "?,?,?".
            StringBuilder placeholders = new StringBuilder();
            String[] statusArgs = new String[statuses.length];
            for (int i = 0; i < statuses.length; i++) {
                placeholders.append("?");
                statusArgs[i] = String.valueOf(statuses[i]);
                if (i != statuses.length - 1) {
                    placeholders.append(",");
                }
            }
            // ORDER BY rides at the end of the where text, so anything appended to this clause
            // must go before it.
            String whereClause = " S.is_call_recording = '1' AND A.date_time BETWEEN S.call_recording_start_time AND S.call_recording_end_time AND A.cr_sync_status IN ("
                    + placeholders.toString()
                    + ") AND A.cr_source_path <> '' AND A.cr_source_path IS NOT NULL AND A.cr_compress_path <> '' AND A.cr_compress_path IS NOT NULL ORDER BY A.date_time DESC";
            // IFNULL turns a missing company code into an empty string rather than null.
            String selectQuery = "SELECT A.* ,IFNULL(S.dcc,'') AS dcc FROM CallLog A LEFT JOIN user_sim_details S ON A.sim_number = S.sim_number WHERE " + whereClause;
            List<CallRecord> items = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, statusArgs);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // A row that fails to parse is logged and skipped so one bad record does not
                    // drop the whole list.
                    try {
                        CallLogDetailsItem callLog = CallLogParser.parseCallLog(cursor);
                        if (callLog != null) {
                            if (cursor.getColumnIndex("dcc") != -1) {
                                callLog.setCompanyCode(cursor.getString(cursor.getColumnIndex("dcc")));
                            }
                            CallRecord callRecord = new CallRecord(callLog, Uri.parse(callLog.getCrSourcePath()));
                            callRecord.setCompressPath(callLog.getCrCompressPath());
                            File file = new File(callLog.getCrCompressPath());
                            // File name and size are set only when the compressed file is still on
                            // disk; otherwise they keep their defaults.
                            if (file.exists()) {
                                callRecord.setFileName(file.getName());
                                callRecord.setFileSize(file.length());
                            }
                            items.add(callRecord);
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
            return items;
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorLogger(context, e);
            return null;
        }
    }

    /**
     * Counts distinct phone numbers of the given type, not calls: 3 calls from one number and 1
     * from another give 2.
     */
    public int countCallsByType(String type) {
        String countQuery = "SELECT id,name,phone_number,date,duration,type,time ,count(phone_number) AS cnt , SUM(duration) as s FROM CallLog where type = ? GROUP BY phone_number ORDER BY cnt ";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(type)});
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Returns an empty list on failure, never null.
     */
    public List<CallRecord> getPendingUploads() {
        // An empty or NULL cr_sync_status marks a recording that has not been uploaded yet; both
        // paths must also be non-empty.
        String selectQuery = "SELECT A.*,S.dcc FROM CallLog A LEFT JOIN user_sim_details S ON S.sim_number = A.sim_number WHERE S.is_call_recording = '1' AND A.date_time BETWEEN S.call_recording_start_time AND S.call_recording_end_time AND (A.cr_sync_status = '' OR A.cr_sync_status IS NULL) AND A.cr_compress_path IS NOT NULL AND A.cr_compress_path <> '' AND A.cr_source_path IS NOT NULL AND A.cr_source_path <> '' ORDER BY A.date_time DESC";
        List<CallRecord> items = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if ((cursor != null && cursor.getCount() > 0) && cursor.moveToFirst()) {
                do {
                    try {
                        CallLogDetailsItem callLog = CallLogParser.parseCallLog(cursor);
                        if (callLog != null) {
                            if (cursor.getColumnIndex("dcc") > -1) {
                                callLog.setCompanyCode(cursor.getString(cursor.getColumnIndex("dcc")));
                            }
                            CallRecord callRecord = new CallRecord(callLog, Uri.parse(callLog.getCrSourcePath()));
                            callRecord.setCompressPath(callLog.getCrCompressPath());
                            File file = new File(callLog.getCrCompressPath());
                            if (file.exists()) {
                                callRecord.setFileName(file.getName());
                                callRecord.setFileSize(file.length());
                            }
                            items.add(callRecord);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        reportError(context, Log.getStackTraceString(e));
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Returns only the first matching SIM row, or null when none matches or the query fails.
     */
    public Employee getSimDetails(String phone_number) {
        try {
            String selectQuery = "SELECT name,sim_number,employee_id FROM user_sim_details WHERE sim_number = ?";
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(phone_number)});
            Employee employee = null;
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    employee = CallLogParser.parseEmployee(cursor);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return employee;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public CallLogDetailsItem getCallLogEntry(String phoneNumber, String dateTime) {
        try {
            // Uses the saved contact name unless the call is a lead or the contact name is missing
            // or "Unknown", in which case the logged name is kept.
            String selectQuery = "SELECT T1.id,(CASE WHEN T1.is_lead = '1' OR T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END) AS name,T1.phone_number,sim_number,date,duration,type,time,date_time,T1.country_code,is_lead,notes,cr_source_path,cr_compress_path,cr_web_url,cr_sync_status,cr_bucket_file_id FROM CallLog T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number WHERE T1.phone_number = ? AND date_time = ?";
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(phoneNumber), String.valueOf(dateTime)});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    CallLogDetailsItem callLog;
                    // Every matching row is parsed but only the last one is returned.
                    do {
                        callLog = CallLogParser.parseCallLog(cursor);
                    } while (cursor.moveToNext());
                    cursor.close();
                    return callLog;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Numbers whose short missed/incoming/rejected calls were never followed by a longer call.
    public List<CallLogEntry> getCallerSummaries(String filter, String startDate, String endDate, ArrayList<String> excludedNumbers, int limit, int offset) {
        String selectQuery;
        String[] selectionArgs;
        List<CallLogEntry> callLogs = new ArrayList<>();
        try {
            switch (filter) {
                case "1":
                    // The exclusion list is spliced into the SQL text, so its format comes
                    // entirely from joinQuoted.
                    selectQuery = "SELECT DISTINCT A.phone_number FROM (SELECT * FROM CallLog c ORDER BY c.date_time DESC) A WHERE A.phone_number NOT IN ("+ FormatUtilsKt.joinQuoted(excludedNumbers)  +") AND A.type IN ('Missed', 'Incoming', 'Rejected') AND CAST (A.duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2)  ORDER BY A.date_time DESC LIMIT "+limit+" OFFSET "+offset;
                    selectionArgs = null;
                    break;
                case "2":{
                    // With a date range, only later calls inside the same range can cancel a short
                    // call, so a long call after endDate does not hide it.
                    selectQuery = "SELECT DISTINCT A.phone_number FROM (SELECT * FROM CallLog c ORDER BY c.date_time DESC) A WHERE A.date BETWEEN ? AND ? AND A.type IN ('Missed', 'Incoming', 'Rejected') AND CAST (A.duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND B.date BETWEEN ? AND ? AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2)  ORDER BY A.date_time DESC LIMIT "+limit+" OFFSET "+offset;
                    // The range is bound twice, once for the outer rows and once for the NOT
                    // EXISTS check, in that order.
                    selectionArgs = new String[]{String.valueOf(startDate), String.valueOf(endDate), String.valueOf(startDate), String.valueOf(endDate)};
                    break;
                }
                case "3": {
                    selectQuery = "SELECT DISTINCT A.phone_number FROM (SELECT * FROM CallLog c ORDER BY c.date_time DESC) A WHERE A.date BETWEEN ? AND ? AND A.phone_number NOT IN ("+ FormatUtilsKt.joinQuoted(excludedNumbers)  +") AND A.type IN ('Missed', 'Incoming', 'Rejected') AND CAST (A.duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND B.date BETWEEN ? AND ? AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2)  ORDER BY A.date_time DESC LIMIT "+limit+" OFFSET "+offset;
                    selectionArgs = new String[]{String.valueOf(startDate), String.valueOf(endDate), String.valueOf(startDate), String.valueOf(endDate)};
                    break;
                }
                default:
                    // LIMIT and OFFSET page over distinct numbers, not over individual calls.
                    selectQuery = "SELECT DISTINCT A.phone_number FROM (SELECT * FROM CallLog c ORDER BY c.date_time DESC) A WHERE A.type IN ('Missed', 'Incoming', 'Rejected') AND CAST (A.duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2)  ORDER BY A.date_time DESC LIMIT "+limit+" OFFSET "+offset;
                    selectionArgs = null;
                    break;
            }
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    String query;
                    String[] queryArgs;
                    // Runs one query per number to gather its qualifying calls, newest first.
                    do {
                        CallLogEntry callLogEntry = new CallLogEntry();
                        callLogEntry.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
                        Cursor cursorEntries = null;
                        try {
                            String phoneNumber = String.valueOf(callLogEntry.getPhoneNumber());
                            switch (filter) {
                                case "1":
                                    query = "SELECT * FROM CallLog A WHERE A.phone_number=? AND A.type IN ('Missed', 'Incoming', 'Rejected') AND CAST (duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2)  ORDER BY date_time DESC ";
                                    queryArgs = new String[]{phoneNumber};
                                    break;
                                case "2":
                                    // These per-number filters must stay in step with the matching
                                    // outer query, or a listed number could come back with no
                                    // calls.
                                    query = "SELECT * FROM CallLog A WHERE A.phone_number=? AND A.date BETWEEN ? AND ? AND type IN ('Missed', 'Incoming', 'Rejected') AND CAST (duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND B.date BETWEEN ? AND ? AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2) ORDER BY date_time DESC ";
                                    queryArgs = new String[]{phoneNumber, String.valueOf(startDate), String.valueOf(endDate), String.valueOf(startDate), String.valueOf(endDate)};
                                    break;
                                case "3":
                                    query = "SELECT * FROM CallLog A WHERE A.phone_number=? AND A.date BETWEEN ? AND ? AND phone_number NOT IN ("+ FormatUtilsKt.joinQuoted(excludedNumbers)  +") AND type IN ('Missed', 'Incoming', 'Rejected') AND CAST (duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND B.date BETWEEN ? AND ? AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2) ORDER BY date_time DESC ";
                                    queryArgs = new String[]{phoneNumber, String.valueOf(startDate), String.valueOf(endDate), String.valueOf(startDate), String.valueOf(endDate)};
                                    break;
                                default:
                                    query = "SELECT * FROM CallLog A WHERE A.phone_number=? AND A.type IN ('Missed', 'Incoming', 'Rejected') AND CAST (duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2) ORDER BY date_time DESC ";
                                    queryArgs = new String[]{phoneNumber};
                                    break;
                            }
                            cursorEntries = db.rawQuery(query, queryArgs);
                            if (cursorEntries != null && cursorEntries.getCount() > 0 && cursorEntries.moveToFirst()) {
                                // Name, SIM and country code come from the newest qualifying call.
                                callLogEntry.setName(cursorEntries.getString(cursorEntries.getColumnIndex("name")));
                                callLogEntry.setSimNumber(cursorEntries.getString(cursorEntries.getColumnIndex("sim_number")));
                                callLogEntry.setUnanswered(true);
                                callLogEntry.setCountryCode(cursorEntries.getInt(cursorEntries.getColumnIndex("country_code")));
                                ArrayList<CallLogDetailsItem> callLogList = new ArrayList<>();
                                do {
                                    CallLogDetailsItem callLog = CallLogParser.parseCallLog(cursorEntries);
                                    if (callLog != null) {
                                        callLogList.add(callLog);
                                    }
                                } while (cursorEntries.moveToNext());
                                callLogEntry.setCallLogs(callLogList);
                                // A number is added only when its own query returned at least one
                                // row.
                                callLogs.add(callLogEntry);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (cursorEntries != null) cursorEntries.close();
                        }
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return callLogs;
    }


    // Runs normalizePhoneNumbers on a single background thread.
    public void executeAsync() {
        try {
            ExecutorService executor = Executors.newFixedThreadPool(1);
            FutureTask<String> future = new FutureTask<>(this::normalizePhoneNumbers);
            executor.execute(future);
            // shutdown lets the queued task finish and then lets the single thread end.
            executor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CallLogDetailsItem getCallLogDetails(String phoneNumber, String dateTime) {
        try {
            // is_call_recording is '1' only when the SIM has recording enabled and the call was
            // already uploaded or deleted in the cloud, or falls inside the recording window.
            String selectQuery = "SELECT T1.id,(CASE WHEN T1.is_lead = '1' OR T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END) AS name,T1.phone_number,T1.sim_number,date,duration,type,time,T1.date_time,T1.country_code,T1.is_lead,notes,cr_source_path,cr_compress_path,cr_web_url,cr_sync_status,cr_bucket_file_id,(CASE WHEN S1.is_call_recording = '1' AND (T1.cr_sync_status IN('" + AppConstants.CloudStatus.SUCCESS + "','" + AppConstants.CloudStatus.DELETED + "') OR (T1.date_time BETWEEN S1.call_recording_start_time AND S1.call_recording_end_time))  THEN '1' ELSE '0' END ) AS is_call_recording FROM CallLog T1  LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number LEFT JOIN user_sim_details S1 ON S1.sim_number = T1.sim_number WHERE T1.phone_number = ? AND T1.date_time = ?";
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(phoneNumber), String.valueOf(dateTime)});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    CallLogDetailsItem callLog;
                    // Every matching row is parsed but only the last one is returned; the
                    // recording status is applied per row.
                    do {
                        callLog = CallLogParser.parseCallLog(cursor);
                        if (callLog != null) {
                            if (cursor.getString(cursor.getColumnIndex("is_call_recording")).equals("1")) {
                                applyCallRecordingStatus(callLog);
                            }
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                    return callLog;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
