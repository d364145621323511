package com.rallevo.callyzerbiz.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The phone's own call log and contacts, which Robolectric does not have: two small SQLite-backed
 * providers registered under the platform authorities ("call_log", "com.android.contacts"). Test
 * host only; the start-flow, call-log and background-work tests share it.
 */
public final class DeviceProviders {

    private DeviceProviders() {
    }

    /** content://call_log/calls: one table "calls" with the CallLog.Calls columns the app reads. */
    public static class CallLogProvider extends ContentProvider {
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, type INTEGER,"
                    + " date INTEGER, duration INTEGER, subscription_id TEXT, features INTEGER DEFAULT 0, countryiso TEXT,"
                    + " last_modified INTEGER, subscription_component_name TEXT)");
            return true;
        }

        public static void install() {
            Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        }

        /** Adds one call made on the SIM whose subscription id is given, at the given time, in the given country. */
        public static void addCall(String name, String number, int type, long date, int duration, String subscriptionId, String countryIso) {
            ContentValues v = new ContentValues();
            v.put("name", name);
            v.put("number", number);
            v.put("type", type);
            v.put("date", date);
            v.put("duration", duration);
            v.put("subscription_id", subscriptionId);
            v.put("countryiso", countryIso);
            v.put("last_modified", date);
            v.put("subscription_component_name", "com.android.phone/com.android.services.telephony.TelephonyConnectionService");
            db.insert("calls", null, v);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** content://com.android.contacts/data/phones: display_name, data1 (the number), photo_uri. */
    public static class ContactsProvider extends ContentProvider {
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, data1 TEXT, photo_uri TEXT)");
            return true;
        }

        static void addContact(String name, String number) {
            ContentValues v = new ContentValues();
            v.put("display_name", name);
            v.put("data1", number);
            db.insert("phones", null, v);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (projection != null && projection.length == 1 && "_count".equals(projection[0])) {
                MatrixCursor c = new MatrixCursor(new String[]{"_count"});
                c.addRow(new Object[]{android.database.DatabaseUtils.queryNumEntries(db, "phones")});
                return c;
            }
            return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
