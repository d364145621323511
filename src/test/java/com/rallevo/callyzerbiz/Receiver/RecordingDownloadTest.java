package com.rallevo.callyzerbiz.Receiver;

import static com.rallevo.callyzerbiz.workmanager.RecordingHost.COMPANY_CODE;
import static com.rallevo.callyzerbiz.workmanager.RecordingHost.SIM;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;

import com.rallevo.callyzerbiz.workmanager.RecordingHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.api.CallSyncApi;
import app.call.util.AppPreferences;
import app.call.util.CallUtils;
import app.call.util.NestedCallAdapter;
import app.calllog.db.CallLogDbHelper;
import app.model.CallLogDetailsItem;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import server.BackendServer;

/**
 * Downloading a call's recording from the cloud storage (the stand-in's) back to the phone, as the
 * call row's download action does: the url is checked, DownloadManager fetches the file and
 * DownloadReceiver stores its path on the call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingDownloadTest.HostDownloadManager.class)
public class RecordingDownloadTest {
    private Context context;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        RecordingHost.reset(context);
        RecordingHost.enableRecording(context);
        server = BackendServer.start(0);
        System.setProperty("backend.url", server.baseUrl());
        server.registerDevice(COMPANY_CODE, SIM, "Ravi Kumar");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("backend.url");
    }

    @Test
    public void recordingAtTheStandInIsDownloadedForItsCall() throws Exception {
        int id = RecordingHost.addCall(context, RecordingHost.minutesAgo(20), 40);
        CallLogDetailsItem callLog = CallLogDbHelper.getInstance(context).getCallLogById(String.valueOf(id));
        String fileName = CallUtils.buildAudioFileName(callLog);
        File tone = new File(context.getFilesDir(), fileName);
        RecordingHost.writeTone(tone);
        String url = uploadToStandIn(COMPANY_CODE + "/" + SIM + "/" + callLog.formatDateTime("yyyyMMdd") + "/" + fileName, tone);
        callLog.setCrWebPath(url);
        context.registerReceiver(new DownloadReceiver(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Object> connectable = executor.submit(() -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> CallSyncApi.INSTANCE.checkDownloadUrlConnectable(context, url, continuation)));
        RecordingHost.await("the url check", connectable::isDone);
        executor.shutdown();
        assertEquals(true, connectable.get());
        File target = new File(context.getExternalFilesDir(null), "AudioConverter/Download/" + fileName);
        callLog.setCrSourcePath(target.getPath());
        long downloadId = NestedCallAdapter.INSTANCE.enqueueDownload(context, url, fileName);
        AppPreferences.getInstance(context).putDownloadRequest(downloadId, callLog);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(downloadId > -1);
        assertArrayEquals(RecordingHost.read(tone), RecordingHost.read(target));
        assertEquals(target.getPath(), RecordingHost.row(context, id, "cr_source_path"));
    }

    /** Puts the file into the stand-in's storage the way the storage's API takes an upload; its download url. */
    private String uploadToStandIn(String name, File file) throws Exception {
        OkHttpClient http = new OkHttpClient();
        String account;
        try (Response r = http.newCall(new Request.Builder().url(server.baseUrl() + "/b2api/v2/b2_authorize_account").build()).execute()) {
            account = new org.json.JSONObject(r.body().string()).getString("authorizationToken");
        }
        org.json.JSONObject upload;
        try (Response r = http.newCall(new Request.Builder().url(server.baseUrl() + "/b2api/v2/b2_get_upload_url")
                .header("Authorization", account)
                .post(RequestBody.create("{\"bucketId\":\"audios\"}", MediaType.parse("application/json"))).build()).execute()) {
            upload = new org.json.JSONObject(r.body().string());
        }
        try (Response r = http.newCall(new Request.Builder().url(upload.getString("uploadUrl"))
                .header("Authorization", upload.getString("authorizationToken")).header("X-Bz-File-Name", name)
                .post(RequestBody.create(file, MediaType.parse("audio/mpeg"))).build()).execute()) {
            assertTrue(r.isSuccessful());
        }
        return server.baseUrl() + "/file/audios/" + name;
    }

    /**
     * The phone's download service, which Robolectric lacks: a request is fetched at once to its
     * destination, and the app is told that it is complete, as the system does.
     */
    @Implements(DownloadManager.class)
    public static class HostDownloadManager {
        private static final Map<Long, Integer> statuses = new HashMap<>();
        private static long lastId;

        @Implementation
        protected long enqueue(DownloadManager.Request request) throws Exception {
            long id = ++lastId;
            int status = DownloadManager.STATUS_FAILED;
            HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
            if (connection.getResponseCode() == 200) {
                File destination = new File(shadowOf(request).getDestination().getPath());
                destination.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(destination)) {
                    in.transferTo(out);
                }
                status = DownloadManager.STATUS_SUCCESSFUL;
            }
            statuses.put(id, status);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            return id;
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_TITLE});
            for (long id : shadowOf(query).getIds()) {
                if (statuses.containsKey(id)) cursor.addRow(new Object[]{id, statuses.get(id), ""});
            }
            return cursor;
        }
    }
}
