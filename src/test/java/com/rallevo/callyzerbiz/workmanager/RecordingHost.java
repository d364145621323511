package com.rallevo.callyzerbiz.workmanager;

import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import androidx.work.WorkManager;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import com.rallevo.callyzerbiz.Receiver.BgTestHost;
import server.BackendServer;

import app.call.util.AppPreferences;
import app.dialer.HistoryHost;
import app.calllog.db.CallLogDbHelper;
import app.model.CallLogDetailsItem;
import app.model.SimDetails;

/**
 * The host's part for the call-recording tests, and no more: a SIM whose recording module the
 * test's own setup enables in the app's database (the stand-in never grants it), one call on it,
 * the recordings folder the user chose (a document tree served by a small DocumentsProvider over a
 * temporary directory, as the phone's storage would), a recording file (a WAV tone) and polling.
 */
public final class RecordingHost {

    public static final String CLIENT = "9812345670";
    public static final String FOLDER_AUTHORITY = "com.rallevo.callyzerbiz.test.recordings";
    static final SimpleDateFormat DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    private RecordingHost() {
    }

    /**
     * Fresh app singletons (HistoryHost.reset), empty recording queues and WorkManager started for
     * this test's application (BgTestHost.startWorkManager).
     */
    public static void reset(Context context) throws Exception {
        HistoryHost.reset();
        // at once, so that no late thread of an earlier test opens them with its application
        CallLogDbHelper.getInstance(context);
        AppPreferences.getInstance(context);
        CompressManager.Companion.getCompressList().clear();
        Field uploadList = CallRecordingUploadManager.class.getDeclaredField("uploadList");
        uploadList.setAccessible(true);
        ((List<?>) uploadList.get(null)).clear();
        BgTestHost.startWorkManager(context);
    }

    /**
     * The test's own setup: the SIM connected at the stand-in and in the app, the recording module on
     * for this phone and recording enabled on the SIM for the last and next day. (Not
     * BgTestHost.connectSim: with its active subscription and app status the call row offers no download.)
     */
    public static void enableRecording(Context context, BackendServer server) {
        server.registerDevice(BgTestHost.COMPANY, BgTestHost.SIM, "Ravi Kumar");
        AppPreferences.getInstance(context).saveString("company_code", BgTestHost.COMPANY);
        AppPreferences.getInstance(context).setCallRecordingAvailable(true);
        long now = System.currentTimeMillis();
        SimDetails sim = new SimDetails();
        sim.setCarrierName("Jio");
        sim.setPhoneNumber(BgTestHost.SIM);
        sim.setCountryCode(91);
        sim.setSlot(0);
        sim.setIccId("89910000000000000001");
        sim.setSimSubscriptionId(1);
        sim.setUserName("Ravi Kumar");
        sim.setCompanyCode(BgTestHost.COMPANY);
        sim.setWebCustomerName("Acme");
        sim.setConnect(true);
        sim.setSubscriptionStartTime(DATE_TIME.format(new Date(now - 86_400_000L)));
        sim.setSubscriptionEndTime(DATE_TIME.format(new Date(now + 86_400_000L)));
        sim.setCallRecordingEnable(true);
        sim.setCallRecordingStartDateTime(DATE_TIME.format(new Date(now - 86_400_000L)));
        sim.setCallRecordingEndDateTime(DATE_TIME.format(new Date(now + 86_400_000L)));
        CallLogDbHelper.getInstance(context).saveSimDetails(sim);
    }

    /** One answered outgoing call to CLIENT on the SIM, started at start (whole seconds); its row id. */
    public static int addCall(Context context, long start, int seconds) {
        String dateTime = DATE_TIME.format(new Date(start));
        CallLogDetailsItem item = HistoryHost.call("Asha", CLIENT, "Outgoing", dateTime.substring(0, 10),
                dateTime.substring(11, 16), dateTime.substring(11), String.valueOf(seconds));
        item.setLead(1);
        CallLogDbHelper db = CallLogDbHelper.getInstance(context);
        db.insertCallLogs(new ArrayList<>(List.of(item)));
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT id FROM CallLog WHERE phone_number = ? AND date_time = ?",
                new String[]{CLIENT, dateTime})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Waits until the recording work a test started ("CompressWork", "UploadWork") has finished, so
     * that none of it runs on into the next test.
     */
    public static void settle(Context context) throws Exception {
        WorkManager work = WorkManager.getInstance(context);
        await("the recording work", () -> {
            try {
                for (String name : new String[]{"CompressWork", "UploadWork"}) {
                    for (androidx.work.WorkInfo info : work.getWorkInfosForUniqueWork(name).get()) {
                        if (!info.getState().isFinished()) return false;
                    }
                }
                return true;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** A column of the call's row in the app's database. */
    public static String row(Context context, int id, String column) {
        try (Cursor c = CallLogDbHelper.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT " + column + " FROM CallLog WHERE id = ?", new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A start time in whole seconds, the given minutes ago. */
    public static long minutesAgo(int minutes) {
        return (System.currentTimeMillis() - minutes * 60_000L) / 1000 * 1000;
    }

    /** Two seconds of a 440 Hz tone, 8 kHz mono 16-bit PCM in a WAV file. */
    public static void writeTone(File file) throws IOException {
        int rate = 8000, samples = rate * 2;
        ByteBuffer data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) data.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000));
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(data.array());
        }
    }

    /** True when the bytes start an MP3 stream (an ID3 tag or an MPEG audio frame). */
    public static boolean isMp3(byte[] bytes) {
        return bytes.length > 3 && ((bytes[0] == 'I' && bytes[1] == 'D' && bytes[2] == '3')
                || ((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xE0) == 0xE0));
    }

    /**
     * The recordings folder the user chose in the settings: a document tree over dir, with the
     * persisted read grant the folder picker gives. Returns the tree's uri.
     */
    public static Uri chooseFolder(Context context, File dir) {
        RecordingFolder.dir = dir;
        Robolectric.setupContentProvider(RecordingFolder.class, FOLDER_AUTHORITY);
        Uri tree = DocumentsContract.buildTreeDocumentUri(FOLDER_AUTHORITY, RecordingFolder.ROOT);
        context.grantUriPermission(context.getPackageName(), tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        AppPreferences.getInstance(context).saveString("call_record_folder", tree.toString());
        return tree;
    }

    /** Idles the main looper (where Volley and broadcasts deliver) until done, or fails after 60 s. */
    public static void await(String what, BooleanSupplier done) {
        if (!HistoryHost.waitFor(done)) fail("timed out waiting for " + what);
    }

    public static byte[] read(File file) throws IOException {
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    /**
     * The phone's storage as a document tree (the DocumentsContract uris of one directory's files,
     * read only). A plain provider: Robolectric calls providers with the query form that
     * DocumentsProvider refuses.
     */
    public static class RecordingFolder extends ContentProvider {
        static final String ROOT = "recordings";
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String[] columns = projection != null ? projection : new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED, DocumentsContract.Document.COLUMN_SIZE,
                    DocumentsContract.Document.COLUMN_FLAGS};
            MatrixCursor cursor = new MatrixCursor(columns);
            if (uri.getPath().endsWith("/children")) {
                File[] files = dir.listFiles();
                if (files != null) for (File f : files) addRow(cursor, f.getName());
            } else {
                addRow(cursor, DocumentsContract.getDocumentId(uri));
            }
            return cursor;
        }

        private void addRow(MatrixCursor cursor, String documentId) {
            boolean root = ROOT.equals(documentId);
            File file = root ? dir : new File(dir, documentId);
            if (!file.exists()) return;
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, documentId);
            row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, file.getName());
            row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, root ? DocumentsContract.Document.MIME_TYPE_DIR : mimeType(file));
            row.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, file.lastModified());
            row.add(DocumentsContract.Document.COLUMN_SIZE, file.length());
            row.add(DocumentsContract.Document.COLUMN_FLAGS, 0);
        }

        private static String mimeType(File file) {
            return file.getName().endsWith(".mp3") ? "audio/mpeg" : "audio/x-wav";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return mimeType(new File(dir, DocumentsContract.getDocumentId(uri)));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
