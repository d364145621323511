package com.rallevo.callyzerbiz.Receiver;

import static com.rallevo.callyzerbiz.workmanager.RecordingHost.CLIENT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;
import com.rallevo.callyzerbiz.workmanager.RecordingHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.adapter.CallPagerAdapter;
import app.call.util.CallUtils;
import app.calllog.db.CallLogDbHelper;
import app.dialer.HistoryHost;
import app.model.CallLogDetailsItem;
import server.BackendServer;
import server.Store;

/**
 * A recording's whole way, behind the recording check (the test's own setup enables it for the
 * SIM): found in the folder the user chose, compressed and uploaded to the cloud storage (the
 * stand-in's) by the app's own work, and, once gone from the phone, downloaded back from the call's
 * row on the home screen: the url is checked, DownloadManager fetches the file and DownloadReceiver
 * stores its path on the call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp", shadows = RecordingDownloadTest.HostDownloadManager.class)
public class RecordingDownloadTest {
    private Context context;
    private BackendServer server;
    private Uri folder;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        RecordingHost.reset(context);
        server = BgTestHost.startServer();
        RecordingHost.enableRecording(context, server);
    }

    @After
    public void tearDown() throws Exception {
        RecordingHost.settle(context);
        server.stop();
        System.clearProperty("backend.url");
    }

    @Test
    public void recordingGoesFromTheFolderToTheStandInAndIsDownloadedBackFromTheCallRow() throws Exception {
        long start = RecordingHost.minutesAgo(30);
        int id = RecordingHost.addCall(context, start, 40);
        recording("9822200011", start, 50_000);
        File recording = recording(CLIENT, start, 42_000);

        // the app looks in the chosen folder; what it finds is compressed and uploaded by its work
        CallUtils.syncCallRecordings(context);
        RecordingHost.await("the upload", () -> "SUCCESS".equals(RecordingHost.row(context, id, "cr_sync_status")));
        assertEquals(1, server.state().files().size());
        Store.StoredFile stored = server.state().files().get(0);
        // the finder matched this call's file, not the other caller's; the work compressed it to MP3
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(folder, recording.getName()).toString(),
                RecordingHost.row(context, id, "cr_source_path"));
        assertTrue("an mp3 made by the converter", RecordingHost.isMp3(stored.bytes) && stored.bytes.length < recording.length());
        // the call keeps the stored file's id, is synced with it, and its row is told to update
        assertEquals(stored.fileId, RecordingHost.row(context, id, "cr_bucket_file_id"));
        RecordingHost.await("the call synced with its recording", () -> server.state().callLogs().stream()
                .anyMatch(c -> stored.fileId.equals(c.bucketFileId)));
        RecordingHost.await("the call's update broadcast", () -> org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().anyMatch(i -> "com.biz.call_recording.update".equals(i.getAction()) && String.valueOf(id).equals(i.getStringExtra("id"))));
        // the recording is no longer on the phone: the call's row offers to download it
        assertTrue(recording.delete());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HistoryHost.home(activity);
        RecyclerView calls = allCalls(activity);
        calls.getChildAt(0).findViewById(R.id.ivCrIcon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecordingHost.await("the download request", () ->
                activity.getString(R.string.call_record_downloading_msg).equals(ShadowToast.getTextOfLatestToast()));
        HostDownloadManager.completeAll();

        CallLogDetailsItem callLog = CallLogDbHelper.getInstance(context).getCallLogById(String.valueOf(id));
        File target = new File(context.getExternalFilesDir(null), "AudioConverter/Download/" + CallUtils.buildAudioFileName(callLog));
        RecordingHost.await("the downloaded path on the call", () -> target.getPath().equals(RecordingHost.row(context, id, "cr_source_path")));
        assertArrayEquals(stored.bytes, RecordingHost.read(target));
    }

    @Test
    public void uploadIsRefusedWhenTheStandInReportsNoSpace() throws Exception {
        server.setStorageQuota(0);
        long start = RecordingHost.minutesAgo(30);
        int id = RecordingHost.addCall(context, start, 40);
        recording(CLIENT, start, 42_000);

        CallUtils.syncCallRecordings(context);
        RecordingHost.await("the refusal", () -> "OUT_OF_SPACE".equals(RecordingHost.row(context, id, "cr_sync_status")));
        assertTrue(server.state().files().isEmpty());
        assertTrue(CallUtils.isBlankText(RecordingHost.row(context, id, "cr_bucket_file_id")));
    }

    /** A recording of the call to number started at start (ended endsAfter ms later) in the folder the user chose. */
    private File recording(String number, long start, int endsAfter) throws Exception {
        File dir = new File(context.getFilesDir(), "CallRecordings");
        File file = new File(dir, "Call_" + number + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date(start)) + ".wav");
        RecordingHost.writeTone(file);
        file.setLastModified(start + endsAfter);
        folder = RecordingHost.chooseFolder(context, dir);
        return file;
    }

    /** The All tab's list of calls, once shown. */
    private static RecyclerView allCalls(MainActivity activity) throws InterruptedException {
        ViewPager pager = activity.findViewById(R.id.tab_view_pager);
        pager.setCurrentItem(0);
        CallPagerAdapter pages = (CallPagerAdapter) pager.getAdapter();
        RecordingHost.await("the calls", () -> {
            Fragment page = pages.getCachedFragment(0);
            RecyclerView list = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.rv_call_history);
            return list != null && list.getAdapter() != null && list.getChildCount() > 0;
        });
        return pages.getCachedFragment(0).requireView().findViewById(R.id.rv_call_history);
    }

    /**
     * The phone's download service, which Robolectric lacks: a request is fetched at once to its
     * destination; completeAll() tells the app that the downloads are done, as the system does later.
     */
    @Implements(DownloadManager.class)
    public static class HostDownloadManager {
        private static final Map<Long, Integer> statuses = new HashMap<>();
        private static long lastId;

        @Implementation
        protected long enqueue(DownloadManager.Request request) throws Exception {
            long id = ++lastId;
            int status = DownloadManager.STATUS_FAILED;
            HttpURLConnection connection = (HttpURLConnection) new URL(org.robolectric.Shadows.shadowOf(request).getUri().toString()).openConnection();
            if (connection.getResponseCode() == 200) {
                File destination = new File(org.robolectric.Shadows.shadowOf(request).getDestination().getPath());
                destination.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(destination)) {
                    in.transferTo(out);
                }
                status = DownloadManager.STATUS_SUCCESSFUL;
            }
            statuses.put(id, status);
            return id;
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_TITLE});
            for (long id : org.robolectric.Shadows.shadowOf(query).getIds()) {
                if (statuses.containsKey(id)) cursor.addRow(new Object[]{id, statuses.get(id), ""});
            }
            return cursor;
        }

        static void completeAll() {
            for (long id : statuses.keySet()) {
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            }
        }
    }
}
