package app.calllog.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.SubscriptionInfo;
import android.text.TextUtils;

import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;

import app.call.util.AppPreferences;
import app.call.util.CallFormatUtils;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.FormatUtilsKt;
import app.model.CloudStorageInfo;
import app.model.CloudUploadInfo;
import app.model.ContactDetailsItem;
import app.model.SimDetails;
import app.parser.CallLogParser;
import java.util.ArrayList;

@SuppressLint("Range")
public class CallLogDbHelper extends SQLiteOpenHelper {
    private final Context context;

    private void saveSimFromCloudInfo(CloudStorageInfo cloudStorageInfo, SubscriptionInfo phoneAccountHandle) {
        try {
            SimDetails simDetails = new SimDetails();
            simDetails.setSimCarrierName(cloudStorageInfo.getCarrierName());
            simDetails.setSimNumber(cloudStorageInfo.getSimNumber());
            // Several ICC ids are stored as one comma-joined string, and getSimDetails later
            // matches that string with LIKE. A single id is used only when the list is null or
            // empty.
            if(cloudStorageInfo.getIccIdList() != null && cloudStorageInfo.getIccIdList().size() > 0) {
                simDetails.setIccId(TextUtils.join(",", cloudStorageInfo.getIccIdList()));
            } else {
                simDetails.setIccId(cloudStorageInfo.getIccId());
            }
            simDetails.setSubId(phoneAccountHandle.getSubscriptionId());

            // Cloud fields are copied only when both the last sync time and the customer name are
            // present. Otherwise every cloud field is reset to an empty or zero value, so a stale
            // connection is not kept.
            if (!CallUtils.isBlankText(cloudStorageInfo.getLastCallSync())
                    && !CallUtils.isBlankText(cloudStorageInfo.getCustomerName())) {
                simDetails.setSubscriptionStartTime(cloudStorageInfo.getSubscriptionStartTime());
                simDetails.setLastCallSync(cloudStorageInfo.getLastCallSync());
                // Both country codes must parse as integers. A non-numeric value throws, the
                // exception is caught below, and nothing is saved.
                simDetails.setCountryCode(Integer.parseInt(cloudStorageInfo.getCountryCode()));
                simDetails.setConnected(cloudStorageInfo.isConnected());
                simDetails.setDcc(cloudStorageInfo.getDcc());
                simDetails.setName(cloudStorageInfo.getName());
                simDetails.setCustomerName(cloudStorageInfo.getCustomerName());
                simDetails.setCustomerCountryName(cloudStorageInfo.getCustomerCountryName());
                simDetails.setCustomerCountryCode(Integer.parseInt(cloudStorageInfo.getCustomerCountryCode()));

                AppPreferences sharedPreferences = AppPreferences.getInstance(context);
                CloudUploadInfo cloudUploadInfo = sharedPreferences.getCloudUploadInfo(cloudStorageInfo.getLastCallSync());

                if (cloudUploadInfo == null || CallUtils.isBlankText(cloudUploadInfo.getStartTime())
                        || CallUtils.isBlankText(cloudUploadInfo.getEndTime())) {
                    simDetails.setCallRecordingStartTime("");
                    simDetails.setCallRecordingEndTime("");
                } else {
                    // The recording window is stored in yyyy-MM-dd HH:mm:ss. A window of
                    // 05-03-2024 09:00:00 becomes 2024-03-05 09:00:00. It is set only when both
                    // the start and end times are present.
                    simDetails.setCallRecordingStartTime(DateUtils.reformatDate("dd-MM-yyyy HH:mm:ss",
                            "yyyy-MM-dd HH:mm:ss",
                            cloudUploadInfo.getStartTime()));

                    simDetails.setCallRecordingEndTime(DateUtils.reformatDate("dd-MM-yyyy HH:mm:ss",
                            "yyyy-MM-dd HH:mm:ss",
                            cloudUploadInfo.getEndTime()));
                }

                simDetails.setCallRecording(cloudStorageInfo.isCallRecording());
                simDetails.setLead(false);
            } else {
                simDetails.setSubscriptionStartTime("");
                simDetails.setLastCallSync("");
                simDetails.setCountryCode(0);
                simDetails.setConnected(false);
                simDetails.setDcc("");
                simDetails.setName("");
                simDetails.setCustomerName("");
                simDetails.setCustomerCountryName("");
                simDetails.setCustomerCountryCode(0);
                simDetails.setCallRecordingStartTime("");
                simDetails.setCallRecordingEndTime("");
                simDetails.setCallRecording(false);
                simDetails.setLead(false);
            }

            saveSimDetails(simDetails);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addLeadColumn(SQLiteDatabase db) {
        try {
            // Rows that already exist receive is_lead = 1 from the DEFAULT. New SIM rows saved
            // from cloud info set the flag to false explicitly.
            String query = "ALTER TABLE CallLog ADD COLUMN is_lead INTEGER DEFAULT 1";
            db.execSQL(query);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // The wrapped exception is thrown and then caught at once, so a failed migration
                // step never stops the upgrade.
                throw new CustomException(e);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    private void addIncompleteReasonColumn(SQLiteDatabase db) {
        try {
            String query = "ALTER TABLE Corrupt_CallLog ADD COLUMN incomplete_call_reason TEXT ";
            db.execSQL(query);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                throw new CustomException(e);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    private void addNotesAndModifyTimeColumns(SQLiteDatabase db) {
        try {
            String notes = "ALTER TABLE CallLog ADD COLUMN notes TEXT DEFAULT ''";
            db.execSQL(notes);
            String modifyTime = "ALTER TABLE CallLog ADD COLUMN modify_time DATETIME ";
            db.execSQL(modifyTime);
            // The backfill runs after the column is added, so existing rows get modify_time equal
            // to their date_time instead of NULL. If an earlier ALTER fails, for example because
            // the column already exists, the later statements in this block are skipped.
            String queryModifyTime = "UPDATE CallLog SET modify_time = date_time";
            db.execSQL(queryModifyTime);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                throw new CustomException(e);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public long getTotalDuration(String status, String callType, ArrayList<String> privateNumbersList, String fromDate, String toDate) {
        String query;
        long sum = 0;
        if (status.equals("1")) {
            // The private-number list is spliced into the SQL text rather than bound as arguments.
            // The resulting SQL is valid only if toInClause returns a well-formed list, including
            // when the list is empty. Only the three placeholders for type and the date bounds are
            // bound.
            query = "SELECT duration, SUM(duration) as s FROM CallLog where phone_number NOT IN (" + FormatUtilsKt.toInClause(privateNumbersList) + ") AND type = ? AND date BETWEEN ? AND ?";
        } else {
            query = "SELECT duration, SUM(duration) as s FROM CallLog where type = ? AND date BETWEEN ? AND ?";
        }
        String[] args = {String.valueOf(callType), String.valueOf(fromDate), String.valueOf(toDate)};
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, args);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                // The aggregate row always exists. SUM gives NULL when no call matches, and in
                // that case the method returns 0. With no GROUP BY there is a single row, so the
                // loop runs once.
                if (cursor.getString(1) != null) {
                    do {
                        try {
                            sum = Long.parseLong(cursor.getString(1));
                        } catch (Exception ex1) {
                            ex1.printStackTrace();
                            // If the sum cannot be parsed, the method returns early without
                            // closing the cursor.
                            return sum;
                        }
                    } while (cursor.moveToNext());
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return sum;
    }

    public ArrayList<ContactDetailsItem> getAllContacts() {
        try {
            String query = "SELECT * FROM contact_table ORDER BY name ASC";
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            ArrayList<ContactDetailsItem> contacts = new ArrayList<>();
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        ContactDetailsItem people = CallLogParser.parseContact(cursor);
                        if (people != null)
                            contacts.add(people);
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return contacts;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public ArrayList<ContactDetailsItem> getCallContacts(String status, ArrayList<String> privateNumbersList, String fromDate, String toDate) {
        ArrayList<ContactDetailsItem> contactDetails = new ArrayList<>();
        try {
            String query;
            if (status.equals("1")) {
                // A contact name overrides the name stored with the call, unless the contact row
                // is missing or holds the literal 'Unknown'. Grouping by number yields one entry
                // per distinct number.
                query = "SELECT CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END AS name," +
                        "T1.phone_number,T1.country_code FROM CallLog" +
                        " T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number WHERE date BETWEEN ? AND ? AND T1.phone_number NOT IN(" +
                        FormatUtilsKt.toInClause(privateNumbersList) + ") GROUP BY T1.phone_number";

            } else {
                query = "SELECT CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END AS name," +
                        "T1.phone_number,T1.country_code FROM CallLog" +
                        " T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number WHERE date BETWEEN ? AND ? GROUP BY T1.phone_number";
            }

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(fromDate), String.valueOf(toDate)});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        ContactDetailsItem contactDetailsItem = new ContactDetailsItem();
                        contactDetailsItem.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
                        contactDetailsItem.setName(cursor.getString(cursor.getColumnIndex("name")));
                        contactDetailsItem.setCountryCode(cursor.getInt(cursor.getColumnIndex("country_code")));
                        contactDetails.add(contactDetailsItem);
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return contactDetails;
    }

    public void updateLastCallSync(String simNum, String callDate) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("last_call_sync", callDate);
            // Updating row
            db.update("user_sim_details", contentValues, "sim_number = ? ", new String[]{simNum});

        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logError(e);
        }
    }

    public void addEmployeeCodeColumn(SQLiteDatabase db) {

       try {
            // The column is declared INTEGER with a text default '', while updateSimDetails writes
            // trimmed text codes into it.
            String query = "ALTER TABLE user_sim_details ADD COLUMN employee_code INTEGER DEFAULT ''";
            db.execSQL(query);
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorLogger.logError(ex);
        }
    }

    public String getLastCallTime(String phoneNumber, String callType) {
        String callDateTime = null;
        String selectQuery;
        String[] args;
        if (phoneNumber.trim().length() >= 7) {
            // For numbers of seven or more characters, a substring LIKE match finds the same
            // number stored with or without a country prefix. "%12345678%" matches both 12345678
            // and +9112345678. Shorter numbers use an exact match so that they do not hit
            // unrelated longer numbers.
            selectQuery = "SELECT id,name,phone_number,date,duration,type,time ,count(phone_number) AS cnt , SUM(duration) as s FROM CallLog where phone_number LIKE ? AND type = ? GROUP BY phone_number ORDER BY cnt";
            args = new String[]{"%" + phoneNumber + "%", String.valueOf(callType)};
        } else {
            selectQuery = "SELECT id,name,phone_number,date,duration,type,time ,count(phone_number) AS cnt , SUM(duration) as s FROM CallLog where phone_number = ? AND type = ? GROUP BY phone_number ORDER BY cnt";
            args = new String[]{phoneNumber, String.valueOf(callType)};
        }
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Column 8 is the SUM(duration) alias s, not the time column, so the value
                    // returned is the summed duration of the last group. Because grouping is by
                    // phone_number, a LIKE match can yield several groups; ordered by cnt, the
                    // last group read is the one with the most calls.
                    if (!TextUtils.isEmpty(cursor.getString(8))) {
                        callDateTime = cursor.getString(8);
                    } else {
                        callDateTime = null;
                    }
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return callDateTime;
    }

    public int countDistinctNumbers(String status, ArrayList<String> privateNumbersList, String fromDate, String toDate) {
        try {
            String query;
            if (status.equals("1")) {
                query = "SELECT COUNT(DISTINCT phone_number) FROM CallLog" +
                        " WHERE date BETWEEN ? AND ? AND phone_number NOT IN (" + FormatUtilsKt.toInClause(privateNumbersList) + ")";
            } else {
                query = "SELECT COUNT(DISTINCT phone_number) FROM CallLog " +
                        " WHERE date BETWEEN ? AND ?";
            }

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(fromDate), String.valueOf(toDate)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The count arrives as text and is parsed. A return of -1 means the query
                    // failed, not that no numbers were found.
                    int count = Integer.parseInt(cursor.getString(0));
                    cursor.close();
                    return count;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    public void updateConnectStatus(String simNumber, String connect) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("is_connect", connect);
            sqLiteDatabase.update("user_sim_details", contentValues, "sim_number = ? ", new String[]{simNumber});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasCallsBetween(String startDateTime, String endDateTime) {
        try {
            // A blank bound returns true without querying, so callers treat a missing range the
            // same as a range that does contain calls.
            if (CallUtils.isBlankText(startDateTime) || CallUtils.isBlankText(endDateTime)) {
                return true;
            }

            // The range is open at the start and closed at the end. A call stamped exactly at
            // startDateTime is excluded, and one stamped exactly at endDateTime is included. Only
            // calls whose duration compares above '0' are counted.
            String selectQuery = "SELECT COUNT(*) FROM CallLog" +
                    " WHERE date_time > ? AND date_time <= ?" +
                    " AND duration > '0'";
            // Both bounds are passed as text, so the date_time comparison is a string comparison;
            // it orders correctly only while both the stored values and the arguments use a
            // zero-padded year-first layout such as yyyy-MM-dd HH:mm:ss.
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{startDateTime, endDateTime});
            if (cursor != null) {
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                cursor.close();
                return count > 0;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // calls are assumed present when the check cannot be made
        return true;
    }

    public ArrayList<String> getTopCaller(String status, String fromDate, String toDate, ArrayList<String> privateNumbersList) {
        ArrayList<String> topCaller = new ArrayList<>();
        String query;
        if (status.equals("1")) {
            // The top caller is the single number with the largest summed duration in the range.
            // The values are added in a fixed order: name, number, formatted duration, country
            // code, photo URI. Callers depend on that order.
            query = "SELECT CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END AS name," +
                    "T1.phone_number,T1.country_code,T2.photo_uri,SUM(duration) as sum_duration FROM CallLog" +
                    " T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number WHERE date BETWEEN ? AND ?" +
                    " AND T1.phone_number NOT IN (" + FormatUtilsKt.toInClause(privateNumbersList) + ") GROUP BY T1.phone_number ORDER BY sum_duration  DESC limit 1";
        } else {
            query = "SELECT CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END AS name," +
                    "T1.phone_number,T1.country_code,T2.photo_uri,SUM(duration) as sum_duration FROM CallLog" +
                    " T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number WHERE date BETWEEN ? AND ?" +
                    " GROUP BY T1.phone_number ORDER BY sum_duration  DESC limit 1";
        }
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(fromDate), String.valueOf(toDate)});
        try {
            // If nothing matches, the returned list is empty rather than null.
            if (cursor != null && cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
                    int countryCode = cursor.getInt(cursor.getColumnIndex("country_code"));
                    phoneNumber = phoneNumber.trim();
                    topCaller.add(name);
                    topCaller.add(phoneNumber);
                    topCaller.add(CallFormatUtils.formatDuration(Long.parseLong(cursor.getString(cursor.getColumnIndex("sum_duration")))));
                    topCaller.add(String.valueOf(countryCode));
                    topCaller.add(cursor.getString(cursor.getColumnIndex("photo_uri")));
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return topCaller;
    }

    public SimDetails getSimDetails(String icc_id, String sub_id) {
        SimDetails simDetails = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String query;
        String[] args;
        if (!CallUtils.isBlankText(icc_id)) {
            // An ICC id is matched by substring, because the stored icc_id may hold several ids
            // joined by commas. The OR clause also matches on sub_id, and only the first matching
            // row is returned.
            query = "SELECT * FROM user_sim_details WHERE icc_id LIKE ? OR sub_id = ?";
            args = new String[]{"%" + icc_id + "%", String.valueOf(sub_id)};
        } else {
            query = "SELECT * FROM user_sim_details WHERE sub_id = ?";
            args = new String[]{String.valueOf(sub_id)};
        }
        try (Cursor cursor = db.rawQuery(query, args)) {
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                simDetails = CallLogParser.parseSimCard(cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return simDetails;
    }

    public void updateSimDetails(String id, SimDetails simDetail) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("sim_carrier_name", simDetail.getSimCarrierName());
            contentValues.put("sim_number", simDetail.getSimNumber());
            contentValues.put("country_code", simDetail.getCountryCode());
            contentValues.put("sim_slot", simDetail.getSimSlot());
            contentValues.put("icc_id", simDetail.getIccId());
            contentValues.put("sub_id", simDetail.getSubId());
            contentValues.put("name", simDetail.getName());
            contentValues.put("dcc", simDetail.getDcc());
            contentValues.put("customer_name", simDetail.getCustomerName());
            contentValues.put("is_connect", (simDetail.isConnected()) ? "1" : "0");
            contentValues.put("customer_country_name", simDetail.getCustomerCountryName());
            contentValues.put("customer_country_code", simDetail.getCustomerCountryCode());
            // A blank last sync time leaves the stored last_call_sync unchanged instead of
            // clearing it.
            if (!CallUtils.isBlankText(simDetail.getLastCallSync())) {
                contentValues.put("last_call_sync", simDetail.getLastCallSync());
            }
            contentValues.put("subscription_start_time", simDetail.getSubscriptionStartTime());
            contentValues.put("subscription_end_time", simDetail.getSubscriptionEndTime());
            contentValues.put("is_lead", simDetail.isLead() ? "1" : "0");
            if (!CallUtils.isBlankText(simDetail.getEmployeeCode()))
                contentValues.put("employee_code", simDetail.getEmployeeCode().trim());
            else contentValues.put("employee_code", "");

            // When call recording is off, the recording window columns are written as NULL,
            // whatever times the object holds.
            if (simDetail.isCallRecording()) {
                contentValues.put("is_call_recording", "1");
                contentValues.put("call_recording_start_time", simDetail.getCallRecordingStartTime());
                contentValues.put("call_recording_end_time", simDetail.getCallRecordingEndTime());
            } else {
                contentValues.put("is_call_recording", "0");
                contentValues.put("call_recording_start_time", (String) null);
                contentValues.put("call_recording_end_time", (String) null);
            }

            if (!CallUtils.isBlankText(simDetail.getEmployeeId()))
                contentValues.put("employee_id", simDetail.getEmployeeId());
            else contentValues.put("employee_id", "");

            // updating row
            db.update("user_sim_details", contentValues, "id = ?", new String[]{id});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int countCorruptCalls(String simNumber) {
        String selectQuery;
        selectQuery = "SELECT * FROM Corrupt_CallLog WHERE sim_id = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        // The count is the number of rows fetched by SELECT *. When there are no rows, the result
        // is 0.
        try (Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(simNumber)})) {

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                return cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void clearCallLog() {
        try {
            getWritableDatabase().delete("CallLog", null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public SimDetails getSimByNumber(String simNumber) {
        String selectQuery;
        selectQuery = "SELECT * FROM user_sim_details WHERE sim_number = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(simNumber)});
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                SimDetails simDetails = CallLogParser.parseSimCard(cursor);
                cursor.close();
                return simDetails;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    public void updateSimSlot(int id, int sim_slot) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("sim_slot", sim_slot);
            sqLiteDatabase.update("user_sim_details", contentValues, "id = ? ", new String[]{String.valueOf(id)});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearCorruptCallLog() {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            sqLiteDatabase.delete("Corrupt_CallLog", null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The report is sent even if the delete failed.
        reportError(context, "DbHelper>> clearCorruptTable");
    }

    public int countInvalidCountryCalls() {
        try {
            String selectQuery;
            selectQuery = "SELECT * FROM CallLog WHERE country_code = -1";

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            int count;
            // Calls with country code -1 are counted in CallLog first. Corrupt_CallLog is checked
            // only when CallLog has none. A result of -1 means neither table has such a row, or an
            // error occurred.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                count = cursor.getCount();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                // fall back to the corrupt call log table
                selectQuery = "SELECT * FROM Corrupt_CallLog WHERE country_code = -1";
                cursor = db.rawQuery(selectQuery, null);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    count = cursor.getCount();
                } else {
                    count = -1;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return count;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }


}
