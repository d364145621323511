package app.calllog.db;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.core.content.ContextCompat;

import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.call.util.AppConstants;
import app.call.util.CallFormatUtils;
import app.call.util.NullChecksKt;
import app.call.util.PhoneValidator;
import app.calllog.core.util.PreferenceStore;
import app.calllog.core.util.QueryUtils;
import app.calllog.core.util.StringUtils;
import app.model.CallLogDetailsItem;
import app.model.CallRecord;
import app.model.CloudStorageInfo;
import app.model.SimDetails;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("Range")
public class CallLogDbHelper extends SQLiteOpenHelper {
    private final Context context;

    public void saveSimDetails(SimDetails mSimRecord) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("sim_carrier_name", mSimRecord.getSimCarrierName());
            values.put("sim_number", mSimRecord.getSimNumber());
            values.put("country_code", mSimRecord.getCountryCode());
            values.put("sim_slot", mSimRecord.getSimSlot());
            values.put("icc_id", mSimRecord.getIccId());
            values.put("sub_id", mSimRecord.getSubId());
            values.put("name", mSimRecord.getName());
            values.put("dcc", mSimRecord.getDcc());
            values.put("customer_name", mSimRecord.getCustomerName());
            // Flags are stored as the strings "1" and "0". Queries such as getCompressFailedCalls
            // compare against '1', so the two must stay in the same form.
            values.put("is_connect", mSimRecord.isConnect() ? "1" : "0");
            values.put("customer_country_name", mSimRecord.getCustomerCountryName());
            values.put("customer_country_code", mSimRecord.getCustomerCountryCode());

            if (!StringUtils.isNullOrEmpty(mSimRecord.getLastCallSync())) {
                values.put("last_call_sync", mSimRecord.getLastCallSync());
            }

            values.put("subscription_start_time", mSimRecord.getSubscriptionStartTime());
            values.put("subscription_end_time", mSimRecord.getSubscriptionEndTime());
            values.put("is_lead", mSimRecord.isLead() ? "1" : "0");

            if (!StringUtils.isNullOrEmpty(mSimRecord.getEmployeeCode())) {
                values.put("employee_code", mSimRecord.getEmployeeCode().trim());
            } else {
                values.put("employee_code", "");
            }

            // The recording window is written only when recording is enabled.
            // getCompressFailedCalls selects calls by is_call_recording and this window.
            if (mSimRecord.isCallRecording()) {
                values.put("is_call_recording", "1");
                values.put("call_recording_start_time", mSimRecord.getCallRecordingStartTime());
                values.put("call_recording_end_time", mSimRecord.getCallRecordingEndTime());
            } else {
                values.put("is_call_recording", "0");
            }

            if (!StringUtils.isNullOrEmpty(mSimRecord.getEmployeeId())) {
                values.put("employee_id", mSimRecord.getEmployeeId());
            } else {
                values.put("employee_id", "");
            }
            // replace deletes any row that conflicts on a unique key and then inserts a new one. A
            // column left out of values, such as last_call_sync when it is empty or the recording
            // times when recording is off, does not keep its old value; it takes the column
            // default.
            db.replace("user_sim_details", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createContactTable(SQLiteDatabase db) {
        String sql =
                "CREATE TABLE IF NOT EXISTS contact_table (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "name TEXT," +
                        "phone_number TEXT UNIQUE," +
                        "country_code TEXT," +
                        "photo_uri TEXT" +
                        " )";

        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<CallRecord> getCompressFailedCalls() {
        List<CallRecord> list = new ArrayList<>();
        // The conditions on S in WHERE drop every call with no matching SIM row. Only calls dated
        // inside their SIM's recording window are returned. dcc becomes '' when the SIM row has no
        // value.
        String query = "SELECT A.*,IFNULL(S.dcc,'') AS dcc FROM CallLog A LEFT JOIN user_sim_details S ON S.sim_number = A.sim_number " +
                "WHERE  S.is_call_recording = '1' AND A.date_time BETWEEN S.call_recording_start_time AND S.call_recording_end_time " +
                "AND A.cr_sync_status = '" + AppConstants.CloudStatus.CON_COM_FAILED.name() + "' " +
                "AND (A.cr_compress_path <> '' OR A.cr_compress_path IS NOT NULL )  " +
                "AND (A.cr_bucket_file_id = '' OR A.cr_bucket_file_id IS NULL )  " +
                "AND (A.cr_web_url = '' OR A.cr_web_url IS NULL )";
        try {
            Cursor cursor = getReadableDatabase().rawQuery(query, null);
            NullChecksKt.ifCursorNotEmpty(
                    cursor,
                    c -> collectRecordingsForUpload(list, c),
                    this::getNullResult,
                    this::closeCursor
            );
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(context, " ListOfCompressFailedStatusHaveCompressFile >>> caught a exception >>>" + e.getMessage(), e);
        }
        // If the query throws, the rows gathered before the failure are returned and the error is
        // logged.
        return list;
    }

    @SuppressLint("MissingPermission")
    public void refreshSimSubscriptions() {
        try {
            // A result of 0 is PackageManager.PERMISSION_GRANTED. Without the permission, nothing
            // is refreshed and activeSims is left as it was.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == 0) {
                SubscriptionManager sm = SubscriptionManager.from(context);
                List<SubscriptionInfo> activeSubscriptionInfoList = sm.getActiveSubscriptionInfoList();
                // activeSims is replaced even when the system returns null, so readers of it must
                // handle null.
                MainActivity.activeSims = activeSubscriptionInfoList;
                if (activeSubscriptionInfoList != null) {
                    for (int activeSubscriptionInfoIndex = 0; activeSubscriptionInfoIndex < activeSubscriptionInfoList.size(); activeSubscriptionInfoIndex++) {
                        SubscriptionInfo mSubscriptionInfo = activeSubscriptionInfoList.get(activeSubscriptionInfoIndex);
                        PreferenceStore pref = PreferenceStore.getInstance(context);
                        CloudStorageInfo cloudStorageInfo = pref.getCloudStorageInfo(mSubscriptionInfo.getIccId());
                        updateSimDetails(cloudStorageInfo, mSubscriptionInfo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<String> getLongestCallInRange(String enableExcludeNumber, String start_date, String end_date, ArrayList<String> excludedNumberList) {
        ArrayList<String> callDetailsList = new ArrayList<>();

        String query;
        // Only the exact string "1" enables the exclusion list. Any other value, including "",
        // runs the query without it.
        if (enableExcludeNumber.equals("1")) {
            // The call log's own name is used when no contact matches or when the contact is
            // stored as 'Unknown'.
            query = "SELECT CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' " +
                    "THEN T1.name ELSE T2.name END AS name,T1.phone_number,date,duration,type,time,T1.country_code,T2.photo_uri FROM CallLog T1 LEFT JOIN " +
                    "contact_table T2 ON T2.phone_number = T1.phone_number WHERE " +
                    "date BETWEEN ? AND ? AND T1.phone_number NOT IN (" +
                    QueryUtils.toInClause(excludedNumberList) + ") ORDER BY CAST (duration AS INTEGER ) DESC limit 1";
        } else {
            query = "SELECT CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' " +
                    "THEN T1.name ELSE T2.name END AS name,T1.phone_number,date,duration,type,time,T1.country_code,T2.photo_uri FROM CallLog T1 LEFT JOIN " +
                    "contact_table T2 ON T2.phone_number = T1.phone_number WHERE " +
                    "date BETWEEN ? AND ? ORDER BY CAST (duration AS INTEGER ) DESC limit 1";

        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(start_date), String.valueOf(end_date)});
        String customerNumber = "", customerName = "", callDuration = "", callDate = "", callTime = "", callType = "", photoUrl = "", countryCode = "";

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                // The country_code is added as "+code" only when it reads as a positive integer. A
                // value of 0, empty text or NULL leaves the number without a prefix.
                if (cursor.getInt(cursor.getColumnIndex("country_code")) > 0) {
                    countryCode = "+" + cursor.getInt(cursor.getColumnIndex("country_code"));
                } else {
                    countryCode = "";
                }
                customerNumber = countryCode + cursor.getString(cursor.getColumnIndex("phone_number")).trim();
                customerName = cursor.getString(cursor.getColumnIndex("name"));
                callDuration = cursor.getString(cursor.getColumnIndex("duration"));
                callDate = cursor.getString(cursor.getColumnIndex("date"));
                callTime = cursor.getString(cursor.getColumnIndex("time"));
                callType = cursor.getString(cursor.getColumnIndex("type"));
                photoUrl = cursor.getString(cursor.getColumnIndex("photo_uri"));
                // The order of the returned list is fixed: name, number, formatted duration, type,
                // date, time, photo uri. If no call falls in the range, the list is empty.
                callDetailsList.add(customerName);
                callDetailsList.add(customerNumber);
                // The duration must parse as a long here, otherwise NumberFormatException leaves
                // this method.
                callDetailsList.add(CallFormatUtils.formatDuration(Long.parseLong(callDuration)));
                callDetailsList.add(callType);
                callDetailsList.add(callDate);
                callDetailsList.add(callTime);
                callDetailsList.add(photoUrl);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return callDetailsList;
    }

    public void insertCallLogs2(ArrayList<CallLogDetailsItem> callLogDetailsArrayList) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            String sql = "INSERT INTO CallLog " +
                    "(name, phone_number, sim_number, duration, type, time, date_time, date, notes, modify_time, is_lead, country_code, cr_sync_status, cr_web_url )";
            // The name falls back to the call's own name when the number is not a saved contact
            sql += " SELECT IFNULL((SELECT name FROM contact_table WHERE phone_number = ?), ?), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ";
            // Placeholder 16 makes date_time the duplicate key. A call whose date_time is already
            // in CallLog is skipped silently, so importing the same batch twice adds nothing.
            sql += " WHERE NOT EXISTS ( SELECT * from CallLog WHERE date_time = ? )";
            SQLiteStatement stmt = db.compileStatement(sql);

            // The bind positions are 1 = lookup number, 2 = fallback name, 3 to 15 = phone_number
            // through cr_web_url, and 16 = duplicate check. The date_time value is bound three
            // times: as date_time (8), as modify_time (11) and for the NOT EXISTS check (16).
            for (CallLogDetailsItem c : callLogDetailsArrayList) {
                stmt.bindString(1, c.getPhoneNumber());
                stmt.bindString(2, c.getName());
                stmt.bindString(3, c.getPhoneNumber());
                stmt.bindString(4, c.getSimNumber());
                stmt.bindString(5, c.getDuration());
                stmt.bindString(6, c.getCallType());
                stmt.bindString(7, c.getTime());
                stmt.bindString(8, c.getDateTime());
                stmt.bindString(9, c.getDate());
                if (c.getNotes() != null) {
                    stmt.bindString(10, c.getNotes());
                } else {
                    stmt.bindString(10, "");
                }
                // modify_time starts out equal to the call's date_time.
                stmt.bindString(11, c.getDateTime());
                stmt.bindString(12, String.valueOf(c.getLeadFlag()));
                stmt.bindString(13, String.valueOf(c.getCountryCode()));
                stmt.bindString(14, StringUtils.isNullOrEmpty(c.getCrSyncStatus()) ? "" : c.getCrSyncStatus());
                stmt.bindString(15, StringUtils.isNullOrEmpty(c.getCrWebUrl()) ? "" : c.getCrWebUrl());
                stmt.bindString(16, c.getDateTime());
                stmt.execute();
                // The compiled statement is reused for every item, so bindings are cleared before
                // the next row is bound.
                stmt.clearBindings();
            }

            if (stmt != null) {
                stmt.close();
            }

            // The transaction is marked successful only after the whole batch ran. An exception on
            // any row ends the transaction without this flag, so none of the batch is kept.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                throw new CustomException(e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            try {
                if (db.inTransaction())
                    db.endTransaction();
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    throw new CustomException("isTransactionStart:=" + db.inTransaction(), e);
                } catch (CustomException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public JSONObject getConsecutiveCallStats(String _custNumber, String fromDate, String toDate) {
        int count = 0, temp_count = 1, incomming = 0, outgoing = 0;
        // The value "-" is a starting marker that no stored date is expected to equal, so the
        // first row always opens a new run.
        String date = null, temp_date = "-";
        String customerNumber = _custNumber;
        JSONObject jsonObject = new JSONObject();
        String query = "";
        String[] args;
        // Numbers of seven or more characters are matched as a substring with LIKE, so stored
        // forms with or without a prefix are found. PhoneNumberUtils.compare inside the loop then
        // narrows those hits. Shorter inputs must match the stored value exactly.
        if (customerNumber.trim().length() >= 7) {
            String subValue = customerNumber;
            query = "SELECT * FROM CallLog where phone_number LIKE ? AND type IN ('Incoming', 'Outgoing') AND date BETWEEN ? AND ?";
            args = new String[]{"%" + subValue + "%", String.valueOf(fromDate), String.valueOf(toDate)};
        } else {
            query = "SELECT * FROM CallLog where phone_number = ? AND type IN ('Incoming', 'Outgoing') AND date BETWEEN ? AND ?";
            args = new String[]{customerNumber, String.valueOf(fromDate), String.valueOf(toDate)};
        }

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, args);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // Finds the date with the longest run of calls and its incoming/outgoing split
                    do {
                        // Rows reach this loop in the cursor's own order, and runs are counted
                        // only across neighbouring rows that share a date. The same date appearing
                        // in separate stretches starts a new run each time.
                        if ((!StringUtils.isNullOrEmpty(cursor.getString(cursor.getColumnIndex("phone_number")))
                                && PhoneNumberUtils.compare(customerNumber, cursor.getString(cursor.getColumnIndex("phone_number")))
                                && cursor.getString(cursor.getColumnIndex("type")).equals("Incoming"))
                                || cursor.getString(cursor.getColumnIndex("type")).equals("Outgoing")) {
                            if (temp_date.equals(cursor.getString(cursor.getColumnIndex("date")))) {
                                temp_count++;
                                if (cursor.getString(cursor.getColumnIndex("type")).equals("Incoming")) {
                                    incomming++;
                                }
                                if (cursor.getString(cursor.getColumnIndex("type")).equals("Outgoing")) {
                                    outgoing++;
                                }
                                // count only grows once a date has a second matching row, because
                                // a new run starts at 1 and count starts at 0. If no date has two
                                // or more rows, the result is count 0 and date null, with no
                                // incoming or outgoing keys.
                                if (count < temp_count) {
                                    count = temp_count;
                                    date = (cursor.getString(cursor.getColumnIndex("date")));
                                    // The incoming and outgoing totals are written only when a
                                    // longer run is found, so they always describe the run
                                    // reported in date.
                                    jsonObject.put("incomming", incomming);
                                    jsonObject.put("outgoing", outgoing);
                                }
                            } else {
                                temp_date = (cursor.getString(cursor.getColumnIndex("date")));
                                temp_count = 1;
                                incomming = cursor.getString(cursor.getColumnIndex("type")).equals("Incoming") ? 1 : 0;
                                outgoing = cursor.getString(cursor.getColumnIndex("type")).equals("Outgoing") ? 1 : 0;
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            jsonObject.put("count", count);
            jsonObject.put("date", date);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void insertCorruptCallLogs(ArrayList<CallLogDetailsItem> callLogDetailsArrayList) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            String sql = "INSERT INTO Corrupt_CallLog " +
                    "(name, phone_number, sim_number, duration, type, time, date_time, " +
                    "date, sim_id, incomplete_call_reason,calllog_id, country_code )";
            sql += " SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ";
            // A corrupt row is written only if its date_time is absent from Corrupt_CallLog,
            // CallLog and fake_calllog alike. Placeholders 13, 14 and 15 carry that date_time for
            // these three checks.
            sql += " WHERE NOT EXISTS ( SELECT date_time from Corrupt_CallLog WHERE date_time = ? )";
            sql += " AND NOT EXISTS ( SELECT date_time from CallLog WHERE date_time = ? )";
            sql += " AND NOT EXISTS ( SELECT date_time FROM fake_calllog WHERE date_time = ? )";
            SQLiteStatement stmt = db.compileStatement(sql);
            StringBuilder incomple_call_reason_b;
            // The builder is recreated per item, so each row's reason lists only its own missing
            // fields.
            for (CallLogDetailsItem c : callLogDetailsArrayList) {
                incomple_call_reason_b = new StringBuilder();
                stmt.bindString(1, c.getName());
                stmt.bindString(2, c.getPhoneNumber());
                if (!StringUtils.isNullOrEmpty(c.getSimNumber())) {
                    stmt.bindString(3, c.getSimNumber());
                } else {
                    incomple_call_reason_b.append("SIM Number / ");
                    stmt.bindString(3, "");
                }

                if (c.getDuration() != null) {
                    stmt.bindString(4, c.getDuration());
                } else {
                    incomple_call_reason_b.append("Duration / ");
                    stmt.bindString(4, "");
                }

                if (c.getCallType() != null) {
                    stmt.bindString(5, c.getCallType());
                } else {
                    incomple_call_reason_b.append("Call Type / ");
                    stmt.bindString(5, "");
                }

                if (c.getTime() != null) {
                    stmt.bindString(6, c.getTime());
                } else {
                    stmt.bindString(6, "");
                }

                if (c.getDateTime() != null) {
                    stmt.bindString(7, c.getDateTime());
                } else {
                    incomple_call_reason_b.append("Date Time / ");
                    stmt.bindString(7, "");
                }

                if (c.getDate() != null) {
                    stmt.bindString(8, c.getDate());
                } else {
                    stmt.bindString(8, "");
                }

                if (c.getSimId() != null) {
                    stmt.bindString(9, c.getSimId());
                } else {
                    stmt.bindString(9, "");
                }

                // The reason is built as "Field / Field / ". Removing the last "/" and trimming
                // gives the final text, e.g. "SIM Number / Duration / " becomes "SIM Number /
                // Duration". A missing time, date or sim id is stored as "" but is not listed in
                // the reason.
                if (incomple_call_reason_b.toString().trim().length() > 0) {
                    incomple_call_reason_b.deleteCharAt(incomple_call_reason_b.lastIndexOf("/"));
                    stmt.bindString(10, incomple_call_reason_b.toString().trim());
                } else {
                    stmt.bindString(10, "");
                }
                stmt.bindString(11, String.valueOf(c.getCallLogId()));
                if (!StringUtils.isNullOrEmpty(String.valueOf(c.getCountryCode()))) {
                    stmt.bindString(12, String.valueOf(c.getCountryCode()));
                } else {
                    stmt.bindString(12, "");
                }
                stmt.bindString(13, c.getDateTime());
                stmt.bindString(14, c.getDateTime());
                stmt.bindString(15, c.getDateTime());
                stmt.execute();
                stmt.clearBindings();
            }

            if (stmt != null) {
                stmt.close();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                throw new CustomException(e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            try {
                if (db.inTransaction())
                    db.endTransaction();
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    throw new CustomException("isTransactionStart:=" + db.inTransaction(), e);
                } catch (CustomException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public JSONObject getConsecutiveCallStatsByType(String _custNumber, String callType, String fromDate, String toDate) {
        int count = 0, temp_count = 1;
        String date = null, temp_date = "-";
        String customerNumber = _custNumber;
        JSONObject jsonObject = new JSONObject();
        String query = "";
        String[] args;
        // Inputs of seven or more characters use a substring match, and compare() below then
        // filters the hits. Shorter inputs must match exactly.
        if (customerNumber.trim().length() >= 7) {
            query = "SELECT * FROM CallLog where phone_number LIKE ? AND type = ? AND date BETWEEN ? AND ?";
            args = new String[]{"%" + customerNumber + "%", String.valueOf(callType), String.valueOf(fromDate), String.valueOf(toDate)};
        } else {
            query = "SELECT * FROM CallLog where phone_number = ? AND type = ? AND date BETWEEN ? AND ?";
            args = new String[]{customerNumber, String.valueOf(callType), String.valueOf(fromDate), String.valueOf(toDate)};
        }

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, args);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        if (!StringUtils.isNullOrEmpty(cursor.getString(cursor.getColumnIndex("phone_number")))) {
                            if (PhoneNumberUtils.compare(customerNumber, cursor.getString(cursor.getColumnIndex("phone_number")))) {
                                // This follows the same run-counting rule as
                                // getConsecutiveCallStats, restricted to one call type. A date
                                // needs at least two rows before count leaves 0.
                                if (temp_date.equals(cursor.getString(cursor.getColumnIndex("date")))) {
                                    temp_count++;
                                    if (count < temp_count) {
                                        count = temp_count;
                                        date = (cursor.getString(cursor.getColumnIndex("date")));
                                    }
                                } else {
                                    temp_date = (cursor.getString(cursor.getColumnIndex("date")));
                                    temp_count = 1;
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            jsonObject.put("count", count);
            jsonObject.put("date", date);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void markAsLead(String phoneNumber, String contactName) {
        try {
            // Numbers that fail validation cause no update at all.
            if (PhoneValidator.isValidNumber(phoneNumber)) {
                SQLiteDatabase db = getWritableDatabase();
                /*Update everything here for matching phone*/
                String sql = "UPDATE CallLog SET " +
                        "is_lead = '1'," +
                        "phone_number = ? " +
                        "WHERE phone_number LIKE ? " +
                        "OR ? LIKE '%'|| phone_number ||'%'";
                // Matching works both ways. A stored number containing the given one matches, and
                // so does a stored number contained in it; for example, a stored "9876543210"
                // matches a given "+919876543210". Every matched row is rewritten to the given
                // phone number.
                db.execSQL(sql, new Object[]{phoneNumber, "%" + phoneNumber + "%", phoneNumber});
                // The name update runs after the numbers are rewritten, so the same rows still
                // match. An empty contactName leaves the stored names unchanged.
                if (!StringUtils.isNullOrEmpty(contactName)) {
                    String sql1 = "UPDATE CallLog SET " +
                            "name = ? " +
                            "WHERE (phone_number LIKE ? " +
                            "OR ? LIKE '%'|| phone_number ||'%')";
                    db.execSQL(sql1, new Object[]{contactName, "%" + phoneNumber + "%", phoneNumber});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
