/*
 * Stores the app's call history, incomplete and separately kept call records, lead statuses, SIM
 * account details and imported contacts in one SQLite database, and answers the counting, ranking,
 * search and recording-progress queries the rest of the app runs over them. A shared helper from
 * getInstance opens the database from the application context; onCreate builds the six tables, and
 * onUpgrade adds later tables and columns step by step from the stored version. Batch inserts run
 * in transactions with compiled INSERT ... SELECT statements that skip calls already present in
 * related tables and take names from the contact table when the number is saved there. Recording
 * progress lives in CallLog's cr_ columns and is read together with each SIM's recording window,
 * where applyCallRecordingStatus turns it into a view action state. Many reads catch exceptions
 * and fall back to an empty list, zero, -1 or null.
 */
package app.calllog.db;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.activity.MainActivity;
import com.rallevo.callyzerbiz.workmanager.CallRecordingUploadManager;
import com.rallevo.callyzerbiz.workmanager.CompressManager;
import com.rallevo.callyzerbiz.workmanager.WorkScheduler;

import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.call.util.CallFormatUtils;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.FormatUtilsKt;
import app.call.util.NullChecksKt;
import app.call.util.PhoneValidator;
import app.callback.OperationListener;
import app.model.CallLogDetailsItem;
import app.model.CallLogEntry;
import app.model.CallRecord;
import app.model.CloudStorageInfo;
import app.model.CloudUploadInfo;
import app.model.ContactDetailsItem;
import app.model.Employee;
import app.model.LeadStatus;
import app.model.SimDetails;
import app.parser.CallLogParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;

/**
 * The Range lint is silenced for the whole class because nearly every read passes getColumnIndex
 * straight into a getter. If a query does not select the named column, the index is -1 and the
 * getter fails at runtime. A column renamed in SQL must therefore also be renamed in the lookups
 * that read it.
 */
@SuppressLint("Range")
public class CallLogDbHelper extends SQLiteOpenHelper {

    //Database version
    private static final int DATABASE_VERSION = 15;

    // Database Name
    private static final String DATABASE_NAME = "CallDetails";

    //instance of database helper
    private static CallLogDbHelper instance = null;
    /**
     * libphonenumber utility that importContacts uses to read the calling code of each contact's
     * number. It is fetched once in the constructor and reused for every row.
     */
    PhoneNumberUtil phoneNumberUtil;
    /**
     * Holds the application context rather than the caller's, so this long-lived helper and the
     * shared instance do not keep an activity alive. It is used for preferences, system services,
     * broadcasts and error logging.
     */
    private final Context context;

    /**
     * Only registers the database name and version 15 with SQLiteOpenHelper. The file is opened,
     * and onCreate or onUpgrade run, on the first getReadableDatabase or getWritableDatabase call.
     * The constructor is public, so code that builds its own helper gets an instance separate from
     * the shared one.
     */
    public CallLogDbHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
        phoneNumberUtil = PhoneNumberUtil.getInstance();
    }

    /**
     * Lazily creates the shared helper. The method is synchronized so two threads racing on the
     * first call cannot each build one. The first caller's context wins and later contexts are
     * ignored. normalizePhoneNumbers and the four-argument getTotalDuration read this static field
     * directly, so getInstance must have run before either is used.
     */
    public static synchronized CallLogDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CallLogDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    // Creating the CallLog table
    private void createCallLogTable(SQLiteDatabase db) {
        try {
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
        // No status yet, so the numeric isCallRecording flag decides, and a non-number there makes
        // parseInt throw out of this method. With the flag above zero, a missing source gives
        // state 5; a present source gives 8 only while work is running on it, and otherwise the
        // state is left alone. Example: status "", flag "1" and source "" give 5.
        if (CallUtils.isBlankText(callLogs.getCrSyncStatus())) {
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
            // A synced recording: checks whether its local source still exists.
            Uri mediaContentUri = Uri.parse(callLogs.getCrSourcePath());
            // Any path that is not a content URI is treated as a plain file path from here on,
            // which mediaContentUri being null signals.
            if (mediaContentUri.getScheme() == null ||
                    !mediaContentUri.getScheme().equals("content")) {
                mediaContentUri = null;
            }
            try {
                // Source missing: either an unreadable content uri or a file path that no longer exists
                if ((mediaContentUri != null &&
                        (!CallUtils.hasReadUriPermission(context, mediaContentUri) ||
                                DocumentFile.fromSingleUri(context, mediaContentUri) == null ||
                                !DocumentFile.fromSingleUri(context, mediaContentUri).canRead())) ||
                        (mediaContentUri == null && !new File(callLogs.getCrSourcePath()).exists())) {
                    // The source is gone. If recordings may be attached through an external
                    // activity and the compressed copy still exists, that copy becomes the source
                    // and the state is 2. Otherwise the source path is cleared and the bucket file
                    // id decides the rest.
                    if (AppPreferences.getInstance(context).getFlag
                            ("is_call_recording_attach_through_external_activity") &&
                            !CallUtils.isBlankText(callLogs.getCrCompressPath()) &&
                            new File(callLogs.getCrCompressPath()).exists()) {
                        callLogs.setCrSourcePath(callLogs.getCrCompressPath());
                        callLogs.setCrViewActionState(2);
                    } else {
                        callLogs.setCrSourcePath("");
                        // To check whether it is synced or not
                        if (CallUtils.isBlankText(callLogs.getCrBucketFileId())) {
                            // With no bucket id there is no uploaded copy either, so the item is
                            // reported as DELETED with state 7; with a bucket id the state is 3.
                            callLogs.setCrSyncStatus(AppConstants.CloudStatus.DELETED.name());
                            callLogs.setCrViewActionState(7);
                        } else
                            callLogs.setCrViewActionState(3);
                    }
                } else {
                    // The source is still readable: state 1 for a content URI, 2 for a file path.
                    callLogs.setCrViewActionState(
                            mediaContentUri != null ? 1 : 2);
                }
            } catch (NullPointerException e) {
                // A null path reaching new File or the URI checks lands here. The path is cleared
                // and the state keeps whatever value it had.
                e.printStackTrace();
                callLogs.setCrSourcePath("");
            }
        } else if (callLogs.getCrSyncStatus().equals(AppConstants.CloudStatus.NOT_FOUND.name())) {
            // NOT_FOUND status. When the recording flag is above zero and there is no source path,
            // Missed and Rejected calls get -1 and other calls get 5. When there is a source path,
            // the state is 8 while work runs on it and 6 otherwise.
            int callRecordingState = Integer.parseInt(callLogs.getIsCallRecording());
            if (callRecordingState > 0) {
                if (CallUtils.isBlankText(callLogs.getCrSourcePath())) {
                    if (callLogs.getCallType().equals("Missed") || callLogs.getCallType().equals("Rejected"))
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
            // CON_COM_FAILED status. With no compressed path the state is 5; with one, it is 8
            // while work is still running on the item and 6 otherwise.
            if (CallUtils.isBlankText(callLogs.getCrCompressPath()))
                callLogs.setCrViewActionState(5);
            else {
                if (isEligibleForUpload(callLogs))
                    callLogs.setCrViewActionState(8);
                else
                    callLogs.setCrViewActionState(6);
            }
        } else {
            // DELETED maps to 7. UPLOAD_FAILED, SPACE_GET_FAILED and OUT_OF_SPACE map to 8 only
            // while work is running for the item. Any other status, or one of these failures with
            // no work running, leaves the state unchanged.
            if (callLogs.getCrSyncStatus().equals(AppConstants.CloudStatus.DELETED.name())) {
                callLogs.setCrViewActionState(7);
            } else {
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
        // Compression is checked first. When it is not running for this record, upload is
        // considered only if the record already has a compressed file.
        if (WorkScheduler.INSTANCE.isWorkRunning(context, "CompressWork") &&
                CompressManager.Companion.isCompressing(callLogs.getRecordId()))
            isEligibleForUpload = true;
        else {
            if (!CallUtils.isBlankText(callLogs.getCrCompressPath())) {
                if (WorkScheduler.INSTANCE.isWorkRunning(context, "UploadWork"))
                    isEligibleForUpload = CallRecordingUploadManager.Companion.isCallLogExist(
                            callLogs.getRecordId());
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
        SQLiteDatabase db = instance.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT id, phone_number FROM CallLog", null);
        // The preference and broadcast run whenever the query yields a cursor, even for an empty
        // table, so FORMAT_TO_NUMBER is set after one pass however many rows changed.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // Connected SIMs are loaded once for the whole pass. getConnectedSims returns
                    // null when none are connected, and that null is passed on to the parser as
                    // is.
                    List<SimDetails> simDetails = getConnectedSims();
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("id"));
                        String number = cursor.getString(cursor.getColumnIndex("phone_number"));
                        if (!TextUtils.isEmpty(number)) {
                            String phoneNo = number.trim();
                            List<String> phoneNumbers = CallUtils.getValidPhoneNumberParts(context, phoneNo, null, simDetails);
                            // Index 0 is the normalized number and index 1 its country code. A row
                            // is left untouched when no usable number comes back, and the country
                            // code is written only when present. Example: the parts "9876543210"
                            // and "91" set phone_number to the first and country_code to 91.
                            if (phoneNumbers != null && !CallUtils.isBlankText(phoneNumbers.get(0))) {
                                ContentValues values = new ContentValues();
                                values.put("phone_number", phoneNumbers.get(0));
                                if (!CallUtils.isBlankText(phoneNumbers.get(1)))
                                    values.put("country_code", phoneNumbers.get(1));
                                // Each row is updated by its own statement outside any
                                // transaction, so an interruption leaves earlier rows already
                                // rewritten. The id comes from the integer id column, which is why
                                // it is concatenated rather than bound.
                                db.update("CallLog", values, "id = " + id, null);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
            try {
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
    private Unit closeCursor(Cursor callCursor) {
        callCursor.close();
        return null;
    }

    // Update country Code
    private void addCountryCodeColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE CallLog ADD COLUMN country_code INTEGER DEFAULT -1");
            db.execSQL("ALTER TABLE Corrupt_CallLog ADD COLUMN country_code INTEGER DEFAULT -1");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                throw new CustomException(e);
            } catch (Exception ei) {
                ei.printStackTrace();
            }
        }
    }

    //Collect call recordings for upload
    private Unit collectRecordingsForUpload(List callRecords, Cursor rCursor) {
        do {
            try {
                CallLogDetailsItem callLog = CallLogParser.parseCallLog(rCursor);
                if (callLog != null && !CallUtils.isBlankText(callLog.getCrCompressPath())) {
                    File recordingFile = new File(callLog.getCrCompressPath());
                    if (recordingFile.exists() &&
                            recordingFile.canRead() &&
                            recordingFile.length() > 0) {
                        // dcc is present only when the query joined user_sim_details; a missing
                        // column or a NULL value leaves the parsed company code unchanged.
                        if (rCursor.getColumnIndex("dcc") > -1 && !rCursor.isNull(rCursor.getColumnIndex("dcc")))
                            callLog.setCompanyCode(rCursor.getString(
                                    rCursor.getColumnIndex("dcc")));
                        CallRecord callRecord = new CallRecord(callLog,
                                Uri.parse(callLog.getCrSourcePath()));
                        callRecord.setLocalCompressedPath(callLog.getCrCompressPath());
                        callRecord.setCompressedFileName(recordingFile.getName());
                        callRecord.setCompressedSize(recordingFile.length());
                        callRecords.add(callRecord);
                    } else {
                        // Path type 2 clears cr_compress_path, so this stale path is not offered
                        // for upload again.
                        setRecordingStatus(callLog.getRecordId(), "", 2);
                    }
                }
            } catch (Exception e) {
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
    private Unit releaseCursor(Cursor cursor) {
        cursor.close();
        return null;
    }

    //Import contacts from cursor
    private void importContacts(Cursor cur, final OperationListener listener) {

        new ErrorLogger(context, "Read contact service running contact count >> " + cur.getCount());
        try {
            setWriteAheadLoggingEnabled(true);
            final SQLiteDatabase db = getWritableDatabase();
            // The SIM's country ISO code is read once and serves as the fallback region when a
            // contact number cannot be parsed.
            String countryCodeStr = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
            try {
                db.beginTransaction();
                SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO contact_table (name,phone_number,country_code,photo_uri) VALUES (?,?,?,?)");

                // A do-while, so the first row, already selected by syncContacts, is processed
                // before moveToNext.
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
                            // libphonenumber parses the raw number, and a country code above zero
                            // is kept; otherwise 0 stays. A parse exception takes the calling code
                            // of the SIM's country instead.
                            number = phoneNumberUtil.parse(phoneNo, "");
                            if (number != null && number.getCountryCode() > 0)
                                countryCode = number.getCountryCode();

                        } catch (Exception e) {
                            // Fall back to the SIM's country when the number cannot be parsed
                            countryCode = phoneNumberUtil
                                    .getCountryCodeForRegion(countryCodeStr.toUpperCase(Locale.ENGLISH));
                        }


                        // Blank numbers are skipped. Brackets, dashes and whitespace are stripped
                        // before storing, so "(987) 654-3210" is stored as "9876543210" and can
                        // equal CallLog numbers in the joins that match on phone_number.
                        if (!CallUtils.isBlankText(phoneNo)) {
                            name = !CallUtils.isBlankText(name) ? name.trim() : "";
                            String number1 = phoneNo.replaceAll("[()-]+", "").replaceAll("\\s+", "");
                            photoUI = !CallUtils.isBlankText(photoUI) ? photoUI.trim() : "";
                            stmt.bindString(1, name);
                            stmt.bindString(2, number1);
                            stmt.bindString(3, String.valueOf(countryCode));
                            stmt.bindString(4, photoUI);
                            stmt.execute();
                            // clearBindings resets the reused statement so no value from this
                            // contact carries into the next one.
                            stmt.clearBindings();
                        }

                    }catch (Exception e){
                        // A bad row is logged and skipped without aborting the transaction, so the
                        // other contacts still commit.
                        e.printStackTrace();
                        new ErrorLogger(context, e);
                    }

                } while (cur.moveToNext());

                // The import owns the cursor and closes it once the loop ends.
                cur.close();

                if (stmt != null)
                    stmt.close();

                // Reached only when the loop finished. Otherwise endTransaction in the finally
                // rolls back every contact written in this run.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                new ErrorLogger(context, e);
                e.printStackTrace();
            } finally {
                // The finally ends any open transaction, turns write-ahead logging off and calls
                // listener.onComplete, even after a failure; onComplete runs on the import thread.
                // If opening the database fails before the inner try, the outer catch handles it
                // and the listener is not called.
                try {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    ErrorLogger.reportException(context, "In transaction:=" + db.inTransaction(), e, true);
                }
                new ErrorLogger(context, "Read contact service end");
                setWriteAheadLoggingEnabled(false);
                listener.onComplete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e);
        }
    }

    //Update employee column
    private void addEmployeeIdColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE user_sim_details ADD COLUMN employee_id TEXT DEFAULT ''");
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e);
        }
    }

    /**
     * Builds a SimDetails for one active subscription from the cloud account info saved in
     * preferences, then stores it with saveSimDetails. Account fields and the recording window are
     * copied only when both last call sync and customer name are present. Otherwise the SIM is
     * saved unconnected, with blank account fields and recording off. Lead is off in both cases.
     * Any exception, including a null cloudStorageInfo or an unparsable country code, skips this
     * SIM silently.
     */
    private void saveSimFromCloudInfo(CloudStorageInfo cloudStorageInfo, SubscriptionInfo phoneAccountHandle) {
        try {
            SimDetails simDetails = new SimDetails();
            simDetails.setCarrierName(cloudStorageInfo.getCarrierName());
            simDetails.setPhoneNumber(cloudStorageInfo.getSimNumber());
            // Several ICC ids are joined with commas into one column. getSimDetails matches icc_id
            // with LIKE '%id%', so any id in the list finds this row.
            if(cloudStorageInfo.getIccIdList() != null && cloudStorageInfo.getIccIdList().size() > 0) {
                simDetails.setIccId(TextUtils.join(",", cloudStorageInfo.getIccIdList()));
            } else {
                simDetails.setIccId(cloudStorageInfo.getIccId());
            }
            simDetails.setSimSubscriptionId(phoneAccountHandle.getSubscriptionId());

            // Both values must be non-blank for the SIM to be treated as linked to an account.
            if (!CallUtils.isBlankText(cloudStorageInfo.getLastCallSync())
                    && !CallUtils.isBlankText(cloudStorageInfo.getCustomerName())) {
                simDetails.setSubscriptionStartTime(cloudStorageInfo.getSubscriptionStartTime());
                simDetails.setLastSyncCall(cloudStorageInfo.getLastCallSync());
                // parseInt throws on a non-numeric country code, which abandons the whole save
                // through the outer catch.
                simDetails.setCountryCode(Integer.parseInt(cloudStorageInfo.getCountryCode()));
                simDetails.setConnect(cloudStorageInfo.isConnected());
                simDetails.setCompanyCode(cloudStorageInfo.getDcc());
                simDetails.setUserName(cloudStorageInfo.getName());
                simDetails.setWebCustomerName(cloudStorageInfo.getCustomerName());
                simDetails.setCustomerCountry(cloudStorageInfo.getCustomerCountryName());
                simDetails.setCustomerCountryCode(Integer.parseInt(cloudStorageInfo.getCustomerCountryCode()));

                AppPreferences sharedPreferences = AppPreferences.getInstance(context);
                // The upload info is looked up with the last call sync value as its key. Without
                // both a start and an end time, the recording window is stored blank.
                CloudUploadInfo cloudUploadInfo = sharedPreferences.getCloudUploadInfo(cloudStorageInfo.getLastCallSync());

                if (cloudUploadInfo == null || CallUtils.isBlankText(cloudUploadInfo.getStartTime())
                        || CallUtils.isBlankText(cloudUploadInfo.getEndTime())) {
                    simDetails.setCallRecordingStartDateTime("");
                    simDetails.setCallRecordingEndDateTime("");
                } else {
                    // The window arrives in day-month-year order and is rewritten to
                    // year-month-day, so it compares as a string against CallLog.date_time in the
                    // recording BETWEEN clauses.
                    simDetails.setCallRecordingStartDateTime(DateUtils.reformatDate("dd-MM-yyyy HH:mm:ss",
                            "yyyy-MM-dd HH:mm:ss",
                            cloudUploadInfo.getStartTime()));

                    simDetails.setCallRecordingEndDateTime(DateUtils.reformatDate("dd-MM-yyyy HH:mm:ss",
                            "yyyy-MM-dd HH:mm:ss",
                            cloudUploadInfo.getEndTime()));
                }

                simDetails.setCallRecordingEnable(cloudStorageInfo.isCallRecording());
                simDetails.setLeadEnable(false);
            } else {
                // Unlinked SIM: country code 0 and empty strings stand for no account, and
                // recording stays disabled.
                simDetails.setSubscriptionStartTime("");
                simDetails.setLastSyncCall("");
                simDetails.setCountryCode(0);
                simDetails.setConnect(false);
                simDetails.setCompanyCode("");
                simDetails.setUserName("");
                simDetails.setWebCustomerName("");
                simDetails.setCustomerCountry("");
                simDetails.setCustomerCountryCode(0);
                simDetails.setCallRecordingStartDateTime("");
                simDetails.setCallRecordingEndDateTime("");
                simDetails.setCallRecordingEnable(false);
                simDetails.setLeadEnable(false);
            }

            saveSimDetails(simDetails);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Migration step for databases older than version 7. Existing rows receive is_lead 1 from the
     * column default, while new rows get the value each insert binds.
     */
    private void addLeadColumn(SQLiteDatabase db) {
        try {
            String query = "ALTER TABLE CallLog ADD COLUMN is_lead INTEGER DEFAULT 1";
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

    /**
     * Migration step for databases older than version 5. It adds the reason column that
     * insertCorruptCallLogs fills and getMissingReasons reads.
     */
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

    /**
     * Migration step for databases older than version 6. modify_time is back-filled from date_time
     * so older rows still fall inside the modify_time ranges that queryCallLogs and the
     * three-argument countCallLogs page through. All three statements share one try, so if adding
     * notes fails, the back-fill is skipped too.
     */
    private void addNotesAndModifyTimeColumns(SQLiteDatabase db) {
        try {
            String notes = "ALTER TABLE CallLog ADD COLUMN notes TEXT DEFAULT ''";
            db.execSQL(notes);
            String modifyTime = "ALTER TABLE CallLog ADD COLUMN modify_time DATETIME ";
            db.execSQL(modifyTime);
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

    /**
     * Total seconds of one call type between two dates, inclusive, filtered on the date column;
     * status "1" also leaves out the private numbers. The aggregate returns exactly one row, so
     * the loop body runs once. With no matching calls SUM is NULL and the null check leaves 0.
     * Example: outgoing calls of 30 and 45 seconds in range give 75.
     */
    public long getTotalDuration(String status, String callType, ArrayList<String> privateNumbersList, String fromDate, String toDate) {
        String query;
        long sum = 0;
        if (status.equals("1")) {
            // The private-number list is spliced into the SQL text rather than bound as arguments.
            // The resulting SQL is valid only if joinQuoted returns a well-formed list, including
            // when the list is empty. Only the three placeholders for type and the date bounds are
            // bound.
            query = "SELECT duration, SUM(duration) as s FROM CallLog where phone_number NOT IN (" + FormatUtilsKt.joinQuoted(privateNumbersList) + ") AND type = ? AND date BETWEEN ? AND ?";
        } else {
            query = "SELECT duration, SUM(duration) as s FROM CallLog where type = ? AND date BETWEEN ? AND ?";
        }
        // String.valueOf turns a null argument into the text "null" rather than failing the bind.
        String[] args = {String.valueOf(callType), String.valueOf(fromDate), String.valueOf(toDate)};
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, args);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                if (cursor.getString(1) != null) {
                    do {
                        try {
                            sum = Long.parseLong(cursor.getString(1));
                        } catch (Exception ex1) {
                            ex1.printStackTrace();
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

    /**
     * All imported contacts sorted by name. Returns an empty list for an empty table, and null
     * only when the query or parsing throws.
     */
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

    /**
     * One entry per distinct called number in the date range, inclusive; status "1" drops the
     * private numbers. The name comes from the contact table unless it is missing or 'Unknown', in
     * which case the call row's name is used. Because rows are grouped, SQLite takes the name and
     * country code from one of the group's calls. An error returns whatever was collected so far.
     */
    public ArrayList<ContactDetailsItem> getCallContacts(String status, ArrayList<String> privateNumbersList, String fromDate, String toDate) {
        ArrayList<ContactDetailsItem> contactDetails = new ArrayList<>();
        try {
            String query;
            if (status.equals("1")) {
                query = "SELECT CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END AS name," +
                        "T1.phone_number,T1.country_code FROM CallLog" +
                        " T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number WHERE date BETWEEN ? AND ? AND T1.phone_number NOT IN(" +
                        FormatUtilsKt.joinQuoted(privateNumbersList) + ") GROUP BY T1.phone_number";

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

    /**
     * Moves the last_call_sync marker of every SIM row with this number. An unknown number updates
     * nothing and raises no error.
     */
    public void updateLastCallSync(String simNum, String callDate) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("last_call_sync", callDate);
            // Updating row
            db.update("user_sim_details", contentValues, "sim_number = ? ", new String[]{simNum});

        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e);
        }
    }

    /**
     * Migration step for databases older than version 12. The column is declared INTEGER here,
     * while createUserSimDetailsTable declares it TEXT, so its type affinity depends on which path
     * created it. If createUserSimDetailsTable built the table in the same upgrade, the column
     * already exists and the failure is only logged.
     */
    public void addEmployeeCodeColumn(SQLiteDatabase db) {

       try {
            String query = "ALTER TABLE user_sim_details ADD COLUMN employee_code INTEGER DEFAULT ''";
            db.execSQL(query);
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Returns the time column of a number's calls of one type, or null when there are none or when
     * the last group read has an empty time.
     */
    public String getLastCallTime(String phoneNumber, String callType) {
        String callDateTime = null;
        String selectQuery;
        String[] args;
        // Numbers of seven or more characters match any stored number that contains them, so
        // "9876543210" also finds "+919876543210". Shorter numbers must match exactly, because a
        // short LIKE pattern would hit many unrelated numbers.
        if (phoneNumber.trim().length() >= 7) {
            selectQuery = "SELECT id,name,phone_number,date,duration,type,time ,count(phone_number) AS cnt , SUM(duration) as s , MAX(date_time) AS last_date_time FROM CallLog where phone_number LIKE ? AND type = ? GROUP BY phone_number ORDER BY cnt";
            args = new String[]{"%" + phoneNumber + "%", String.valueOf(callType)};
        } else {
            selectQuery = "SELECT id,name,phone_number,date,duration,type,time ,count(phone_number) AS cnt , SUM(duration) as s , MAX(date_time) AS last_date_time FROM CallLog where phone_number = ? AND type = ? GROUP BY phone_number ORDER BY cnt";
            args = new String[]{phoneNumber, String.valueOf(callType)};
        }
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Column 6 is the time column; with MAX(date_time) in the query it comes from
                    // the latest call of the group. Because grouping is by
                    // phone_number, a LIKE match can yield several groups; ordered by cnt, the
                    // last group read is the one with the most calls.
                    if (!TextUtils.isEmpty(cursor.getString(6))) {
                        callDateTime = cursor.getString(6);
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

    /**
     * Counts distinct numbers with calls in the date range, inclusive, optionally without the
     * private numbers. COUNT always returns one row, so -1 comes back only when the query or the
     * parse throws.
     */
    public int countDistinctNumbers(String status, ArrayList<String> privateNumbersList, String fromDate, String toDate) {
        try {
            String query;
            if (status.equals("1")) {
                query = "SELECT COUNT(DISTINCT phone_number) FROM CallLog" +
                        " WHERE date BETWEEN ? AND ? AND phone_number NOT IN (" + FormatUtilsKt.joinQuoted(privateNumbersList) + ")";
            } else {
                query = "SELECT COUNT(DISTINCT phone_number) FROM CallLog " +
                        " WHERE date BETWEEN ? AND ?";
            }

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(fromDate), String.valueOf(toDate)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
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

    /**
     * Stores the given string as is_connect on every row with this SIM number. The readers test
     * is_connect = '1', so only "1" counts as connected.
     */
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

    /**
     * Tells whether any call with a non-zero duration lies after start and at or before end,
     * comparing date_time strings. Blank bounds return true without querying.
     */
    public boolean hasCallsBetween(String startDateTime, String endDateTime) {
        try {
            if (CallUtils.isBlankText(startDateTime) || CallUtils.isBlankText(endDateTime)) {
                return true;
            }

            // duration is text compared with the text '0', so '0' and '' fail while values such as
            // '7' or '120' pass.
            String selectQuery = "SELECT COUNT(*) FROM CallLog" +
                    " WHERE date_time > ? AND date_time <= ?" +
                    " AND duration > '0'";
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

    /**
     * Finds the number with the largest summed duration in the date range, optionally leaving out
     * excludedNumbers. The list holds name, trimmed number, formatted total duration, country code
     * and photo URI in that order, or is empty when no calls match. Example: totals of 300 s for
     * one number and 120 s for another return the first.
     */
    public ArrayList<String> getLongestCaller(String excludeFlag, String fromDate, String toDate, ArrayList<String> excludedNumbers) {
        ArrayList<String> topCaller = new ArrayList<>();
        String query;
        if (excludeFlag.equals("1")) {
            query = "SELECT CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END AS name," +
                    "T1.phone_number,T1.country_code,T2.photo_uri,SUM(duration) as sum_duration FROM CallLog" +
                    " T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number WHERE date BETWEEN ? AND ?" +
                    " AND T1.phone_number NOT IN (" + FormatUtilsKt.joinQuoted(excludedNumbers) + ") GROUP BY T1.phone_number ORDER BY sum_duration  DESC limit 1";
        } else {
            query = "SELECT CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END AS name," +
                    "T1.phone_number,T1.country_code,T2.photo_uri,SUM(duration) as sum_duration FROM CallLog" +
                    " T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number WHERE date BETWEEN ? AND ?" +
                    " GROUP BY T1.phone_number ORDER BY sum_duration  DESC limit 1";
        }
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(fromDate), String.valueOf(toDate)});
        try {
            if (cursor != null && cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
                    int countryCode = cursor.getInt(cursor.getColumnIndex("country_code"));
                    phoneNumber = phoneNumber.trim();
                    topCaller.add(name);
                    topCaller.add(phoneNumber);
                    // A parse failure here is caught below, and the list is returned with only the
                    // name and number filled.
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

    /**
     * Looks up one SIM row by ICC id, matched as a substring so a comma-joined list still matches,
     * or by subscription id. With a blank ICC id, only the subscription id is used. The first row
     * returned wins, and null means no match or an error.
     */
    public SimDetails getSimDetails(String icc_id, String sub_id) {
        SimDetails simDetails = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String query;
        String[] args;
        if (!CallUtils.isBlankText(icc_id)) {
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

    /**
     * Rewrites every column of the SIM row with this id from simDetail. last_call_sync is kept
     * when the new value is blank, so this method does not erase a sync marker. Turning recording
     * off sets both window columns to NULL.
     */
    public void updateSimDetails(String id, SimDetails simDetail) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("sim_carrier_name", simDetail.getCarrierName());
            contentValues.put("sim_number", simDetail.getPhoneNumber());
            contentValues.put("country_code", simDetail.getCountryCode());
            contentValues.put("sim_slot", simDetail.getSlot());
            contentValues.put("icc_id", simDetail.getIccId());
            contentValues.put("sub_id", simDetail.getSimSubscriptionId());
            contentValues.put("name", simDetail.getUserName());
            contentValues.put("dcc", simDetail.getCompanyCode());
            contentValues.put("customer_name", simDetail.getWebCustomerName());
            contentValues.put("is_connect", (simDetail.isConnect()) ? "1" : "0");
            contentValues.put("customer_country_name", simDetail.getCustomerCountry());
            contentValues.put("customer_country_code", simDetail.getCustomerCountryCode());
            if (!CallUtils.isBlankText(simDetail.getLastSyncCall())) {
                contentValues.put("last_call_sync", simDetail.getLastSyncCall());
            }
            contentValues.put("subscription_start_time", simDetail.getSubscriptionStartTime());
            contentValues.put("subscription_end_time", simDetail.getSubscriptionEndTime());
            contentValues.put("is_lead", simDetail.isLeadEnable() ? "1" : "0");
            if (!CallUtils.isBlankText(simDetail.getEmployeeCode()))
                contentValues.put("employee_code", simDetail.getEmployeeCode().trim());
            else contentValues.put("employee_code", "");

            if (simDetail.isCallRecordingEnable()) {
                contentValues.put("is_call_recording", "1");
                contentValues.put("call_recording_start_time", simDetail.getCallRecordingStartDateTime());
                contentValues.put("call_recording_end_time", simDetail.getCallRecordingEndDateTime());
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

    /**
     * Counts incomplete calls for a SIM by matching the sim_id column with the value passed as
     * simNumber. Returns 0 when there are none or on error.
     */
    public int countCorruptCalls(String simNumber) {
        String selectQuery;
        selectQuery = "SELECT * FROM Corrupt_CallLog WHERE sim_id = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(simNumber)})) {

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                return cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Deletes all call rows. AUTOINCREMENT keeps its counter in sqlite_sequence, so ids of later
     * inserts continue after the highest id ever used.
     */
    public void clearCallLog() {
        try {
            getWritableDatabase().delete("CallLog", null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first SIM row with this number, or null; the cursor is closed on both paths.
     */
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

    /**
     * Moves the SIM row with this id to a new slot; getConnectedSims orders by this value.
     */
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

    /**
     * Empties Corrupt_CallLog and then reports the clearing, even when the delete itself failed.
     */
    public void clearCorruptCallLog() {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            sqLiteDatabase.delete("Corrupt_CallLog", null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        reportError(context, "DbHelper>> clearCorruptTable");
    }

    /**
     * Counts CallLog rows that still lack a country code (-1). Only when CallLog has none are
     * Corrupt_CallLog rows counted instead, and -1 means neither table has any. Example: CallLog 0
     * and Corrupt_CallLog 3 give 3; CallLog 2 gives 2 whatever the other table holds.
     */
    public int countInvalidCountryCalls() {
        try {
            String selectQuery;
            selectQuery = "SELECT * FROM CallLog WHERE country_code = -1";

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            int count;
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

    /**
     * Returns the customer country code of the first SIM row with this number as text, or "" when
     * no row exists.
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

    /**
     * Sets both subscription bounds on every SIM row with this number; a null bound is stored as
     * NULL.
     */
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

    /**
     * Deletes every lead status; clearLeadStatus2 does the same.
     */
    public void clearLeadStatus() {
        try {
            SQLiteDatabase database = getWritableDatabase();
            database.delete("Lead_status_table", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the greatest date_time string in CallLog, which is the latest call when every value
     * uses the same year-first format; null on error.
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
     * Entry point for contact import. The cursor is moved to its first row here, then handed with
     * the listener to a new single-thread executor running importContacts, which closes it and
     * calls onComplete on that thread. A null or empty cursor calls onError at once on the
     * caller's thread.
     */
    public void syncContacts(Cursor cursor, OperationListener listener) {
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            Executors.newSingleThreadExecutor().execute(() -> importContacts(cursor, listener));
        } else listener.onError(new Exception("contact cursor size null"));
    }

    /**
     * Replaces one stored number with another on every matching call row; blank input on either
     * side does nothing.
     */
    public void updatePhoneNumber(String oldPhone, String newPhone) {
        try {
            if (CallUtils.isBlankText(oldPhone) || CallUtils.isBlankText(newPhone)) return;

            SQLiteDatabase database = getWritableDatabase();
            database.execSQL("UPDATE CallLog SET phone_number = ? WHERE phone_number = ?", new Object[]{newPhone, oldPhone});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds calls to CallLog in one transaction through a compiled INSERT ... SELECT. The name
     * comes from the contact table when the number is saved there, otherwise from the item.
     * modify_time is set to the current time rather than the call time, so new calls fall inside
     * the next modify_time sync window. The whole batch commits or rolls back together.
     */
    public void insertCallLogs(ArrayList<CallLogDetailsItem> callLogs) {
        SQLiteDatabase database = getWritableDatabase();
        String currentDate = DateUtils.formatNow("yyyy-MM-dd HH:mm:ss");
        try {
            database.beginTransaction();
            // Skips calls already stored in CallLog or fake_calllog (same type, duration and date_time)
            SQLiteStatement statement = database.compileStatement("INSERT INTO CallLog (name, phone_number, sim_number, duration, type, time, date_time, date, notes, modify_time, is_lead,calllog_id,country_code,cr_sync_status ) SELECT IFNULL((SELECT name FROM contact_table WHERE phone_number = ?), ?), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  WHERE NOT EXISTS ( SELECT * from CallLog WHERE type = ? AND duration = ? AND date_time = ? ) AND NOT EXISTS ( SELECT * FROM fake_calllog WHERE type = ? AND duration = ? AND date_time = ? )");
            for (CallLogDetailsItem item : callLogs) {

                // bindString rejects null, so a null number, name, SIM number, duration, type,
                // time or date in any item throws; it is caught below and the whole batch rolls
                // back. Parameters 1 and 2 feed the contact-name lookup, 3 to 15 the column
                // values, and 16 to 21 the two duplicate checks.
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
                if (!CallUtils.isBlankText(String.valueOf(item.getCountryCode())))
                    statement.bindString(14, String.valueOf(item.getCountryCode()));
                else statement.bindString(14, "");
                // A blank sync status is stored as an empty string, the value the
                // pending-recording queries treat as not yet processed.
                statement.bindString(15, CallUtils.isBlankText(item.getCrSyncStatus()) ? "" : item.getCrSyncStatus());
                statement.bindString(16, item.getCallType());
                statement.bindString(17, item.getDuration());
                statement.bindString(18, item.getDateTime());
                statement.bindString(19, item.getCallType());
                statement.bindString(20, item.getDuration());
                statement.bindString(21, item.getDateTime());
                statement.execute();
                statement.clearBindings();
            }

            if (statement != null) statement.close();

            // Marked successful only after every item ran; an exception skips this line, so
            // endTransaction in the finally undoes the batch.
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

    /**
     * Deletes every SIM row.
     */
    public void clearUserSimDetails() {
        try {
            SQLiteDatabase database = getWritableDatabase();
            database.delete("user_sim_details", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the call, then returns the greatest date_time in Corrupt_CallLog, or null on error.
     */
    public String getLastIncompleteDate() {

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

    /**
     * Adds calls to fake_calllog in one transaction through a compiled INSERT ... SELECT, with the
     * name falling back from the contact table to the item's own name. Blank type and duration are
     * stored as empty strings. A null number, name or date_time makes bindString throw and rolls
     * back the batch.
     */
    public void insertFakeCallLogs(ArrayList<CallLogDetailsItem> callLogs) {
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
                // A blank SIM number stores an empty sim_number.
                if (CallUtils.isBlankText(item.getSimPhoneNumber())) statement.bindString(4, "");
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
                // Parameters 10 to 15 repeat type, duration and date_time for the fake_calllog and
                // CallLog checks. Parameter 16 repeats date_time for the Corrupt_CallLog check,
                // which compares date_time alone.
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

    /**
     * Sets is_lead on every SIM row with this number. Through the column's TEXT affinity the int
     * is stored as the text "0" or "1", which is what isLeadSim and getConnectedLeadSims compare
     * against.
     */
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

    /**
     * Counts answered calls, Outgoing or Incoming, lasting more than two seconds between two
     * dates, inclusive; type "1" also leaves out blockedNumbers. Returns -1 on error. Example:
     * durations of 1, 3 and 60 seconds give 2.
     */
    public int countCalls(String type, ArrayList<String> blockedNumbers, String fromDate, String toDate) {
        int count = -1;
        try {
            String query;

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
            Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(fromDate), String.valueOf(toDate)});
            if (cursor != null && cursor.moveToFirst()) {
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

    /**
     * Returns all lead statuses in table order, or null when there are none or on error. A NULL
     * is_reminder_mandatory makes equals throw, which also leads to null.
     */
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
        return null;
    }

    /**
     * Adds the given statuses in one transaction and skips names already stored, so an existing
     * status keeps its old description and flag. A null or empty list returns before the database
     * is opened.
     */
    public void insertLeadStatuses(ArrayList<LeadStatus> leadStatuses) {

        if (leadStatuses == null || leadStatuses.size() <= 0) return;

        SQLiteDatabase database = getWritableDatabase();
        try {
            database.beginTransaction();
            SQLiteStatement statement = database.compileStatement("INSERT INTO Lead_status_table " +
                    "(status, description, is_reminder_mandatory ) " +
                    "SELECT ?, ?, ? " +
                    "WHERE NOT EXISTS ( SELECT status from Lead_status_table WHERE status = ? )");
            for (LeadStatus status : leadStatuses) {
                // A null name makes bindString throw, which rolls back the whole batch.
                statement.bindString(1, status.getName());
                if (!CallUtils.isBlankText(status.getDescription()))
                    statement.bindString(2, status.getDescription());
                else statement.bindString(2, "");
                if (status.isReminderMandatory()) statement.bindString(3, "1");
                else statement.bindString(3, "0");
                statement.bindString(4, status.getName());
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

    /**
     * Partially updates the SIM row found by simDetails' phone number. last_call_sync, the
     * customer country pair and the subscription pair are written only when supplied. Lead,
     * recording, employee code and employee id are always written: blanks are stored as empty
     * strings, and recording off clears the window to NULL.
     */
    public void updateUserSimDetails(SimDetails simDetails) {
        try {
            SQLiteDatabase database = getWritableDatabase();

            ContentValues contentValues = new ContentValues();

            if (!CallUtils.isBlankText(simDetails.getLastSyncCall()))
                contentValues.put("last_call_sync", simDetails.getLastSyncCall().trim());
            // Country name and code go together: both are written only when the name is non-blank
            // and the code is zero or more.
            if (!CallUtils.isBlankText(simDetails.getCustomerCountry())
                    && simDetails.getCustomerCountryCode() > -1) {
                contentValues.put("customer_country_code", simDetails.getCustomerCountryCode());
                contentValues.put("customer_country_name", simDetails.getCustomerCountry().trim());
            }
            // The subscription bounds are likewise written only as a pair.
            if (!CallUtils.isBlankText(simDetails.getSubscriptionStartTime())
                    && !CallUtils.isBlankText(simDetails.getSubscriptionEndTime())) {
                contentValues.put("subscription_start_time", simDetails.getSubscriptionStartTime().trim());
                contentValues.put("subscription_end_time", simDetails.getSubscriptionEndTime().trim());
            }

            contentValues.put("is_lead", simDetails.isLeadEnable() ? "1" : "0");
            contentValues.put("is_call_recording", simDetails.isCallRecordingEnable() ? "1" : "0");

            if (!CallUtils.isBlankText(simDetails.getEmployeeCode()))
                contentValues.put("employee_code", simDetails.getEmployeeCode().trim());
            else contentValues.put("employee_code", "");

            if (simDetails.isCallRecordingEnable()) {
                contentValues.put("is_call_recording", "1");
                contentValues.put("call_recording_start_time", simDetails.getCallRecordingStartDateTime());
                contentValues.put("call_recording_end_time", simDetails.getCallRecordingEndDateTime());
            } else {
                contentValues.put("is_call_recording", "0");
                contentValues.put("call_recording_start_time", (String) null);
                contentValues.put("call_recording_end_time", (String) null);
            }

            if (!CallUtils.isBlankText(simDetails.getEmployeeId())) {
                contentValues.put("employee_id", simDetails.getEmployeeId());
            } else {
                contentValues.put("employee_id", "");
            }

            String whereClause = "sim_number = ? ";

            database.update("user_sim_details", contentValues, whereClause, new String[]{simDetails.getPhoneNumber()});
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e);
        }
    }

    /**
     * Lists rows whose country code is still -1, from Corrupt_CallLog when isIncomplete is true
     * and from CallLog otherwise; updateCallNumbers writes corrected values back by id to the same
     * table. Returns an empty list when there are none and null on error.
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
            return callLogs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes a SIM row with SQLite REPLACE. No id is supplied and no other column is unique, so
     * each call inserts a new row rather than overwriting an existing one. With recording off, the
     * window columns are left out and take NULL. A blank last_call_sync is omitted and takes the
     * column default ''.
     */
    public void saveSimDetails(SimDetails mSimRecord) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("sim_carrier_name", mSimRecord.getCarrierName());
            values.put("sim_number", mSimRecord.getPhoneNumber());
            values.put("country_code", mSimRecord.getCountryCode());
            values.put("sim_slot", mSimRecord.getSlot());
            values.put("icc_id", mSimRecord.getIccId());
            values.put("sub_id", mSimRecord.getSimSubscriptionId());
            values.put("name", mSimRecord.getUserName());
            values.put("dcc", mSimRecord.getCompanyCode());
            values.put("customer_name", mSimRecord.getWebCustomerName());
            values.put("is_connect", mSimRecord.isConnect() ? "1" : "0");
            values.put("customer_country_name", mSimRecord.getCustomerCountry());
            values.put("customer_country_code", mSimRecord.getCustomerCountryCode());

            if (!CallUtils.isBlankText(mSimRecord.getLastSyncCall())) {
                values.put("last_call_sync", mSimRecord.getLastSyncCall());
            }

            values.put("subscription_start_time", mSimRecord.getSubscriptionStartTime());
            values.put("subscription_end_time", mSimRecord.getSubscriptionEndTime());
            values.put("is_lead", mSimRecord.isLeadEnable() ? "1" : "0");

            if (!CallUtils.isBlankText(mSimRecord.getEmployeeCode())) {
                values.put("employee_code", mSimRecord.getEmployeeCode().trim());
            } else {
                values.put("employee_code", "");
            }

            if (mSimRecord.isCallRecordingEnable()) {
                values.put("is_call_recording", "1");
                values.put("call_recording_start_time", mSimRecord.getCallRecordingStartDateTime());
                values.put("call_recording_end_time", mSimRecord.getCallRecordingEndDateTime());
            } else {
                // Unlike the update methods, this path does not put NULL window values explicitly;
                // the new row simply lacks them.
                values.put("is_call_recording", "0");
            }

            if (!CallUtils.isBlankText(mSimRecord.getEmployeeId())) {
                values.put("employee_id", mSimRecord.getEmployeeId());
            } else {
                values.put("employee_id", "");
            }
            db.replace("user_sim_details", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the imported contact table. phone_number is UNIQUE, which makes importContacts'
     * INSERT OR REPLACE overwrite a number's earlier row. country_code is text here, unlike the
     * integer column in the call tables.
     */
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

    /**
     * Gathers recordings with status CON_COM_FAILED that were taken on a recording-enabled SIM
     * inside its window and have no bucket file id or web URL yet. The LEFT JOIN acts as an inner
     * join because the WHERE tests S columns, so calls without a SIM row are excluded.
     * collectRecordingsForUpload then keeps only rows whose compressed file is usable.
     */
    public List<CallRecord> getCompressFailedCalls() {
        List<CallRecord> list = new ArrayList<>();
        String query = "SELECT A.*,IFNULL(S.dcc,'') AS dcc FROM CallLog A LEFT JOIN user_sim_details S ON S.sim_number = A.sim_number " +
                "WHERE  S.is_call_recording = '1' AND A.date_time BETWEEN S.call_recording_start_time AND S.call_recording_end_time " +
                "AND A.cr_sync_status = '" + AppConstants.CloudStatus.CON_COM_FAILED.name() + "' " +
                "AND (A.cr_compress_path <> '' OR A.cr_compress_path IS NOT NULL )  " +
                "AND (A.cr_bucket_file_id = '' OR A.cr_bucket_file_id IS NULL )  " +
                "AND (A.cr_web_url = '' OR A.cr_web_url IS NULL )";
        try {
            Cursor cursor = getReadableDatabase().rawQuery(query, null);
            // The lambda hands the cursor to collectRecordingsForUpload, which closes it after the
            // walk; noResult and closeCursor are the remaining callbacks the Kotlin helper takes.
            NullChecksKt.ifCursorNotEmpty(
                    cursor,
                    c -> collectRecordingsForUpload(list, c),
                    this::noResult,
                    this::closeCursor
            );
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(context, " ListOfCompressFailedStatusHaveCompressFile >>> caught a exception >>>" + e.getMessage(), e);
        }
        return list;
    }

    /**
     * Refreshes SIM rows from the device's active subscriptions, each saved through
     * saveSimFromCloudInfo with the cloud info stored under its ICC id.
     */
    @SuppressLint("MissingPermission")
    public void refreshSimSubscriptions() {
        try {
            // Without the permission, nothing is refreshed and activeSims is left as it was.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                SubscriptionManager sm = SubscriptionManager.from(context);
                List<SubscriptionInfo> activeSubscriptionInfoList = sm.getActiveSubscriptionInfoList();
                // The list is published to the static MainActivity.activeSims, shared with the
                // rest of the app, replacing any earlier value even when the system returns null.
                MainActivity.activeSims = activeSubscriptionInfoList;
                if (activeSubscriptionInfoList != null) {
                    for (int activeSubscriptionInfoIndex = 0; activeSubscriptionInfoIndex < activeSubscriptionInfoList.size(); activeSubscriptionInfoIndex++) {
                        SubscriptionInfo mSubscriptionInfo = activeSubscriptionInfoList.get(activeSubscriptionInfoIndex);
                        AppPreferences pref = AppPreferences.getInstance(context);
                        // A null cloud info here makes saveSimFromCloudInfo skip this SIM inside
                        // its own catch.
                        CloudStorageInfo cloudStorageInfo = pref.getCloudStorageInfo(mSubscriptionInfo.getIccId());
                        saveSimFromCloudInfo(cloudStorageInfo, mSubscriptionInfo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the single longest call in the date range by integer duration, optionally leaving out
     * the excluded numbers. The list holds name, number (with a "+code" prefix when the country
     * code is above zero), formatted duration, type, date, time and photo URI, or is empty when
     * nothing matches. Example: code 91 and number "9876543210" give "+919876543210"; code -1
     * leaves the number bare.
     */
    public ArrayList<String> getLongestCallInRange(String enableExcludeNumber, String start_date, String end_date, ArrayList<String> excludedNumberList) {
        ArrayList<String> callDetailsList = new ArrayList<>();

        String query;
        if (enableExcludeNumber.equals("1")) {
            query = "SELECT CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' " +
                    "THEN T1.name ELSE T2.name END AS name,T1.phone_number,date,duration,type,time,T1.country_code,T2.photo_uri FROM CallLog T1 LEFT JOIN " +
                    "contact_table T2 ON T2.phone_number = T1.phone_number WHERE " +
                    "date BETWEEN ? AND ? AND T1.phone_number NOT IN (" +
                    FormatUtilsKt.joinQuoted(excludedNumberList) + ") ORDER BY CAST (duration AS INTEGER ) DESC limit 1";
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
                callDetailsList.add(customerName);
                callDetailsList.add(customerNumber);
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

    /**
     * Adds calls restored from the cloud in one transaction. A call is skipped when any CallLog
     * row already has its date_time, regardless of number or type. modify_time is set to the
     * call's own date_time rather than the current time, and the web URL and sync status come from
     * the cloud copy.
     */
    public void insertCloudCallLogs(ArrayList<CallLogDetailsItem> callLogDetailsArrayList) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            String sql = "INSERT INTO CallLog " +
                    "(name, phone_number, sim_number, duration, type, time, date_time, date, notes, modify_time, is_lead, country_code, cr_sync_status, cr_web_url )";
            // The name falls back to the call's own name when the number is not a saved contact
            sql += " SELECT IFNULL((SELECT name FROM contact_table WHERE phone_number = ?), ?), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ";
            sql += " WHERE NOT EXISTS ( SELECT * from CallLog WHERE date_time = ? )";
            SQLiteStatement stmt = db.compileStatement(sql);

            for (CallLogDetailsItem c : callLogDetailsArrayList) {
                stmt.bindString(1, c.getPhoneNumber());
                stmt.bindString(2, c.getName());
                stmt.bindString(3, c.getPhoneNumber());
                stmt.bindString(4, c.getSimPhoneNumber());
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
                stmt.bindString(11, c.getDateTime());
                stmt.bindString(12, String.valueOf(c.getLead()));
                // The country code is bound as text without a blank check; parameter 16 repeats
                // date_time for the duplicate test.
                stmt.bindString(13, String.valueOf(c.getCountryCode()));
                stmt.bindString(14, CallUtils.isBlankText(c.getCrSyncStatus()) ? "" : c.getCrSyncStatus());
                stmt.bindString(15, CallUtils.isBlankText(c.getCrWebPath()) ? "" : c.getCrWebPath());
                stmt.bindString(16, c.getDateTime());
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

    /**
     * Rows come back in table order because the query has no ORDER BY, so a run means adjacent
     * rows that share a date. The JSON receives count and date at the end, and the incomming and
     * outgoing keys only when a run sets a new maximum.
     */
    public JSONObject getConsecutiveCallStats(String _custNumber, String fromDate, String toDate) {
        int count = 0, temp_count = 1, incomming = 0, outgoing = 0;
        String date = null, temp_date = "-";
        String customerNumber = _custNumber;
        JSONObject jsonObject = new JSONObject();
        String query = "";
        String[] args;
        // Seven or more characters match by substring, shorter numbers exactly;
        // PhoneNumberUtils.compare then confirms incoming rows against the given number.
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
                        if ((!CallUtils.isBlankText(cursor.getString(cursor.getColumnIndex("phone_number")))
                                && PhoneNumberUtils.compare(customerNumber, cursor.getString(cursor.getColumnIndex("phone_number")))
                                && cursor.getString(cursor.getColumnIndex("type")).equals("Incoming"))
                                || cursor.getString(cursor.getColumnIndex("type")).equals("Outgoing")) {
                            // A row on the same date as the previous one extends the run;
                            // temp_count restarts at 1 on each new date and count keeps the best
                            // run. Example: dates A, A, A, B, B give count 3 and date A. A lone
                            // call never raises count, so a single call in range gives count 0 and
                            // date null.
                            if (temp_date.equals(cursor.getString(cursor.getColumnIndex("date")))) {
                                temp_count++;
                                if (cursor.getString(cursor.getColumnIndex("type")).equals("Incoming")) {
                                    incomming++;
                                }
                                if (cursor.getString(cursor.getColumnIndex("type")).equals("Outgoing")) {
                                    outgoing++;
                                }
                                if (count < temp_count) {
                                    count = temp_count;
                                    date = (cursor.getString(cursor.getColumnIndex("date")));
                                    // The split is copied at each new maximum, so it matches the
                                    // run that set the final count.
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

    /**
     * Adds incomplete calls to Corrupt_CallLog in one transaction. A call is skipped when its
     * date_time already exists in Corrupt_CallLog, CallLog or fake_calllog. Missing fields are
     * stored as empty strings and named in incomplete_call_reason. A null name or number still
     * makes bindString throw, which rolls back the batch.
     */
    public void insertCorruptCallLogs(ArrayList<CallLogDetailsItem> callLogDetailsArrayList) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            String sql = "INSERT INTO Corrupt_CallLog " +
                    "(name, phone_number, sim_number, duration, type, time, date_time, " +
                    "date, sim_id, incomplete_call_reason,calllog_id, country_code )";
            sql += " SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ";
            sql += " WHERE NOT EXISTS ( SELECT date_time from Corrupt_CallLog WHERE date_time = ? )";
            sql += " AND NOT EXISTS ( SELECT date_time from CallLog WHERE date_time = ? )";
            sql += " AND NOT EXISTS ( SELECT date_time FROM fake_calllog WHERE date_time = ? )";
            SQLiteStatement stmt = db.compileStatement(sql);
            StringBuilder incomple_call_reason_b;
            for (CallLogDetailsItem c : callLogDetailsArrayList) {
                incomple_call_reason_b = new StringBuilder();
                stmt.bindString(1, c.getName());
                stmt.bindString(2, c.getPhoneNumber());
                // A blank SIM number counts as missing. Duration, type and date_time count as
                // missing only when null. A missing time, date or sim_id is stored empty without
                // being listed as a reason.
                if (!CallUtils.isBlankText(c.getSimPhoneNumber())) {
                    stmt.bindString(3, c.getSimPhoneNumber());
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

                // Drops the slash of the trailing " / " and trims. Example: a missing SIM number
                // and duration build "SIM Number / Duration / ", which becomes "SIM Number /
                // Duration"; getMissingReasons later splits on " / ".
                if (incomple_call_reason_b.toString().trim().length() > 0) {
                    incomple_call_reason_b.deleteCharAt(incomple_call_reason_b.lastIndexOf("/"));
                    stmt.bindString(10, incomple_call_reason_b.toString().trim());
                } else {
                    stmt.bindString(10, "");
                }
                stmt.bindString(11, String.valueOf(c.getCallLogId()));
                if (!CallUtils.isBlankText(String.valueOf(c.getCountryCode()))) {
                    stmt.bindString(12, String.valueOf(c.getCountryCode()));
                } else {
                    stmt.bindString(12, "");
                }
                // Parameters 13 to 15 carry the date_time for the three duplicate checks.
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

    /**
     * Like getConsecutiveCallStats, but for one call type and without the incoming/outgoing split.
     * It returns JSON count and date for the longest run of adjacent rows sharing a date, each row
     * confirmed with PhoneNumberUtils.compare. Rows arrive in table order, and a single matching
     * call leaves count 0 and date null.
     */
    public JSONObject getConsecutiveCallStatsByType(String _custNumber, String callType, String fromDate, String toDate) {
        int count = 0, temp_count = 1;
        String date = null, temp_date = "-";
        String customerNumber = _custNumber;
        JSONObject jsonObject = new JSONObject();
        String query = "";
        String[] args;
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
                        if (!CallUtils.isBlankText(cursor.getString(cursor.getColumnIndex("phone_number")))) {
                            if (PhoneNumberUtils.compare(customerNumber, cursor.getString(cursor.getColumnIndex("phone_number")))) {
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

    /**
     * Marks a number's calls as a lead and, given a contact name, renames them. Nothing happens
     * unless PhoneValidator.isValidNumber accepts the number.
     */
    public void markAsLead(String phoneNumber, String contactName) {
        try {
            if (PhoneValidator.isValidNumber(phoneNumber)) {
                SQLiteDatabase db = getWritableDatabase();
                /*Update everything here for matching phone*/
                String sql = "UPDATE CallLog SET " +
                        "is_lead = '1'," +
                        "phone_number = ? " +
                        "WHERE phone_number LIKE ? " +
                        "OR (LENGTH(TRIM(phone_number)) >= 7 AND ? LIKE '%'|| phone_number ||'%')";
                // Matching works both ways. A stored number containing the given one matches, and
                // so does a stored number of seven or more characters contained in it; for example, a stored "9876543210"
                // matches a given "+919876543210". Every matched row is rewritten to the given
                // phone number.
                db.execSQL(sql, new Object[]{phoneNumber, "%" + phoneNumber + "%", phoneNumber});
                // This runs after the number rewrite above, so the rows it changed now hold the
                // given number and its LIKE '%number%' still finds them.
                if (!CallUtils.isBlankText(contactName)) {
                    String sql1 = "UPDATE CallLog SET " +
                            "name = ? " +
                            "WHERE (phone_number LIKE ? " +
                            "OR (LENGTH(TRIM(phone_number)) >= 7 AND ? LIKE '%'|| phone_number ||'%'))";
                    db.execSQL(sql1, new Object[]{contactName, "%" + phoneNumber + "%", phoneNumber});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Longest single answered call for a number between two dates, returned as an item holding
     * duration in seconds, type and date. A row must pass PhoneNumberUtils.compare and strictly
     * beat the current maximum, so among equal durations the first in cursor order wins. With no
     * match the item holds "0", "-" and "-".
     */
    public CallLogDetailsItem findLongestCall(String number, String fromDate, String toDate) {
        // Rows are matched loosely in SQL and each one is confirmed with PhoneNumberUtils.compare
        String whereClause = "";
        String[] selectionArgs;
        if (number.trim().length() >= 7) {
            whereClause += "SELECT * FROM CallLog where phone_number LIKE ? AND type IN ('Incoming', 'Outgoing') AND date BETWEEN ? AND ?";
            selectionArgs = new String[]{"%" + number + "%", fromDate, toDate};
        } else {
            whereClause += "SELECT * FROM CallLog where phone_number = ? AND type IN ('Incoming', 'Outgoing') AND date BETWEEN ? AND ?";
            selectionArgs = new String[]{number, fromDate, toDate};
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

    /**
     * True when at least one SIM row is marked connected. A failure after the query is reported
     * and rethrown to the caller.
     */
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
            ErrorLogger.reportException(context, "Helper >>> isConnectedSim >>> exception := " + e.getMessage(), e, true);
            throw e;
        }
    }

    /**
     * Same search as findLongestCall restricted to one call type, except that any non-empty number
     * is matched by substring with no seven-character threshold; an empty number falls to the
     * exact match.
     */
    public CallLogDetailsItem findLongestCallByType(String type, String number, String fromDate, String toDate) {
        String whereClause = "";
        String[] selectionArgs = null;
        // Rows are matched loosely in SQL and each one is confirmed with PhoneNumberUtils.compare
        if (!TextUtils.isEmpty(number)) {
            whereClause += "SELECT * FROM CallLog where phone_number LIKE ? AND type = ? AND date BETWEEN ? AND ?";
            selectionArgs = new String[]{"%" + number + "%", type, fromDate, toDate};
        } else {
            whereClause += "SELECT * FROM CallLog where phone_number = ? AND type = ? AND date BETWEEN ? AND ?";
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

    /**
     * Decides from the stored row whether a recording can be played locally. The row is re-read by
     * id, so the answer follows the database rather than the passed item, and a missing row throws
     * NullPointerException. Blank status gives false; NOT_FOUND needs a source path with read
     * permission; CON_COM_FAILED needs a compressed path; any other status gives true. The status
     * tested is the one after getCallLogById's mapping, which can have turned SUCCESS into
     * DELETED.
     */
    public boolean hasPlayableRecording(CallLogDetailsItem callLog) {
        CallLogDetailsItem trueCallLog = getCallLogById(String.valueOf(callLog.getRecordId()));
        if (trueCallLog == null)
            throw new NullPointerException("passed callLog not exist, CallLog:=" + callLog);
        if (CallUtils.isBlankText(trueCallLog.getCrSyncStatus())) {
            return false;
        } else if (trueCallLog.getCrSyncStatus().equals(AppConstants.CloudStatus.NOT_FOUND.name())) {
            if (CallUtils.isBlankText(trueCallLog.getCrSourcePath())) {
                return false;
            }
            if (!CallUtils.hasReadUriPermission(context, Uri.parse(trueCallLog.getCrSourcePath()))) {
                return false;
            }
        } else if (trueCallLog.getCrSyncStatus().equals(AppConstants.CloudStatus.CON_COM_FAILED.name())) {
            return !CallUtils.isBlankText(trueCallLog.getCrCompressPath());
        }

        return true;
    }

    /**
     * Deletes every lead status, the same as clearLeadStatus.
     */
    public void clearLeadStatus2() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("Lead_status_table", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the highest calllog_id in CallLog. MAX always yields one row, so -1 comes back only
     * when the query throws.
     */
    public int getMaxCallLogId() {
        int id = -1;
        String whereClause = "SELECT MAX(calllog_id) FROM CallLog";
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

    /**
     * True when the SIM with this number is both lead-enabled and connected; a blank number or an
     * error gives false.
     */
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

    /**
     * Deletes the given incomplete calls by record id in one transaction, then reports the
     * deletion even if it failed. An exception rolls back all of them.
     */
    public void deleteCorruptLogs(ArrayList<CallLogDetailsItem> arrayList) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();

            SQLiteStatement statement = db.compileStatement("DELETE FROM Corrupt_CallLog WHERE id = ?");
            for (CallLogDetailsItem item : arrayList) {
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
        reportError(context, "DbHelper>> deleteRecord");
    }

    /**
     * Highest calllog_id in Corrupt_CallLog; -1 only when the query throws.
     */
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

    /**
     * Deletes one incomplete call by id and reports it; the int id is concatenated into the where
     * clause.
     */
    public void deleteCorruptLog(int i) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("Corrupt_CallLog", "id = " + i, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        reportError(context, "DbHelper>> DeleteSingleLog");

    }

    /**
     * Returns the greatest date in Corrupt_CallLog as read from the single MAX row, and "" only on
     * error.
     */
    public String getLatestCorruptDate() {
        Cursor cursor = null;
        try {
            String whereClause = "SELECT MAX(date) from Corrupt_CallLog";
            cursor = getReadableDatabase().rawQuery(whereClause, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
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

    /**
     * Recordings found on disk but not yet compressed: status NOT_FOUND, a source path, no
     * compressed path, and the call inside its SIM's recording window. Each becomes a CallRecord
     * with the SIM's dcc, empty when the SIM has none. Rows that fail to parse are logged and
     * skipped; null is returned only when the query throws.
     */
    public List<CallRecord> getPendingRecordings() {
        String whereClause = "SELECT A.* ,IFNULL(S.dcc,'') AS dcc FROM CallLog A"
                + " LEFT JOIN user_sim_details S ON A.sim_number = S.sim_number WHERE ";

        whereClause += "S.is_call_recording = '1' AND A.date_time BETWEEN S.call_recording_start_time AND S.call_recording_end_time AND A.cr_sync_status = '"
                + AppConstants.CloudStatus.NOT_FOUND.name()
                + "' AND  A.cr_source_path <> '' AND A.cr_source_path IS NOT NULL AND ( A.cr_compress_path = '' OR A.cr_compress_path IS NULL)";
        try {
            List<CallRecord> callLogEntries = new ArrayList<>();
            Cursor cursor = getReadableDatabase().rawQuery(whereClause, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    try {
                        CallLogDetailsItem callLogEntry = CallLogParser.parseCallLog(cursor);
                        if (callLogEntry != null) {
                            if (cursor.getColumnIndex("dcc") != -1) {
                                callLogEntry.setCompanyCode(cursor.getString(cursor.getColumnIndex("dcc")));
                            }

                            // The source path is parsed as a URI whether it holds a content URI or
                            // a plain file path.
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

        return null;
    }

    /**
     * Highest calllog_id in fake_calllog; -1 only when the query throws.
     */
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

    /**
     * SIM rows with both a number and a dcc, in table order; null rather than an empty list when
     * there are none.
     */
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

        return null;
    }

    /**
     * Earliest last_call_sync among connected SIMs that have one, compared as strings.
     */
    public String getMinLastCallSync() {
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

    /**
     * Counts the distinct dates on which calls fall in the range, because GROUP BY date gives one
     * row per day. excludeNumber "1" leaves out numberList, bound with one placeholder per number.
     * Example: five calls spread over three days give 3.
     */
    public int countCallLogs(String excludeNumber, String fromDate, String toDate, ArrayList<String> numberList) {
        int count = 0;
        String whereClause = "";
        List<String> args = new ArrayList<>();
        args.add(fromDate);
        args.add(toDate);
        if (excludeNumber.equals("1")) {
            whereClause = "SELECT * FROM CallLog WHERE date BETWEEN ? AND ?"
                    + " AND phone_number NOT IN (" + placeholders(numberList.size()) + ")";
            args.addAll(numberList);
        } else
            whereClause = "SELECT * FROM CallLog WHERE date BETWEEN ? AND ?";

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

    /**
     * Earliest subscription start among connected SIMs that have one, compared as strings.
     */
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

    /**
     * Counts recordings on recording-enabled SIMs, inside the window, whose status is one of the
     * given values and that have both a source and a compressed path. The status array is bound as
     * is, and a null or empty array returns 0 without querying.
     */
    public int countRecordingsBySyncStatus(String[] status) {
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
        // A call qualifies when it is an answered call with a non-zero duration, falls in its
        // SIM's recording window, has no sync status, and lacks either its source path or its
        // compressed path.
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

    /**
     * Answered calls with a duration, inside their SIM's recording window, with neither a sync
     * status nor a compressed path, newest first. The first lambda walks and closes the cursor;
     * the other two return null, the last after closing the cursor.
     */
    public List<CallLogDetailsItem> getPendingRecordingLogs() {
        List<CallLogDetailsItem> arrayList = new ArrayList<>();
        try {
            NullChecksKt.ifCursorNotEmpty(getReadableDatabase().rawQuery("SELECT T1.*,S1.dcc FROM CallLog T1"
                            + " LEFT JOIN user_sim_details S1 ON S1.sim_number = T1.sim_number"
                            + " WHERE T1.type IN ('Outgoing','Incoming') AND T1.duration > '0' AND S1.is_call_recording = '1'"
                            + " AND T1.date_time BETWEEN S1.call_recording_start_time AND S1.call_recording_end_time"
                            + " AND (cr_sync_status IS NULL OR cr_sync_status = '')"
                            + " AND (cr_compress_path IS NULL OR cr_compress_path = '')"
                            + " ORDER BY T1.date_time DESC ",
                    null), cursor -> {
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

    /**
     * One row per number for a call type, with its call count and summed duration, ordered by
     * count ascending and paged; limit and offset are ints concatenated into the SQL.
     */
    public List<CallLogDetailsItem> getGroupedCallLogs(String type, int limit, int offset) {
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
     * Builds a comma-separated run of ? marks for IN clauses. Example: 3 gives "?,?,?" and 0 gives
     * an empty string.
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

    /**
     * Recordings on enabled SIMs, inside the window, with one of the given statuses and both paths
     * set, newest first. Each becomes a CallRecord, and the compressed file name and size are
     * filled only when the file exists. A null or empty array returns null, as does a failed
     * query.
     */
    public List<CallRecord> getRecordingsBySyncStatus(String[] statuses) {
        try {
            if (statuses == null || statuses.length == 0) {
                return null;
            }
            StringBuilder placeholders = new StringBuilder();
            String[] statusArgs = new String[statuses.length];
            for (int i = 0; i < statuses.length; i++) {
                placeholders.append("?");
                statusArgs[i] = String.valueOf(statuses[i]);
                if (i != statuses.length - 1) {
                    placeholders.append(",");
                }
            }
            String whereClause = " S.is_call_recording = '1' AND A.date_time BETWEEN S.call_recording_start_time AND S.call_recording_end_time AND A.cr_sync_status IN ("
                    + placeholders.toString()
                    + ") AND A.cr_source_path <> '' AND A.cr_source_path IS NOT NULL AND A.cr_compress_path <> '' AND A.cr_compress_path IS NOT NULL ORDER BY A.date_time DESC";
            String selectQuery = "SELECT A.* ,IFNULL(S.dcc,'') AS dcc FROM CallLog A LEFT JOIN user_sim_details S ON A.sim_number = S.sim_number WHERE " + whereClause;
            List<CallRecord> items = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, statusArgs);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    try {
                        CallLogDetailsItem callLog = CallLogParser.parseCallLog(cursor);
                        if (callLog != null) {
                            if (cursor.getColumnIndex("dcc") != -1) {
                                callLog.setCompanyCode(cursor.getString(cursor.getColumnIndex("dcc")));
                            }
                            CallRecord callRecord = new CallRecord(callLog, Uri.parse(callLog.getCrSourcePath()));
                            callRecord.setLocalCompressedPath(callLog.getCrCompressPath());
                            File file = new File(callLog.getCrCompressPath());
                            if (file.exists()) {
                                callRecord.setCompressedFileName(file.getName());
                                callRecord.setCompressedSize(file.length());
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
     * Despite the name, counts distinct numbers with calls of this type, since the GROUP BY
     * returns one row per number. Example: three missed calls from one number and one from another
     * give 2.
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
     * Recordings compressed and waiting for upload: no sync status yet, both paths set, on a
     * recording-enabled SIM inside its window, newest first. Per-row failures are reported with
     * their stack trace and skipped, and a failing query gives an empty list.
     */
    public List<CallRecord> getPendingUploads() {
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
                            callRecord.setLocalCompressedPath(callLog.getCrCompressPath());
                            File file = new File(callLog.getCrCompressPath());
                            if (file.exists()) {
                                callRecord.setCompressedFileName(file.getName());
                                callRecord.setCompressedSize(file.length());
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
     * Employee fields (name, SIM number and employee id) of the first SIM row with this number, or
     * null.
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

    /**
     * Call row for an exact number and date_time with its display name; a lead call keeps its own
     * name rather than the contact's. If several rows match, the last one parsed is returned; null
     * when none match or on error.
     */
    public CallLogDetailsItem getCallLogEntry(String phoneNumber, String dateTime) {
        try {
            String selectQuery = "SELECT T1.id,(CASE WHEN T1.is_lead = '1' OR T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END) AS name,T1.phone_number,sim_number,date,duration,type,time,date_time,T1.country_code,is_lead,notes,cr_source_path,cr_compress_path,cr_web_url,cr_sync_status,cr_bucket_file_id FROM CallLog T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number WHERE T1.phone_number = ? AND date_time = ?";
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(phoneNumber), String.valueOf(dateTime)});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    CallLogDetailsItem callLog;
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
                    // A short call qualifies only if no later call with that number lasts over two
                    // seconds. Example: a missed call followed an hour later by a 30-second
                    // incoming call is left out; a missed call after that answered call is kept.
                    selectQuery = "SELECT DISTINCT A.phone_number FROM (SELECT * FROM CallLog c ORDER BY c.date_time DESC) A WHERE A.phone_number NOT IN ("+ FormatUtilsKt.joinQuoted(excludedNumbers)  +") AND A.type IN ('Missed', 'Incoming', 'Rejected') AND CAST (A.duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2)  ORDER BY A.date_time DESC LIMIT "+limit+" OFFSET "+offset;
                    selectionArgs = null;
                    break;
                case "2":{
                    selectQuery = "SELECT DISTINCT A.phone_number FROM (SELECT * FROM CallLog c ORDER BY c.date_time DESC) A WHERE A.date BETWEEN ? AND ? AND A.type IN ('Missed', 'Incoming', 'Rejected') AND CAST (A.duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND B.date BETWEEN ? AND ? AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2)  ORDER BY A.date_time DESC LIMIT "+limit+" OFFSET "+offset;
                    // The date range is bound twice, once for the outer rows and once inside NOT
                    // EXISTS, so only later calls in the same range cancel a short one.
                    selectionArgs = new String[]{String.valueOf(startDate), String.valueOf(endDate), String.valueOf(startDate), String.valueOf(endDate)};
                    break;
                }
                case "3": {
                    selectQuery = "SELECT DISTINCT A.phone_number FROM (SELECT * FROM CallLog c ORDER BY c.date_time DESC) A WHERE A.date BETWEEN ? AND ? AND A.phone_number NOT IN ("+ FormatUtilsKt.joinQuoted(excludedNumbers)  +") AND A.type IN ('Missed', 'Incoming', 'Rejected') AND CAST (A.duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND B.date BETWEEN ? AND ? AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2)  ORDER BY A.date_time DESC LIMIT "+limit+" OFFSET "+offset;
                    selectionArgs = new String[]{String.valueOf(startDate), String.valueOf(endDate), String.valueOf(startDate), String.valueOf(endDate)};
                    break;
                }
                default:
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
                                callLogEntry.setName(cursorEntries.getString(cursorEntries.getColumnIndex("name")));
                                callLogEntry.setSimNumber(cursorEntries.getString(cursorEntries.getColumnIndex("sim_number")));
                                // Marks the group as inbound; queryOutgoingCallNumbers sets false
                                // for its groups.
                                callLogEntry.setIncoming(true);
                                callLogEntry.setCountryCode(cursorEntries.getInt(cursorEntries.getColumnIndex("country_code")));
                                ArrayList<CallLogDetailsItem> callLogList = new ArrayList<>();
                                do {
                                    CallLogDetailsItem callLog = CallLogParser.parseCallLog(cursorEntries);
                                    if (callLog != null) {
                                        callLogList.add(callLog);
                                    }
                                } while (cursorEntries.moveToNext());
                                callLogEntry.setCallLogs(callLogList);
                                callLogs.add(callLogEntry);
                            }
                        } catch (Exception e) {
                            // A failure for one number is printed and that number is left out; the
                            // finally closes its cursor either way.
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
        // The FutureTask's result is never read, so an exception inside normalizePhoneNumbers
        // stays captured in the task and is not reported. shutdown lets the single queued task
        // finish and then releases the thread.
        try {
            ExecutorService executor = Executors.newFixedThreadPool(1);
            FutureTask<String> future = new FutureTask<>(this::normalizePhoneNumbers);
            executor.execute(future);
            executor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exact number and date_time lookup like getCallLogEntry, plus a computed is_call_recording:
     * '1' when the SIM has recording on and the call either already has SUCCESS or DELETED status
     * or falls inside the window. applyCallRecordingStatus runs only then. The last matching row
     * wins; null when none match or on error.
     */
    public CallLogDetailsItem getCallLogDetails(String phoneNumber, String dateTime) {
        try {
            String selectQuery = "SELECT T1.id,(CASE WHEN T1.is_lead = '1' OR T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END) AS name,T1.phone_number,T1.sim_number,date,duration,type,time,T1.date_time,T1.country_code,T1.is_lead,notes,cr_source_path,cr_compress_path,cr_web_url,cr_sync_status,cr_bucket_file_id,(CASE WHEN S1.is_call_recording = '1' AND (T1.cr_sync_status IN('" + AppConstants.CloudStatus.SUCCESS + "','" + AppConstants.CloudStatus.DELETED + "') OR (T1.date_time BETWEEN S1.call_recording_start_time AND S1.call_recording_end_time))  THEN '1' ELSE '0' END ) AS is_call_recording FROM CallLog T1  LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number LEFT JOIN user_sim_details S1 ON S1.sim_number = T1.sim_number WHERE T1.phone_number = ? AND T1.date_time = ?";
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(phoneNumber), String.valueOf(dateTime)});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    CallLogDetailsItem callLog;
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

    /**
     * Outgoing counterpart of getCallerSummaries: numbers whose outgoing calls of two seconds or
     * less were not followed by a longer call, paged most recent first, each with its qualifying
     * calls. callType "1" leaves out contactsArrayList, "2" limits to the date range, "3" does
     * both, and anything else does neither.
     */
    public List<CallLogEntry> queryOutgoingCallNumbers(String callType,
                                                String sortDate,
                                                String onDate,
                                                ArrayList<String> contactsArrayList,
                                                int limitCount,
                                                int offset) {
        List<CallLogEntry> outgoingList = new ArrayList<>();
        Cursor outGoingCallLogs = null;
        try {
            String mainQuery;
            List<String> mainArgs = new ArrayList<>();

            switch (callType) {
                case "1":
                    mainQuery = "SELECT DISTINCT A.phone_number FROM (SELECT * FROM CallLog c ORDER BY c.date_time DESC) A WHERE A.type = 'Outgoing' AND phone_number NOT IN (" + placeholders(contactsArrayList) + ") AND CAST (duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2) ORDER BY date_time DESC LIMIT " + limitCount + " OFFSET " + offset;
                    if (contactsArrayList != null) mainArgs.addAll(contactsArrayList);
                    break;

                case "2":
                    mainQuery = "SELECT DISTINCT A.phone_number FROM (SELECT * FROM CallLog c ORDER BY c.date_time DESC) A WHERE A.date BETWEEN ? AND ? AND type = 'Outgoing' AND CAST (duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND B.date BETWEEN ? AND ? AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2)  ORDER BY date_time DESC LIMIT " + limitCount + " OFFSET " + offset;
                    mainArgs.add(sortDate);
                    mainArgs.add(onDate);
                    mainArgs.add(sortDate);
                    mainArgs.add(onDate);
                    break;

                case "3":
                    // Arguments are added in placeholder order: the range, then the excluded
                    // numbers, then the range again for NOT EXISTS.
                    mainQuery = "SELECT DISTINCT A.phone_number FROM (SELECT * FROM CallLog c ORDER BY c.date_time DESC) A WHERE A.date BETWEEN ? AND ? AND type = 'Outgoing' AND A.phone_number NOT IN (" + placeholders(contactsArrayList) + ") AND CAST (duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND B.date BETWEEN ? AND ? AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2)   ORDER BY date_time DESC LIMIT " + limitCount + " OFFSET " + offset;
                    mainArgs.add(sortDate);
                    mainArgs.add(onDate);
                    if (contactsArrayList != null) mainArgs.addAll(contactsArrayList);
                    mainArgs.add(sortDate);
                    mainArgs.add(onDate);
                    break;

                default:
                    mainQuery = "SELECT DISTINCT A.phone_number FROM (SELECT * FROM CallLog c ORDER BY c.date_time DESC) A WHERE A.type = 'Outgoing' AND CAST (duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2)  ORDER BY date_time DESC LIMIT " + limitCount + " OFFSET " + offset;
                    break;
            }

            SQLiteDatabase outgoingDB = this.getReadableDatabase();
            outGoingCallLogs = outgoingDB.rawQuery(mainQuery, mainArgs.toArray(new String[0]));
            if (outGoingCallLogs != null && outGoingCallLogs.getCount() > 0) {
                if (outGoingCallLogs.moveToFirst()) {
                    do {
                        final CallLogEntry callLogEntry = new CallLogEntry();
                        callLogEntry.setPhoneNumber(outGoingCallLogs.getString(outGoingCallLogs.getColumnIndex("phone_number")));
                        Cursor sameNumberCursor = null;

                        try {
                            String query = "";
                            // Maps callType to a per-number query. The hash codes 49, 50 and 51
                            // belong to "1", "2" and "3", and equals confirms the match. "3" gives
                            // 0 and "2" gives 1, both date-limited; "1" gives 2, anything else
                            // keeps the char maximum 65535, and both use the unlimited query. The
                            // exclusion list is not repeated because each number already passed it
                            // in the main query.
                            char typeIndex = 65535;
                            int hashCode = callType.hashCode();
                            if (hashCode != 49) {
                                if (hashCode != 50) {
                                    if (hashCode == 51 && callType.equals("3")) {
                                        typeIndex = 0;
                                    }
                                } else if (callType.equals("2")) {
                                    typeIndex = 1;
                                }
                            } else if (callType.equals("1")) {
                                typeIndex = 2;
                            }
                            List<String> queryArgs = new ArrayList<>();
                            queryArgs.add(callLogEntry.getPhoneNumber());
                            switch (typeIndex) {
                                case 0:
                                    query = "SELECT * FROM CallLog A WHERE A.phone_number=? AND A.date BETWEEN ? AND ? AND type = 'Outgoing' AND CAST (duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND B.date BETWEEN ? AND ? AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2)  ORDER BY date_time DESC ";
                                    queryArgs.add(sortDate);
                                    queryArgs.add(onDate);
                                    queryArgs.add(sortDate);
                                    queryArgs.add(onDate);
                                    break;

                                case 1:
                                    query = "SELECT * FROM CallLog A WHERE A.phone_number=? AND A.date BETWEEN ? AND ? AND type = 'Outgoing' AND CAST (duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND B.date BETWEEN ? AND ? AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2) ORDER BY date_time DESC ";
                                    queryArgs.add(sortDate);
                                    queryArgs.add(onDate);
                                    queryArgs.add(sortDate);
                                    queryArgs.add(onDate);
                                    break;

                                default:
                                    query = "SELECT * FROM CallLog A WHERE A.phone_number=? AND A.type = 'Outgoing' AND CAST (duration AS INTEGER) <= 2 AND NOT EXISTS (SELECT * FROM CallLog B WHERE A.phone_number = B.phone_number AND A.date_time < B.date_time AND  CAST (B.duration AS INTEGER) > 2) ORDER BY date_time DESC ";
                                    break;
                            }
                            sameNumberCursor = outgoingDB.rawQuery(query, queryArgs.toArray(new String[0])); // FOR EXTRA DATA (NAME & COUNTRY CODE)
                            if (sameNumberCursor != null && sameNumberCursor.getCount() > 0) {
                                if (sameNumberCursor.moveToFirst()) {
                                    callLogEntry.setName(sameNumberCursor.getString(sameNumberCursor.getColumnIndex("name")));
                                    callLogEntry.setIncoming(false);
                                    callLogEntry.setSimNumber(sameNumberCursor.getString(sameNumberCursor.getColumnIndex("sim_number")));
                                    callLogEntry.setCountryCode(sameNumberCursor.getInt(sameNumberCursor.getColumnIndex("country_code")));
                                    final ArrayList<CallLogDetailsItem> dialedCallsArrayList = new ArrayList<>();
                                    do {
                                        CallLogDetailsItem item = CallLogParser.parseCallLog(sameNumberCursor);
                                        if (item != null) dialedCallsArrayList.add(item);
                                    } while (sameNumberCursor.moveToNext());
                                    callLogEntry.setCallLogs(dialedCallsArrayList);
                                    outgoingList.add(callLogEntry);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Closed outside the try so a number that failed still releases its cursor
                        // before the next one.
                        if (sameNumberCursor != null) {
                            sameNumberCursor.close();
                        }

                    } while (outGoingCallLogs.moveToNext());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (outGoingCallLogs != null) {
            try {
                outGoingCallLogs.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return outgoingList;
    }

    /**
     * Number of call rows with exactly this date_time.
     */
    public int countCallLogsAtDateTime(String dateTime) {
        int callLogCount = 0;

        String query = "SELECT COUNT(*) FROM CallLog WHERE date_time = ?";
        Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{dateTime});

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                callLogCount = Integer.parseInt(cursor.getString(0));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return callLogCount;
    }

    /**
     * Calls of one type with display name, dcc and the computed recording flag, ordered by
     * date_time in the direction sortDirection allows, and paged. Recording-flagged items pass
     * through applyCallRecordingStatus.
     */
    public List<CallLogDetailsItem> getCallLogsByType(String callType, String orderType, int limit, int offset) {
        List<CallLogDetailsItem> callLogList = new ArrayList<>();
        try {

            String query = "SELECT T1.id,(CASE WHEN T1.is_lead = '1' OR T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END) AS name," +
                    "T1.phone_number,T1.sim_number,date,duration,type,time,date_time,T1.country_code,T1.is_lead,"
                    + "notes,cr_sync_status,cr_source_path,cr_compress_path,cr_web_url,cr_bucket_file_id, " +
                    "S1.dcc,(CASE WHEN S1.is_call_recording = '1' AND (T1.cr_sync_status"
                    + " IN('" + AppConstants.CloudStatus.SUCCESS + "','" + AppConstants.CloudStatus.DELETED + "') "
                    + "OR (T1.date_time BETWEEN S1.call_recording_start_time"
                    + " AND S1.call_recording_end_time))  THEN '1' ELSE '0' END ) AS is_call_recording" +
                    " FROM CallLog T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number" +
                    " LEFT JOIN user_sim_details S1 ON S1.sim_number = T1.sim_number" +
                    " WHERE type = ?" + " ORDER BY date_time " + sortDirection(orderType) + " LIMIT " + limit + " OFFSET " + offset;

            Cursor callLogsCursor = this.getReadableDatabase().rawQuery(query, new String[]{callType});
            if (callLogsCursor != null && callLogsCursor.getCount() > 0) {
                if (callLogsCursor.moveToFirst()) {
                    do {
                        CallLogDetailsItem item = CallLogParser.parseCallLog(callLogsCursor);
                        if (item != null) {
                            if (callLogsCursor.getString(callLogsCursor.getColumnIndex("is_call_recording")).equals("1")) {
                                applyCallRecordingStatus(item);
                            }
                            callLogList.add(item);
                        }
                    } while (callLogsCursor.moveToNext());
                }
            }

            if (callLogsCursor != null)
                callLogsCursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return callLogList;
    }

    /**
     * Counts calls of one type between two dates, inclusive, with a duration above zero;
     * isIncludeFriend "1" leaves out includedContacts, bound with one placeholder each.
     */
    public long countCallLogsInRange(String isIncludeFriend, String callType, String dateFrom, String dateTo, ArrayList<String> includedContacts) {
        long callLogCount = 0;

        String query = "";
        List<String> queryArgs = new ArrayList<>();
        queryArgs.add(callType);
        queryArgs.add(dateFrom);
        queryArgs.add(dateTo);
        if (isIncludeFriend.equals("1")) {
            query = "SELECT * FROM CallLog WHERE type = ? AND date BETWEEN ? AND ? AND CAST (duration AS INTEGER) > 0 AND phone_number NOT IN (" + placeholders(includedContacts) + ")";
            if (includedContacts != null) queryArgs.addAll(includedContacts);
        } else {
            query = "SELECT * FROM CallLog WHERE type = ? AND date BETWEEN ? AND ? AND CAST (duration AS INTEGER) > 0 ";
        }

        Cursor cursor = this.getWritableDatabase().rawQuery(query, queryArgs.toArray(new String[0]));

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                callLogCount = cursor.getCount();
                cursor.close();
                return callLogCount;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return callLogCount;
    }

    /**
     * All calls, newest or oldest first by sortDirection and paged, with the same name, dcc and
     * recording-flag columns as getCallLogsByType.
     */
    public List<CallLogDetailsItem> getCallLogsOrdered(String orderBy, int limit, int offset) {
        List<CallLogDetailsItem> allCallLogList = new ArrayList<>();

        try {

            String callLogQuery = "SELECT T1.id,(CASE WHEN T1.is_lead = '1' OR T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END) AS name," +
                    "T1.phone_number,T1.sim_number,date,duration,type,time,date_time,T1.country_code,T1.is_lead,"
                    + "notes,cr_sync_status,cr_source_path,cr_compress_path,cr_web_url,cr_bucket_file_id, " +
                    "S1.dcc,(CASE WHEN S1.is_call_recording = '1' AND (T1.cr_sync_status IN('" + AppConstants.CloudStatus.SUCCESS + "','" + AppConstants.CloudStatus.DELETED + "') " +
                    "OR (T1.date_time BETWEEN S1.call_recording_start_time AND S1.call_recording_end_time))  THEN '1' ELSE '0' END ) AS is_call_recording FROM CallLog T1 " +
                    "LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number LEFT JOIN user_sim_details S1 ON S1.sim_number = T1.sim_number ORDER BY date_time " + sortDirection(orderBy) + " LIMIT " + limit + " OFFSET " + offset;

            Cursor cursor = this.getReadableDatabase().rawQuery(callLogQuery, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        CallLogDetailsItem item = CallLogParser.parseCallLog(cursor);
                        if (item != null) {
                            if (cursor.getString(cursor.getColumnIndex("is_call_recording")).equals("1")) {
                                applyCallRecordingStatus(item);
                            }
                            allCallLogList.add(item);
                        }

                    } while (cursor.moveToNext());
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return allCallLogList;
    }

    /**
     * Returns the latest call date for a number that falls in the inclusive range, or null. All of
     * the number's calls are read in ascending date_time and each date is checked in Java, so each
     * later match overwrites the earlier one. Example: calls on days 3, 10 and 25 with a range of
     * days 1 to 15 return day 10.
     */
    public String findCallDateInRange(String phoneNumber, String dateFrom, String dateTo) {
        String resultDate = "";

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        SQLiteDatabase db = this.getReadableDatabase();
        String query;
        String queryArg;

        if (phoneNumber.trim().length() >= 7) {
            query = "Select * from CallLog where phone_number LIKE ? ORDER BY date_time ASC ";
            queryArg = "%" + phoneNumber + "%";
        } else {
            query = "Select * from CallLog where phone_number = ? ORDER BY date_time ASC ";
            queryArg = phoneNumber;
        }


        Cursor cursor = db.rawQuery(query, new String[]{queryArg});
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        final Date callDate = dateFormat.parse(cursor.getString(cursor.getColumnIndex("date")));
                        if (callDate != null) {
                            // after and before exclude the bounds themselves, so the two equals
                            // checks make the range inclusive. A date that fails to parse is
                            // skipped.
                            if ((callDate.after(dateFormat.parse(dateFrom)) && callDate.before(dateFormat.parse(dateTo))) || callDate.equals(dateFormat.parse(dateFrom)) || callDate.equals(dateFormat.parse(dateTo))) {
                                resultDate = cursor.getString(cursor.getColumnIndex("date"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        if (resultDate != null && !resultDate.equals(""))
            return resultDate;
        else
            return null;
    }


    /**
     * Calls at one exact date_time that still need a recording attached: answered, with a
     * duration, on a recording-enabled SIM inside its window, with a blank, NOT_FOUND or
     * CON_COM_FAILED status and no compressed path. A blank date_time is reported and gives an
     * empty list.
     */
    public List<CallLogDetailsItem> getCallLogsNeedingRecordingAttach(String dateTime, String isSyncWithServer) {
        List<CallLogDetailsItem> recommendedLogList = new ArrayList<>();
        if (CallUtils.isBlankText(dateTime)) {
            ErrorLogger.reportException(context, "getRecommendedCallLogsForToAttachCallRecording >>> passed dateTime is null", new NullPointerException(), true);
            return recommendedLogList;
        }

        try {
            // Only while compression work is running, rows are further limited to a blank source
            // path or one without the dialer files segment. The CASE yields '0' for a path
            // containing that segment, which SQLite treats as false.
            String query =

                    "SELECT T1.id,(CASE WHEN T1.is_lead = '1' OR T2.name ISNULL" +
                            " OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END)" +
                            " AS name," +

                            "T1.phone_number,T1.sim_number,date," +
                            "duration,type,time,date_time," +
                            "T1.country_code,T1.is_lead,notes,cr_sync_status,cr_source_path,cr_web_url," +
                            "IFNULL(S1.is_call_recording,'0') AS is_call_recording FROM CallLog" +
                            " T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number" +
                            " LEFT JOIN user_sim_details S1 ON S1.sim_number = T1.sim_number" +
                            " WHERE S1.is_call_recording = '1' AND T1.date_time" +
                            " BETWEEN S1.call_recording_start_time " +
                            "AND S1.call_recording_end_time " +
                            "AND T1.type IN ('Outgoing','Incoming') AND T1.duration" +
                            " > 0 AND ( T1.cr_sync_status IS NULL OR T1.cr_sync_status = '' OR T1.cr_sync_status = '" + AppConstants.CloudStatus.NOT_FOUND.name() + "' OR T1.cr_sync_status = '" + AppConstants.CloudStatus.CON_COM_FAILED.name() + "') AND ( T1.cr_compress_path IS NULL OR T1.cr_compress_path = '')" +
                            (!WorkScheduler.INSTANCE.isWorkRunning(context, "CompressWork")
                                    ? ""
                                    : " AND (T1.cr_source_path IS NULL OR T1.cr_source_path = '' " +
                                    "OR (CASE WHEN T1.cr_source_path like '%com.google.android.dialer.files%' THEN '0' ELSE '1' END )" + ")") +


                            " AND T1.date_time = ?" +
                            " ORDER BY T1.date_time DESC ";


            Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{dateTime});

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        CallLogDetailsItem item = CallLogParser.parseCallLog(cursor);
                        if (item != null) recommendedLogList.add(item);
                    } while (cursor.moveToNext());
                }
            }

            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return recommendedLogList;
    }

    /**
     * List form of placeholders: one ? per element with commas between, and an empty string for a
     * null or empty list.
     */
    private static String placeholders(List<String> values) {
        StringBuilder builder = new StringBuilder();
        int size = values == null ? 0 : values.size();
        for (int i = 0; i < size; i++) {
            if (i > 0) builder.append(',');
            builder.append('?');
        }
        return builder.toString();
    }

    /**
     * Only "DESC", in any case and with surrounding spaces, yields DESC; anything else, null
     * included, yields ASC. Only these two words can therefore reach the concatenated ORDER BY.
     */
    private static String sortDirection(String order) {
        return order != null && "DESC".equalsIgnoreCase(order.trim()) ? "DESC" : "ASC";
    }

    //Get Selected Call Log by ID
    public CallLogDetailsItem getCallLogById(String id) {
        CallLogDetailsItem callLogDetailsItem = null;
        try {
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
        return null;
    }

    /**
     * Number of SIM rows, or 0 when there are none.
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
     * Counts calls of one type with date_time in the range, leaving out excludedNumbers, bound
     * with one placeholder each. Unlike most counters here, it filters on date_time rather than
     * date.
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
     * Calls of one type in the date range, newest first, with display names; isDefaultExcluded "1"
     * leaves out excludedNumbers.
     */
    public ArrayList<CallLogDetailsItem> getCallDetailsByType(String type, String startDate, String endDate, ArrayList<String> excludedNumbers, String isDefaultExcluded) {
        String SELECT_SQL;
        ArrayList<CallLogDetailsItem> calllog_details_type = new ArrayList<>();

        ArrayList<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(type));
        selectionArgs.add(String.valueOf(startDate));
        selectionArgs.add(String.valueOf(endDate));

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
     * Connected, lead-enabled SIMs that have both a number and a dcc; null when there are none.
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
     * Returns an open cursor, which the caller must close, for paging CallLog. With a SIM number
     * and both times it filters on sim_number and modify_time; with only the number, on the
     * number; with only both times, on modify_time; otherwise it returns all rows ordered by SIM
     * number. Filtering on modify_time means a call whose notes or status changed shows up again
     * in a later window. Null arguments make trim throw.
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
     * Incomplete calls for one sim_id that have no SIM number and a date_time at or before the
     * given value, newest first. Rows missing type, date, number or date_time are dropped. Returns
     * an empty list when none match and null on error.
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
            ErrorLogger.logException(e);
        }
        return null;
    }

    /**
     * Notes of one call, or "" when the row is missing or on error.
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
     * Subscription end time of the first SIM row with this number, or "" when no row exists.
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

    /**
     * Searches calls whose display name, or "+" followed by country code and number, contains the
     * query text, paged and sorted by date_time. Example: code 91 and number "9876543210" form
     * "+919876543210", which "98765" matches. SQLite lets the WHERE clause refer to the
     * caller_name and merge aliases.
     */
    public List<CallLogDetailsItem> searchCallLogs(String query, String sortOrder, int limit, int offset) {
        List<CallLogDetailsItem> callLogDetailsItemList = new ArrayList<>();
        try {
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
                    + "cr_web_url,cr_bucket_file_id," // 15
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
            Cursor cursor = sqLiteDatabase.rawQuery(UPDATE_SQL, new String[]{String.valueOf(query), String.valueOf(query)});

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
     * The number with the most calls in the date range, optionally without excludedNumbers. The
     * list holds name, trimmed number, call count, country code and photo URI, or is null when
     * nothing matches.
     */
    public ArrayList<String> getMostFrequentCaller(String excludeFlag, String startDate, String endDate, ArrayList<String> excludedNumbers) {
        ArrayList<String> topCallerList = null;
        String SELECT_SQL;

        ArrayList<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(startDate));
        selectionArgs.add(String.valueOf(endDate));

        if (excludeFlag.equals("1")) {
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

            topCallerList.add(String.valueOf(cursor.getInt(cursor.getColumnIndex("country_code")))); //country code

            topCallerList.add(cursor.getString(cursor.getColumnIndex("photo_uri"))); //url
        }

        if (cursor != null) {
            cursor.close();
        }
        return topCallerList;
    }

    /**
     * Latest subscription end among connected SIMs that have one, compared as strings.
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

    /**
     * searchCallLogs restricted to one call type; the type is bound first, then the query text
     * twice.
     */
    public List<CallLogDetailsItem> searchCallLogsByType(String query, String type, String sortOrder, int limit, int offset) {
        List<CallLogDetailsItem> callLogDetailsItemList = new ArrayList<>();
        try {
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
                    + "cr_web_url,cr_bucket_file_id," // 15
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
     * Top numbers for one call type in the date range by summed duration, up to maxCount
     * (concatenated as the LIMIT), each with its call count and total duration.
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
        // selectedSimNumber acts as a flag, and "1" adds the exclusion. The two range arguments
        // for NOT EXISTS are appended after any excluded numbers, matching placeholder order.
        int count = 0;
        try {
            String getCallLogCountSQL;

            ArrayList<String> selectionArgs = new ArrayList<>();
            selectionArgs.add(String.valueOf(startDate));
            selectionArgs.add(String.valueOf(endDate));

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
            selectionArgs.add(String.valueOf(startDate));
            selectionArgs.add(String.valueOf(endDate));

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(getCallLogCountSQL, selectionArgs.toArray(new String[0]));

            if (cursor != null && cursor.moveToFirst()) {
                count = Integer.parseInt(cursor.getString(0));
                cursor.close();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        }
        return count;
    }

    /**
     * Same output as placeholders(List): one ? per value, comma-separated, and empty for null.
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
     * Appends the values as bind arguments in order; String.valueOf turns a null entry into the
     * text "null".
     */
    private static void addBindArgs(List<String> args, List<String> values) {
        if (values != null) {
            for (String value : values) {
                args.add(String.valueOf(value));
            }
        }
    }

    /**
     * Newest call whose number contains num, as a list of zero or one item.
     */
    public List<CallLogDetailsItem> getLatestCallLogByNumber(String num) {
        List<CallLogDetailsItem> callLogDetailsItemList = new ArrayList<>();
        String query = "Select * from CallLog WHERE phone_number LIKE ? ORDER BY date_time DESC LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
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

    /**
     * Every number seen in calls with its call count, plus every saved contact never called with
     * count 0, sorted by count descending so uncalled contacts come last. Returns null when the
     * query fails.
     */
    public ArrayList<ContactDetailsItem> getFrequentContacts() {
        try {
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
                throw new CustomException(e);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    // Counts numbers with a short outgoing call (two seconds or less) that no longer call to them followed within the range.
    public int countShortOutgoingCalls(String queryState, String startTime, String endTime, ArrayList<String> perAreaFilterContactList) {
        // queryState "1" leaves out the filter list. The range is bound twice, once for the outer
        // rows and once for NOT EXISTS.
        try {
            String query;
            if (queryState.equals("1")) {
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

            Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{startTime, endTime, startTime, endTime});
            if (cursor != null && cursor.moveToFirst()) {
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

    /**
     * Sums durations of the call type passed as state, with date_time in the range, always leaving
     * out the filter list. It reads through the static instance. The aggregate yields one row; a
     * NULL or blank sum leaves 0, and a parse failure stops the loop with the last value kept.
     */
    public long getTotalDuration(String state, String st, String et, ArrayList<String> perAreaFilterContactList) {
        String query = "SELECT duration , SUM(duration) as s FROM CallLog where type = ? AND date_time BETWEEN ? AND ? AND phone_number NOT IN (" + FormatUtilsKt.joinQuoted(perAreaFilterContactList) + ")";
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

    /**
     * Newest incomplete call whose number contains num, as a list of zero or one item; the lookup
     * is also reported.
     */
    public List<CallLogDetailsItem> getCorruptCallLogsByNumber(String num) {
        List<CallLogDetailsItem> callLogDetailsItemList = new ArrayList<>();
        try {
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
        reportError(context, "DbHelper>> getCallLogSearchByNumberFromCruptTable");
        return callLogDetailsItemList;
    }

    /**
     * Top numbers for one call type in the date range by call count, up to len, each with its
     * count and summed duration. On error a CustomException carrying the query is thrown and
     * caught, and null is returned.
     */
    public List<CallLogDetailsItem> getTopCallStatistics(String queryState, String queryType, int len,
                                                         String queryStartTime, String queryEndTime,
                                                         ArrayList<String> perAreaFilterContactList) {
        String query = "";
        try {
            if (queryState.equals("1")) {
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
                throw new CustomException("querySta:-" + queryState + "\t query:=" + query, e);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Pages answered calls awaiting a recording on enabled SIMs inside the window: status blank,
     * NOT_FOUND or CON_COM_FAILED, no compressed path, and a duration of at least the given
     * seconds, with a negative minimum treated as 0. Newest first.
     */
    public List<CallLogDetailsItem> getCallRecordings(int len, int from, int duration) {
        List<CallLogDetailsItem> callLogDetailsItemList = new ArrayList<>();
        try {
            // The dialer-path condition is added while compression work is scheduled, checked here
            // with isWorkScheduled. The CASE yields '0' for a source path containing that segment,
            // which SQLite treats as false.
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
                    + (WorkScheduler.INSTANCE.isWorkScheduled(context, "CompressWork") ? " AND (T1.cr_source_path IS NULL OR T1.cr_source_path = '' OR (CASE WHEN T1.cr_source_path like '%com.google.android.dialer.files%' THEN '0' ELSE '1' END ))" : "")
                    + " ORDER BY T1." + "date_time" + " DESC LIMIT " + len
                    + " OFFSET " + from;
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

    /**
     * Earliest value of the date column. MIN yields one row, so moveToLast lands on it.
     */
    public String getEarliestCallDate() {
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor cursor =
                     db.rawQuery("Select MIN(date) from CallLog", null)) {
            if (cursor != null) {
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

    /**
     * Calls with date_time in the range, leaving out the filter list, built field by field with a
     * formatted duration rather than through CallLogParser. A non-numeric id or duration throws
     * out of the method.
     */
    public List<CallLogDetailsItem> getCallLogsInRange(String st, String et, ArrayList<String> perAreaFilterContactList) {
        List<CallLogDetailsItem> callLogDetailsItemList = new ArrayList<>();
        String query = "Select * from CallLog where date_time BETWEEN ? AND ? AND phone_number NOT IN (" + FormatUtilsKt.joinQuoted(perAreaFilterContactList) + ")";
        Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{st, et});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        CallLogDetailsItem callLogDetailsItem = new CallLogDetailsItem();
                        callLogDetailsItem.setRecordId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
                        callLogDetailsItem.setName(cursor.getString(cursor.getColumnIndex("name")));
                        callLogDetailsItem.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
                        callLogDetailsItem.setSimPhoneNumber(cursor.getString(cursor.getColumnIndex("sim_number")));
                        callLogDetailsItem.setDate(cursor.getString(cursor.getColumnIndex("date")));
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

    /**
     * Calls with date_time in the range and display names, leaving out the filter list.
     */
    public List<CallLogDetailsItem> getCallLogsInRangeReversed(String st, String et, ArrayList<String> perAreaFilterContactList) {
        List<CallLogDetailsItem> callLogDetailsItemList = new ArrayList<>();
        String query = "SELECT T1.id,CASE WHEN T2.name ISNULL OR T2.name = 'Unknown' THEN T1.name ELSE T2.name END AS name," +
                "T1.phone_number,sim_number,date,duration,type,time,date_time,T1.country_code " +
                "FROM CallLog T1 LEFT JOIN contact_table T2 ON T2.phone_number = T1.phone_number " +
                "WHERE date_time BETWEEN ? AND ? AND T1.phone_number NOT IN " +
                "(" + FormatUtilsKt.joinQuoted(perAreaFilterContactList) + ") ORDER BY date_time DESC ";
        String logMessage = "getCallRecord  " + query;
        Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{st, et});
        // Walk from the last row back, giving the list in ascending date order
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToLast()) {
            do {
                try {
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

    /**
     * Counts rows for the same four filter cases as queryCallLogs, so a caller can size its pages.
     * The first lambda sets the count and closes the cursor; AtomicInteger lets the lambda write
     * the result.
     */
    public int countCallLogs(String queryPhoneNo, String queryStartTime, String queryEndTime) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query;
        String[] args;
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

        AtomicInteger count = new AtomicInteger();
        try (Cursor cursor = db.rawQuery(query, args)) {
            NullChecksKt.ifCursorNotEmpty(cursor, c -> {
                count.set(c.getInt(0));
                c.close();
                return null;
            }, this::emptyResult, CallLogDbHelper.this::releaseCursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count.get();
    }

    /**
     * Every SIM row in table order; null when the table is empty.
     */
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
        return null;
    }

    /**
     * Date, time, type and duration of one number's calls, newest first; type "All" returns every
     * type.
     */
    public List<CallLogDetailsItem> getCallHistoryForNumber(String number, String type) {
        List<CallLogDetailsItem> callLogDetailsItemList = new ArrayList<>();
        String query;
        String[] args;
        if (type.equals("All")) {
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

    /**
     * Total number of call rows.
     */
    public int getCallLogCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select COUNT(*) from CallLog", null);
        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) count = Integer.parseInt(cursor.getString(0));
            }
        }
        if (cursor != null) cursor.close();
        return count;
    }

    // Joins the distinct incomplete-call reasons of all corrupt call log rows into one message.
    public String getMissingReasons() {
        // Each stored reason is split on " / " and collected in a HashSet, so duplicates merge and
        // the order is not fixed. Example: "SIM Number / Duration" and "Duration" give "SIM
        // Number, Duration is missing", or the same two names in the other order. When rows exist
        // but none has a reason, deleting at index -1 throws and "" is returned.
        try {
            Set<String> set = new HashSet<>();
            String query = "SELECT * FROM Corrupt_CallLog";
            Cursor cursor = getReadableDatabase().rawQuery(query, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    String columnValue = cursor.getString(cursor.getColumnIndex("incomplete_call_reason"));
                    if (columnValue != null && !(columnValue.equals(""))) {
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
                // Removes the comma of the last ", ", and the trim drops the space left behind.
                sb.deleteCharAt(sb.lastIndexOf(", "));
                String reasons = sb.toString().trim();
                return reasons.concat(" is missing");
            } else if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Called once, when the database file does not exist yet. It creates all six tables in their
     * current layout, so none of the onUpgrade steps run for a new install. The creation is
     * reported afterwards.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        createCallLogTable(database);
        createCorruptCallLogTable(database);
        createLeadStatusTable(database);
        createUserSimDetailsTable(database);
        createContactTable(database);
        createFakeCallLogTable(database);
        reportError(context, "DB >>> Tables created");
    }

    /**
     * Each step runs when the stored version is at or below its threshold, so steps apply in
     * ascending order from the old version up to 14. Example: upgrading from 9 runs the calllog_id
     * step and every later one. A step that fails logs the error and lets the next step run.
     * newVersion is not consulted.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        try {
            if (oldVersion <= 3) createCorruptCallLogTable(database);
            if (oldVersion <= 4) addIncompleteReasonColumn(database);
            if (oldVersion <= 5) addNotesAndModifyTimeColumns(database);
            if (oldVersion <= 6) addLeadColumn(database);
            if (oldVersion <= 7) createLeadStatusTable(database);
            if (oldVersion <= 8) createUserSimDetailsTable(database);
            if (oldVersion <= 9) addCallLogIdColumn(database);
            if (oldVersion <= 10) addCountryCodeColumn(database);
            // At threshold 11, the employee code column and the contact table are added together.
            if (oldVersion <= 11) {
                addEmployeeCodeColumn(database);
                createContactTable(database);
            }
            if (oldVersion <= 12) addCallRecordingColumns(database);
            if (oldVersion <= 13) createFakeCallLogTable(database);
            if (oldVersion <= 14) addEmployeeIdColumn(database);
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
        // The minimum duration is concatenated into the SQL, with a negative value treated as 0,
        // and the dialer-path condition is added while compression work is scheduled.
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
                + " OR T1.cr_sync_status = '" + AppConstants.CloudStatus.NOT_FOUND.name() + "'"
                + " OR T1.cr_sync_status = '" + AppConstants.CloudStatus.CON_COM_FAILED.name() + "')"
                + " AND ( T1.cr_compress_path IS NULL OR T1.cr_compress_path = '')"
                + (WorkScheduler.INSTANCE.isWorkScheduled(context, "CompressWork")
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

    /**
     * Sets the notes and name of one call and stamps modify_time with the current time, so the
     * change falls in the next modify_time window of queryCallLogs.
     */
    public void updateCallDetails(String callId, String notes, String callName) {
        try {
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

    /**
     * Counts calls of one type with date_time in the range, leaving out excludeList. The list must
     * not be null, because its size builds the placeholders.
     */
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

    /**
     * Returns the dcc of the first SIM row, with connected SIMs first because '1' sorts above '0'
     * in descending order. The column always exists in this query, so the loop stops on the first
     * row; the value returned may be null.
     */
    public String getDcc() {
        try {
            String str = "SELECT dcc FROM user_sim_details ORDER BY is_connect DESC";

            Cursor cursor = getReadableDatabase().rawQuery(str, null);
            String dcc = null;
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int dccIndex = cursor.getColumnIndex("dcc");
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
            ErrorLogger.logException(e);
        }
        return null;
    }

    /**
     * Number of incoming calls over all time.
     */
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

    /**
     * Updates the notes of the call matching number, type, duration and date_time exactly,
     * stamping modify_time with the current time.
     */
    public void updateCallNotesByKey(String notes, String dateTime, String phoneNumber, String duration, String type) {
        try {
            String modifyTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(System.currentTimeMillis());
            SQLiteDatabase database = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("notes", notes);
            values.put("modify_time", modifyTime);
            database.update(
                    "CallLog",
                    values,
                    "phone_number = ? AND type = ? AND duration = ? AND date_time = ? ",
                    new String[]{phoneNumber, type, duration, dateTime});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recordings whose status is DEVICE_OUT_OF_SPACE, fetched through getRecordingsBySyncStatus.
     */
    public List<CallRecord> getOutOfSpaceRecordings() {
        return getRecordingsBySyncStatus(new String[]{AppConstants.CloudStatus.DEVICE_OUT_OF_SPACE.name()});
    }

    /**
     * Number of incomplete call rows, or 0 on error.
     */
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

    /**
     * Writes a corrected country code and number back by record id, to Corrupt_CallLog or CallLog.
     * Each update stands alone outside a transaction, so an exception stops the loop with earlier
     * rows already changed.
     */
    public void updateCallNumbers(ArrayList<CallLogDetailsItem> callList, boolean fromCorruptCalls) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            for (CallLogDetailsItem call : callList) {
                ContentValues values = new ContentValues();
                values.put("country_code", call.getCountryCode());
                values.put("phone_number", call.getPhoneNumber());

                database.update(fromCorruptCalls ? "Corrupt_CallLog" : "CallLog",
                        values,
                        "id = ?",
                        new String[]{String.valueOf(call.getRecordId())});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connected SIMs with a number and a dcc, ordered by slot; null rather than an empty list when
     * there are none.
     */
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
        return null;
    }

    /**
     * Number of missed calls over all time.
     */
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

    /**
     * Clears is_lead on calls matching the number in both directions, as markAsLead matches, but
     * leaves numbers and names unchanged. Nothing happens unless PhoneValidator.isValid accepts
     * the number.
     */
    public void clearLeadFlag(String phoneNumber) {
        try {
            if (PhoneValidator.isValid(phoneNumber)) {
                String update = "UPDATE CallLog"
                        + " SET is_lead = '0'"
                        + " WHERE "
                        + "phone_number LIKE '%' || ? || '%'"
                        + " OR (LENGTH(TRIM(phone_number)) >= 7 AND ? LIKE '%'|| phone_number ||'%')";
                SQLiteDatabase database = getWritableDatabase();
                database.execSQL(update, new Object[]{phoneNumber, phoneNumber});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Date, time, type and duration of a number's calls in the date range, newest first; seven or
     * more characters match by substring.
     */
    public List<CallLogDetailsItem> getCallsForNumber(String phoneNumber, String firstDayOfMonth, String currentDate) {
        List<CallLogDetailsItem> logDetailsList = new ArrayList<>();
        String query;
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

    /**
     * Counts a number's calls in the date range. The SQL filter is repeated in Java with inclusive
     * bounds, and rows whose date fails to parse are skipped.
     */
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
        // Any other pathType leaves the values empty. An update with no values throws
        // IllegalArgumentException, which is caught and reported.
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
                ErrorLogger.logException(context, e, true);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Like getCallsForNumber, restricted to several types. callTypes and both dates are spliced
     * into the SQL, so callTypes must already be a quoted list such as 'Incoming','Outgoing'; only
     * the number is bound.
     */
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

    /**
     * Sums a number's call durations in the date range, inclusive, rechecking each date in Java,
     * and returns the total formatted by CallFormatUtils. Rows whose date or duration fails to
     * parse are skipped.
     */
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

    /**
     * Sets a call's recording sync status by id and stamps modify_time with the current time;
     * failures are reported, not thrown.
     */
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
                ErrorLogger.logException(context, e, true);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Sums durations of one call type with date_time in the range, leaving out excludeList. The
     * aggregate yields one row, and a NULL sum gives 0.
     */
    public long sumDurationExcluding(String type, String startDate, String endDate, ArrayList<String> excludeList) {
        long sum = 0;
        String query = "SELECT duration , SUM(duration) as s FROM CallLog"
                + " where date_time BETWEEN ? AND ? and "
                + "type = ? AND phone_number NOT IN (" + placeholders(excludeList.size()) + ")";
        Cursor cursor = getReadableDatabase().rawQuery(query, excludingArgs(type, startDate, endDate, excludeList));

        try {
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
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
     * Orders the arguments to match the counting and summing queries: range start, range end,
     * type, then one per excluded number.
     */
    private static String[] excludingArgs(String type, String startDate, String endDate, List<String> excludeList) {
        List<String> args = new ArrayList<>();
        args.add(startDate);
        args.add(endDate);
        args.add(type);
        args.addAll(excludeList);
        return args.toArray(new String[0]);
    }

    /**
     * Date, time, type and duration of a number's calls over all time, newest first.
     */
    public List<CallLogDetailsItem> getCallLogsByNumber(String number) {
        List<CallLogDetailsItem> callLogList = new ArrayList<>();

        // Numbers of 7 or more characters are matched partially
        boolean isPartialMatch = number.trim().length() >= 7;
        String query = isPartialMatch
                ? "Select date,time,type,duration from CallLog where phone_number LIKE ? ORDER BY date_time DESC "
                : "Select date,time,type,duration from CallLog where phone_number = ? ORDER BY date_time DESC ";
        String[] args = {isPartialMatch ? "%" + number + "%" : number};
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(query, args);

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
     * Sums a number's call durations, in seconds, over the date range with the inclusive Java
     * recheck; rows that fail to parse are skipped.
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
     * Sets the recording sync status of the call with this exact number and date_time and stamps
     * modify_time. Returns true when at least one row changed; a blank number or time, or a
     * failure, gives false.
     */
    public boolean updateCrSyncStatus(String mobileNumber, String callTime, String crSyncStatus) {
        if (!CallUtils.isBlankText(mobileNumber) && !CallUtils.isBlankText(callTime)) {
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
     * One incomplete call by id, parsed with parseCallLogDetail, or null; the lookup is reported
     * first.
     */
    public CallLogDetailsItem getCorruptCallById(String id) {
        reportError(context, "DbHelper>> getCorruptCallDetails");
        CallLogDetailsItem callLogDetailsItem = null;
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        String query = "SELECT * FROM Corrupt_CallLog WHERE id = ?";
        Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(id)});
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
            callLogDetailsItem = CallLogParser.parseCallLogDetail(cursor);
        if (cursor != null) cursor.close();

        return callLogDetailsItem;
    }

    /**
     * Number of outgoing calls over all time.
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
     * Writes a recording's progress back to its call row. Source path, compressed path, web URL
     * and bucket id are written only when non-blank, so this method does not wipe an earlier
     * value. The status and a fresh modify_time are always written. After a successful SUCCESS
     * update, the id is dropped from the preferences' failed list.
     */
    public void updateCallLogForRecord(CallRecord record) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            CallLogDetailsItem callLogDetailsItem = record.getCallLog();
            ContentValues values = new ContentValues();
            if (!CallUtils.isBlankText(callLogDetailsItem.getCrSourcePath()))
                values.put("cr_source_path", callLogDetailsItem.getCrSourcePath());
            if (!CallUtils.isBlankText(callLogDetailsItem.getCrCompressPath()))
                values.put("cr_compress_path", callLogDetailsItem.getCrCompressPath());
            if (!CallUtils.isBlankText(record.getDownloadUrl()))
                values.put("cr_web_url", record.getDownloadUrl());

            values.put("cr_sync_status", callLogDetailsItem.getCrSyncStatus());
            if (!CallUtils.isBlankText(record.getBucketFileId()))
                values.put("cr_bucket_file_id", record.getBucketFileId());
            values.put("modify_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(System.currentTimeMillis()));
            int isUpdated = sqLiteDatabase.update("CallLog", values, "id = ?", new String[]{String.valueOf(callLogDetailsItem.getRecordId())});

            try {
                AppPreferences appPreferences = AppPreferences.getInstance(context);
                if (isUpdated > 0 && callLogDetailsItem.getCrSyncStatus().equalsIgnoreCase(AppConstants.CloudStatus.SUCCESS.name())) {
                    if (appPreferences.isFailedCallId(String.valueOf(callLogDetailsItem.getRecordId())))
                        appPreferences.removeFailedCallRecord(String.valueOf(callLogDetailsItem.getRecordId()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (SQLiteDatabaseLockedException sqlBusy) {
            // The database was locked during a SUCCESS update. The record is first saved to
            // preferences so it survives, then after 200 ms updateCallRecordWithRetry tries again,
            // and on success the saved copy is removed. The sleep blocks the calling thread. Locks
            // on other statuses are only reported.
            sqlBusy.printStackTrace();

            if (record.getCallLog().getCrSyncStatus().equalsIgnoreCase(AppConstants.CloudStatus.SUCCESS.name())) {

                try {
                    AppPreferences appPreferences = AppPreferences.getInstance(context);
                    appPreferences.putDbWriteFailedCallRecord(record);
                } catch (CustomException e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (updateCallRecordWithRetry(record, 1)) {
                        AppPreferences appPreferences = AppPreferences.getInstance(context);
                        appPreferences.removeFailedCallRecord(String.valueOf(record.getCallLog().getRecordId()));
                        String message = "updateCallLogForCallRecord: remove id" + AppPreferences.getInstance(context).isFailedCallId(String.valueOf(record.getCallLog().getRecordId()));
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
     * Incomplete calls dated before the given day, newest first and paged; the read is reported
     * afterwards.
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
                    CallLogDetailsItem callLogDetailsItem = CallLogParser.parseCallLogDetail(cursor);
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
     * Number of rejected calls over all time.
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
     * Repeats the same write as updateCallLogForRecord, retrying on a locked database after 200
     * ms. Starting from retryCount 1, attempts run at counts 1 to 5, and the fifth lock failure is
     * rethrown to the caller, where updateCallLogForRecord reports it. Other errors are reported
     * and give false.
     */
    public boolean updateCallRecordWithRetry(CallRecord callRecord, int retryCount) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            CallLogDetailsItem callLogDetailsItem = callRecord.getCallLog();
            ContentValues values = new ContentValues();
            if (!CallUtils.isBlankText(callLogDetailsItem.getCrSourcePath()))
                values.put("cr_source_path", callLogDetailsItem.getCrSourcePath());
            if (!CallUtils.isBlankText(callLogDetailsItem.getCrCompressPath()))
                values.put("cr_compress_path", callLogDetailsItem.getCrCompressPath());
            if (!CallUtils.isBlankText(callRecord.getDownloadUrl())) values.put("cr_web_url", callRecord.getDownloadUrl());

            values.put("cr_sync_status", callLogDetailsItem.getCrSyncStatus());
            if (!CallUtils.isBlankText(callRecord.getBucketFileId()))
                values.put("cr_bucket_file_id", callRecord.getBucketFileId());
            values.put("modify_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(System.currentTimeMillis()));
            int isUpdated = sqLiteDatabase.update("CallLog", values, "id = ?", new String[]{String.valueOf(callLogDetailsItem.getRecordId())});

            return isUpdated > 0;
        } catch (SQLiteDatabaseLockedException sqlBusy) {
            sqlBusy.printStackTrace();

            if (retryCount > 4) {
                throw sqlBusy;
            } else {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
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
     * Counts calls of one type between two dates, inclusive, using the size of the result cursor.
     */
    public long getCallCountByTypeAndDate(String excludeNumbers, String type, ArrayList<String> phoneNumberList, String fromDate, String toDate) {
        // "1" leaves the listed numbers out of the count
        String query = excludeNumbers.equals("1") ? "SELECT * FROM CallLog WHERE phone_number NOT IN (" + FormatUtilsKt.joinQuoted(phoneNumberList) + ") AND date BETWEEN ? AND ? AND type = ?" : "SELECT * FROM CallLog WHERE date BETWEEN ? AND ? AND type = ?";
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
     * Counts a number's calls of the type passed as dataTo over all time, matching by substring
     * from seven characters.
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
     * Counts a number's calls of one type in the date range, rechecking each date in Java with
     * inclusive bounds.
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
     * Sets a SIM row's recording flag and window by id, synchronized on the helper. An id of 0 or
     * below does nothing. Enabling without both times throws NullPointerException to the caller
     * before anything is written, and disabling sets both times to NULL. getReadableDatabase
     * normally returns the same writable database, so the update can go through.
     */
    synchronized public void setCallRecordingInfo(int id, boolean isCallRecordingEnable, String startTime, String endTime) {
        if (id > 0) {
            ContentValues values = new ContentValues();
            values.put("is_call_recording", isCallRecordingEnable ? "1" : "0");

            if (isCallRecordingEnable) {
                if (!CallUtils.isBlankText(startTime) && !CallUtils.isBlankText(endTime)) {
                    values.put("call_recording_start_time", startTime);
                    values.put("call_recording_end_time", endTime);
                } else {
                    throw new NullPointerException("Call Recording Error >>> id:=" + id + " >>> isCallRecordingEnable:=" + isCallRecordingEnable + " >>> startTime:=" + startTime + " >>> EndTime:=" + endTime);
                }
            } else {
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
     * Incomplete calls on one exact date, newest first.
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
                    CallLogDetailsItem callLogDetailsItem = CallLogParser.parseCallLogDetail(cursor);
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
     * Sums a number's durations for one type in the date range, with the inclusive Java recheck.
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
     * Updates the SIM row found by its current number. A non-blank new number and name replace the
     * old ones, and the employee code is always rewritten, stored as "" when blank.
     */
    public void updateSimDetails(String simNumber, String name, String newSimNumber, String employeeCode) {
        String message = "updateCustomerInfo: " + employeeCode;
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            if (!CallUtils.isBlankText(newSimNumber)) values.put("sim_number", newSimNumber.trim());
            if (!CallUtils.isBlankText(name)) values.put("name", name.trim());
            if (!CallUtils.isBlankText(employeeCode)) {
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

    /**
     * Third callback given to NullChecksKt.ifCursorNotEmpty by getCompressFailedCalls; it does
     * nothing and returns null in place of Unit.
     */
    private Unit noResult() {
        return null;
    }

    /**
     * Third callback given to NullChecksKt.ifCursorNotEmpty by the three-argument countCallLogs;
     * it leaves the count at 0 and returns null in place of Unit.
     */
    private Unit emptyResult() {
        return null;
    }
}
