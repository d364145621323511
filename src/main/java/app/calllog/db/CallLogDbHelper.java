package app.calllog.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.workmanager.CallRecordingUploadManager;
import com.rallevo.callyzerbiz.workmanager.CompressManager;
import com.rallevo.callyzerbiz.workmanager.WorkScheduler;

import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.call.util.CallUtils;
import app.model.CallLogDetailsItem;
import app.model.CallRecord;
import app.model.SimDetails;
import app.parser.CallLogParser;
import app.callback.OperationListener;

import java.io.File;
import java.util.List;
import java.util.Locale;

import kotlin.r;

@SuppressLint("Range")
public class CallLogDbHelper extends SQLiteOpenHelper {

    //Database version
    private static final int DATABASE_VERSION = 15;

    // Database Name
    private static final String DATABASE_NAME = "CallDetails";

    //instance of database helper
    private static CallLogDbHelper instance = null;
    PhoneNumberUtil phoneNumberUtil;
    private final Context context;

    public CallLogDbHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
        phoneNumberUtil = PhoneNumberUtil.getInstance();
    }

    public static synchronized CallLogDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CallLogDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    // Creating the CallLog table
    private void createCallLogTable(SQLiteDatabase db) {
        try {
            // IF NOT EXISTS makes this a no-op when the table is already there, so it can be
            // re-run from create or upgrade paths. An SQL failure is only printed, so a missing
            // table shows up later as a query error rather than here.
            db.execSQL("CREATE TABLE IF NOT EXISTS CallLog("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT,"
                    + "phone_number TEXT,"
                    + "date DATE,"
                    + "duration TEXT,"
                    + "type TEXT,"
                    + "time TEXT,"
                    + "date_time DATETIME,"
                    + "sim_number TEXT, "
                    + "notes TEXT, "
                    + "modify_time DATETIME, "
                    + "is_lead INTEGER, "
                    + "calllog_id INTEGER DEFAULT 0, "
                    + "country_code INTEGER DEFAULT -1, "
                    + "cr_source_path TEXT DEFAULT '', "
                    + "cr_compress_path TEXT DEFAULT '', "
                    + "cr_sync_status TEXT DEFAULT '', "
                    + "cr_bucket_file_id TEXT DEFAULT '', "
                    + "cr_web_url TEXT DEFAULT '')");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Applying call recording actions
    private void applyCallRecordingStatus(CallLogDetailsItem callLogs) {
        // A blank sync status means the recording has not entered the cloud flow yet.
        // Recording-enabled rows with no source path get state 5, and rows with a path get 8 only
        // while compress or upload work is running for them.
        if (CallUtils.isBlankText(callLogs.getCrSyncStatus())) {
            // getIsCallRecording must hold an integer string; null or non-numeric text throws
            // NumberFormatException, which this method does not catch.
            final int callRecordingState = Integer.parseInt(callLogs.getIsCallRecording());
            if (callRecordingState > 0) {
                if (CallUtils.isBlankText(callLogs.getCrSourcePath()))
                    callLogs.setCrViewActionState(5);
                else {
                    if (!CallUtils.isBlankText(callLogs.getCrSourcePath())) {
                        if (isEligibleForUpload(callLogs))
                            callLogs.setCrViewActionState(8);
                    }
                }
            }
        } else if (callLogs.getCrSyncStatus().equals(AppConstants.CloudStatus.SUCCESS.name())) {
            // A source path is either a content uri or a plain file path. Anything whose scheme is
            // not "content" is treated as a file path and checked with File.exists below.
            Uri mediaContentUri = Uri.parse(callLogs.getCrSourcePath());
            if (mediaContentUri.getScheme() == null ||
                    !mediaContentUri.getScheme().equals("content")) {
                mediaContentUri = null;
            }
            try {
                // Source missing: either an unreadable content uri or a file path that no longer exists
                if ((mediaContentUri != null &&
                        (!CallUtils.hasReadUriPermission(context, mediaContentUri) ||
                                e.j.a.a.c(context, mediaContentUri) == null ||
                                !e.j.a.a.c(context, mediaContentUri).b())) ||
                        (mediaContentUri == null && !new File(callLogs.getCrSourcePath()).exists())) {
                    // When the source is gone but a compressed copy exists and the recording was
                    // attached through the external activity, the compressed file becomes the
                    // playable source and the state is 2, as for a local file.
                    if (AppPreferences.getInstance(context).getFlag
                            ("is_call_recording_attach_through_external_activity") &&
                            !CallUtils.isBlankText(callLogs.getCrCompressPath()) &&
                            new File(callLogs.getCrCompressPath()).exists()) {
                        callLogs.setCrSourcePath(callLogs.getCrCompressPath());
                        callLogs.setCrViewActionState(2);
                    } else {
                        // With no local copy left, the bucket file id decides the outcome: a blank
                        // id means nothing was uploaded, so the row is marked DELETED with state
                        // 7. Otherwise the recording is still available remotely (state 3).
                        callLogs.setCrSourcePath("");
                        // To check whether it is synced or not
                        if (CallUtils.isBlankText(callLogs.getCrBucketFileId())) {
                            callLogs.setCrSyncStatus(AppConstants.CloudStatus.DELETED.name());
                            callLogs.setCrViewActionState(7);
                        } else
                            callLogs.setCrViewActionState(3);
                    }
                } else {
                    // The source is still readable; state 1 is for a content uri and 2 for a plain
                    // file path.
                    callLogs.setCrViewActionState(
                            mediaContentUri != null ? 1 : 2);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                // A NullPointerException, such as from a null source path, clears the path so the
                // row is treated as having no local source, and the action state is left
                // unchanged.
                callLogs.setCrSourcePath("");
            }
        } else if (callLogs.getCrSyncStatus().equals(AppConstants.CloudStatus.NOT_FOUND.name())) {
            int callRecordingState = Integer.parseInt(callLogs.getIsCallRecording());
            if (callRecordingState > 0) {
                if (CallUtils.isBlankText(callLogs.getCrSourcePath())) {
                    // Missed and Rejected calls cannot have a recording, so state -1 is used
                    // instead of 5 for them.
                    if (callLogs.getType().equals("Missed") || callLogs.getType().equals("Rejected"))
                        callLogs.setCrViewActionState(-1);
                    else
                        callLogs.setCrViewActionState(5);
                } else {
                    if (!CallUtils.isBlankText(callLogs.getCrSourcePath())) {
                        if (isEligibleForUpload(callLogs))
                            callLogs.setCrViewActionState(8);
                        else
                            callLogs.setCrViewActionState(6);
                    } else
                        callLogs.setCrViewActionState(5);
                }
            }
        } else if (callLogs.getCrSyncStatus().equals(AppConstants.CloudStatus.CON_COM_FAILED.name())) {
            // After a compress or upload failure, the compressed path decides the state: blank
            // gives 5, otherwise 8 while work is running and 6 when a retry is possible.
            if (CallUtils.isBlankText(callLogs.getCrCompressPath()))
                callLogs.setCrViewActionState(5);
            else {
                if (isEligibleForUpload(callLogs))
                    callLogs.setCrViewActionState(8);
                else
                    callLogs.setCrViewActionState(6);
            }
        } else {
            if (callLogs.getCrSyncStatus().equals(AppConstants.CloudStatus.DELETED.name())) {
                callLogs.setCrViewActionState(7);
            } else {
                // Only upload, space-lookup and out-of-space failures can go to state 8. Any other
                // status, or these statuses with no running work, leaves the action state
                // unchanged.
                if ((callLogs.getCrSyncStatus().equals(AppConstants.CloudStatus.UPLOAD_FAILED.name()) ||
                        callLogs.getCrSyncStatus().equals(AppConstants.CloudStatus.SPACE_GET_FAILED.name()) ||
                        callLogs.getCrSyncStatus().equals(AppConstants.CloudStatus.OUT_OF_SPACE.name())) &&
                        isEligibleForUpload(callLogs))
                    callLogs.setCrViewActionState(8);
            }
        }
    }

    // Reporting error
    public static void reportError(Context context, String message) {
        try {
            new ErrorLogger(context, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Creating the Corrupt CallLog table
    private void createCorruptCallLogTable(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS Corrupt_CallLog("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT,"
                    + "phone_number TEXT,"
                    + "date DATE,"
                    + "duration TEXT,"
                    + "type TEXT,"
                    + "time TEXT,"
                    + "date_time DATETIME,"
                    + "sim_number TEXT,"
                    + "sim_id TEXT,"
                    + "incomplete_call_reason TEXT,"
                    + "calllog_id INTEGER DEFAULT 0,"
                    + "country_code INTEGER DEFAULT -1)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Creating the fake_calllog table
    private void createFakeCallLogTable(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS fake_calllog("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT,"
                    + "phone_number TEXT,"
                    + "duration TEXT,"
                    + "type TEXT,"
                    + "date_time DATETIME,"
                    + "sim_number TEXT,"
                    + " calllog_id INTEGER DEFAULT 0, "
                    + "country_code INTEGER DEFAULT -1 )");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Creating the call lead status table
    private void createLeadStatusTable(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS Lead_status_table "
                    + "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "status TEXT,"
                    + "description TEXT,"
                    + "is_reminder_mandatory TEXT)");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Whether compression or upload work is currently running for this recording
    private boolean isEligibleForUpload(CallLogDetailsItem callLogs) {
        boolean isEligibleForUpload = false;
        if (CallUtils.isBlankText(callLogs.getCrSourcePath()))
            return isEligibleForUpload;
        // Compression is checked first because a recording being compressed has no usable
        // compressed path yet. Both the worker must be running and this row id must be the one in
        // progress.
        if (WorkScheduler.INSTANCE.isWorkRunning(context, "CompressWork") &&
                CompressManager.Companion.isCompressing(callLogs.getId()))
            isEligibleForUpload = true;
        else {
            // Upload can only be in progress once a compressed file exists, so a blank compress
            // path skips the upload check.
            if (!CallUtils.isBlankText(callLogs.getCrCompressPath())) {
                if (WorkScheduler.INSTANCE.isWorkRunning(context, "UploadWork"))
                    isEligibleForUpload = CallRecordingUploadManager.Companion.isUploading(
                            callLogs.getId());
            }
        }
        return isEligibleForUpload;
    }

    // Creating SIM details table
    private void createUserSimDetailsTable(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS user_sim_details "
                    + "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "sim_carrier_name TEXT,"
                    + "sim_number TEXT,"
                    + "country_code INTEGER DEFAULT '0',"
                    + "sim_slot INTEGER NOT NULL,"
                    + "icc_id TEXT,"
                    + "sub_id INTEGER,"
                    + "name TEXT,"
                    + "dcc TEXT,"
                    + "customer_name TEXT,"
                    + "is_connect TEXT NOT NULL DEFAULT '0',"
                    + "customer_country_name TEXT,"
                    + "customer_country_code INTEGER DEFAULT '0',"
                    + "last_call_sync DATETIME DEFAULT '',"
                    + "subscription_start_time DATETIME,"
                    + "subscription_end_time DATETIME,"
                    + "is_lead TEXT NOT NULL DEFAULT '0',"
                    + "employee_code TEXT DEFAULT '',"
                    + "is_call_recording TEXT NOT NULL DEFAULT '0',"
                    + "call_recording_start_time DATETIME,"
                    + "call_recording_end_time DATETIME,"
                    + "employee_id TEXT DEFAULT '' "
                    + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Normalize the phone numbers stored in the CallLog table
    private String normalizePhoneNumbers() {
        // This uses the static instance rather than this, so it requires getInstance to have been
        // called first; otherwise instance is null and this throws.
        SQLiteDatabase db = instance.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT id, phone_number FROM CallLog", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // Connected SIMs are loaded once per pass, not per row, and are used to
                    // resolve numbers that lack a country prefix.
                    List<SimDetails> simDetails = getConnectedSims();
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("id"));
                        String number = cursor.getString(cursor.getColumnIndex("phone_number"));
                        if (!TextUtils.isEmpty(number)) {
                            String phoneNo = number.trim();
                            // Element 0 is the normalized number and element 1 the country code.
                            // The row is rewritten only when a number comes back, and country_code
                            // keeps its old value when no code is found.
                            List<String> phoneNumbers = CallUtils.getValidPhoneNumberParts(context, phoneNo, null, simDetails);
                            if (phoneNumbers != null && !CallUtils.isBlankText(phoneNumbers.get(0))) {
                                ContentValues values = new ContentValues();
                                values.put("phone_number", phoneNumbers.get(0));
                                if (!CallUtils.isBlankText(phoneNumbers.get(1)))
                                    values.put("country_code", phoneNumbers.get(1));
                                db.update("CallLog", values, "id = " + id, null);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
            try {
                // The FORMAT_TO_NUMBER flag is saved and the update broadcast sent even when the
                // table is empty, so an empty table still counts as normalized.
                AppPreferences.getInstance(context).saveBoolean("FORMAT_TO_NUMBER", true);
                context.sendBroadcast(new Intent("com.biz.callLogs.update"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cursor != null)
            cursor.close();

        return null;
    }

    // Update call recording db column
    private synchronized void addCallRecordingColumns(SQLiteDatabase db) {
        //Each column is added on its own; adding fails if the column already exists
        try {
            db.execSQL("ALTER TABLE user_sim_details ADD COLUMN is_call_recording TEXT NOT NULL DEFAULT '0'");
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(context, e, true);
        }
        try {
            db.execSQL("ALTER TABLE user_sim_details ADD COLUMN call_recording_start_time DATETIME");
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(context, e, true);
        }
        try {
            db.execSQL("ALTER TABLE user_sim_details ADD COLUMN call_recording_end_time DATETIME");
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(context, e, true);
        }
        try {
            db.execSQL("ALTER TABLE CallLog ADD COLUMN cr_source_path TEXT DEFAULT ''");
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(context, e, true);
        }
        try {
            db.execSQL("ALTER TABLE CallLog ADD COLUMN cr_compress_path TEXT DEFAULT ''");
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(context, e, true);
        }
        try {
            db.execSQL("ALTER TABLE CallLog ADD COLUMN cr_sync_status TEXT DEFAULT ''");
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(context, e, true);
        }
        try {
            db.execSQL("ALTER TABLE CallLog ADD COLUMN cr_bucket_file_id TEXT DEFAULT ''");
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(context, e, true);
        }
        try {
            db.execSQL("ALTER TABLE CallLog ADD COLUMN cr_web_url TEXT DEFAULT ''");
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(context, e, true);
        }
    }

    //Close the cursor
    private r closeCursor(Cursor callCursor) {
        callCursor.close();
        return null;
    }

    // Update country Code
    private void addCountryCodeColumn(SQLiteDatabase db) {
        try {
            // Both ALTERs share one try block. If CallLog already has country_code, the first
            // statement throws and Corrupt_CallLog is never altered in this call.
            db.execSQL("ALTER TABLE CallLog ADD COLUMN country_code INTEGER DEFAULT -1");
            db.execSQL("ALTER TABLE Corrupt_CallLog ADD COLUMN country_code INTEGER DEFAULT -1");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // The CustomException is thrown and caught right away. Its construction is the
                // only effect, presumably for reporting, and the upgrade continues.
                throw new CustomException(e);
            } catch (Exception ei) {
                ei.printStackTrace();
            }
        }
    }

    //Collect call recordings for upload
    private r collectRecordingsForUpload(List callRecords, Cursor rCursor) {
        // The cursor must already be positioned on a row; the do-while reads the current row
        // before moving. The cursor is always closed here, so callers must not reuse it.
        do {
            try {
                CallLogDetailsItem callLog = CallLogParser.parseCallLog(rCursor);
                if (callLog != null && !CallUtils.isBlankText(callLog.getCrCompressPath())) {
                    File recordingFile = new File(callLog.getCrCompressPath());
                    // Only a readable, non-empty compressed file is queued. A missing or empty
                    // file resets the row through setRecordingStatus with a blank status and code
                    // 2.
                    if (recordingFile.exists() &&
                            recordingFile.canRead() &&
                            recordingFile.length() > 0) {
                        // The dcc column exists only when the query joined SIM details, so its
                        // presence and non-null value are checked before the company code is set.
                        if (rCursor.getColumnIndex("dcc") > -1 && !rCursor.isNull(rCursor.getColumnIndex("dcc")))
                            callLog.setCompanyCode(rCursor.getString(
                                    rCursor.getColumnIndex("dcc")));
                        CallRecord callRecord = new CallRecord(callLog,
                                Uri.parse(callLog.getCrSourcePath()));
                        callRecord.setFilePath(callLog.getCrCompressPath());
                        callRecord.setFileName(recordingFile.getName());
                        callRecord.setFileSize(recordingFile.length());
                        callRecords.add(callRecord);
                    } else {
                        setRecordingStatus(callLog.getId(), "", 2);
                    }
                }
            } catch (Exception e) {
                // A failure on one row is logged and skipped, so a single bad record does not stop
                // the rest from being collected.
                e.printStackTrace();
                new ErrorLogger(context, e);
            }
        } while (rCursor.moveToNext());
        rCursor.close();
        return null;
    }

    // Update call log id
    private void addCallLogIdColumn(SQLiteDatabase db) {
        try {
            // Same single-try pattern as the country code column: if CallLog already has
            // calllog_id, Corrupt_CallLog is not altered.
            db.execSQL("ALTER TABLE CallLog ADD COLUMN calllog_id INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE Corrupt_CallLog ADD COLUMN calllog_id INTEGER DEFAULT 0");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                throw new CustomException(e);
            } catch (Exception ei) {
                ei.printStackTrace();
            }
        }
    }

    //Close the cursor
    private r releaseCursor(Cursor cursor) {
        cursor.close();
        return null;
    }

    //Import contacts from cursor
    private void importContacts(Cursor cur, final OperationListener listener) {

        new ErrorLogger(context, "Read contact service running contact count >> " + cur.getCount());
        try {
            // WAL is turned on only for this bulk import and turned off again in the finally
            // block.
            setWriteAheadLoggingEnabled(true);
            final SQLiteDatabase db = getWritableDatabase();
            // The SIM's ISO region is read once and used only when a contact number cannot be
            // parsed. A null SIM country would make the fallback throw, and that row is then
            // skipped.
            String countryCodeStr = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
            try {
                // All rows are inserted in one transaction through one compiled statement. INSERT
                // OR REPLACE lets a re-import overwrite rows that clash on a unique key instead of
                // failing.
                db.beginTransaction();
                SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO contact_table (name,phone_number,country_code,photo_uri) VALUES (?,?,?,?)");

                do {
                    String name;
                    String phoneNo;
                    String photoUI;

                    try{
                        name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        phoneNo = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        photoUI = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                        Phonenumber.PhoneNumber number = null;
                        int countryCode = 0;
                        try {
                            // An empty default region means only numbers in international "+" form
                            // parse. Other numbers throw and take the SIM-region fallback.
                            number = phoneNumberUtil.parse(phoneNo, "");
                            if (number != null && number.getCountryCode() > 0)
                                countryCode = number.getCountryCode();

                        } catch (Exception e) {
                            // Fall back to the SIM's country when the number cannot be parsed
                            countryCode = phoneNumberUtil
                                    .getCountryCodeForRegion(countryCodeStr.toUpperCase(Locale.ENGLISH));
                        }


                        // Rows with a blank number are skipped, not inserted. A failure on one
                        // contact is logged and the loop moves to the next.
                        if (!CallUtils.isBlankText(phoneNo)) {
                            name = !CallUtils.isBlankText(name) ? name.trim() : "";
                            // Parentheses, hyphens and whitespace are stripped, so "(022)
                            // 555-0100" is stored as "0225550100".
                            String number1 = phoneNo.replaceAll("[()-]+", "").replaceAll("\\s+", "");
                            photoUI = !CallUtils.isBlankText(photoUI) ? photoUI.trim() : "";
                            stmt.bindString(1, name);
                            stmt.bindString(2, number1);
                            stmt.bindString(3, String.valueOf(countryCode));
                            stmt.bindString(4, photoUI);
                            stmt.execute();
                            stmt.clearBindings();
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                        new ErrorLogger(context, e);
                    }

                } while (cur.moveToNext());

                cur.close();

                if (stmt != null)
                    stmt.close();

                // The transaction is marked successful only after every row has been processed. An
                // exception outside the per-row catch makes endTransaction roll the import back.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                new ErrorLogger(context, e);
                e.printStackTrace();
            } finally {
                try {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    ErrorLogger.logExceptionWithMessage(context, "In transaction:=" + db.inTransaction(), e, true);
                }
                // This closes the database shared by the singleton. Later callers have to call
                // getWritableDatabase again.
                db.close();

                new ErrorLogger(context, "Read contact service end");
                setWriteAheadLoggingEnabled(false);
                // The listener is called from finally, so it fires whether the import succeeded or
                // failed.
                listener.onComplete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.recordException(e);
        }
    }

    //Update employee column
    private void addEmployeeIdColumn(SQLiteDatabase db) {
        try {
            // An existing employee_id column makes this ALTER throw. The error is recorded and the
            // upgrade carries on.
            db.execSQL("ALTER TABLE user_sim_details ADD COLUMN employee_id TEXT DEFAULT ''");
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.recordException(e);
        }
    }
}
