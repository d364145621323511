package com.rallevo.callyzerbiz.workmanager;

import static com.rallevo.callyzerbiz.workmanager.RecordingHost.COMPANY_CODE;
import static com.rallevo.callyzerbiz.workmanager.RecordingHost.SIM;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.call.util.CallUtils;
import app.calllog.db.CallLogDbHelper;
import app.model.CallLogDetailsItem;
import app.model.CallRecord;
import server.BackendServer;
import server.Store;

/**
 * Compressing a call's recording ("CompressWork", through the audio converter) and uploading it
 * to the cloud storage ("UploadWork", the stand-in's), behind the recording check: the test's own
 * setup enables recording for the SIM in the app's database.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private Context context;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        RecordingHost.reset(context);
        RecordingHost.enableRecording(context);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        System.clearProperty("backend.url");
    }

    private void startServer() {
        server = BackendServer.start(0);
        System.setProperty("backend.url", server.baseUrl());
        server.registerDevice(COMPANY_CODE, SIM, "Ravi Kumar");
        AppPreferences.getInstance(context).saveString("company_code", COMPANY_CODE);
    }

    /** A call whose recording was found and compressed, as CompressManager leaves it: queued for upload. */
    private CallRecord compressedRecording(int id) throws Exception {
        CallLogDetailsItem callLog = CallLogDbHelper.getInstance(context).getCallLogById(String.valueOf(id));
        File file = new File(context.getExternalFilesDir(null), "AudioConverter/" + CallUtils.buildAudioFileName(callLog));
        RecordingHost.writeTone(file);
        CallRecord record = new CallRecord(callLog, Uri.fromFile(file));
        record.setCompressAudioFile(file);
        record.setCompressedSize(file.length());
        record.setCompressedFileName(file.getName());
        record.setLocalCompressedPath(file.getAbsolutePath());
        callLog.setCrCompressPath(file.getAbsolutePath());
        callLog.setCrSyncStatus(AppConstants.CloudStatus.NOT_FOUND.name());
        CallLogDbHelper.getInstance(context).updateCallLogForRecord(record);
        CallRecordingUploadManager.Companion.addToUploadList(List.of(record));
        return record;
    }

    @Test
    public void compressWorkConvertsTheRecordingAndQueuesItForUpload() throws Exception {
        int id = RecordingHost.addCall(context, RecordingHost.minutesAgo(20), 40);
        CallLogDetailsItem callLog = CallLogDbHelper.getInstance(context).getCallLogById(String.valueOf(id));
        File source = new File(context.getFilesDir(), "Call_" + RecordingHost.CLIENT + ".wav");
        RecordingHost.writeTone(source);

        CompressManager.Companion.addRecords(List.of(new CallRecord(callLog, Uri.fromFile(source))), false);
        WorkScheduler.INSTANCE.scheduleCompressWork(context);
        RecordingHost.await("the compressed file", () -> !CallUtils.isBlankText(RecordingHost.row(context, id, "cr_compress_path")));

        File compressed = new File(RecordingHost.row(context, id, "cr_compress_path"));
        assertEquals(new File(context.getExternalFilesDir(null), "AudioConverter/" + CallUtils.buildAudioFileName(callLog)), compressed);
        byte[] bytes = RecordingHost.read(compressed);
        assertTrue("an mp3 made by the converter", RecordingHost.isMp3(bytes));
        assertTrue("smaller than the source", bytes.length < source.length());
        assertFalse(WorkManager.getInstance(context).getWorkInfosForUniqueWork("UploadWork").get().isEmpty());
    }

    @Test
    public void uploadWorkStoresTheRecordingAtTheStandInAndUpdatesTheCall() throws Exception {
        startServer();
        int id = RecordingHost.addCall(context, RecordingHost.minutesAgo(20), 40);
        CallRecord record = compressedRecording(id);

        WorkScheduler.INSTANCE.scheduleUploadWork(context);
        RecordingHost.await("the upload", () -> "SUCCESS".equals(RecordingHost.row(context, id, "cr_sync_status")));

        String name = CallUtils.buildCallRecordPath(context, record.getCallLog(), record.getCompressedFileName());
        Store.StoredFile stored = server.state().file(name);
        assertArrayEquals(RecordingHost.read(record.getCompressAudioFile()), stored.bytes);
        assertEquals(stored.fileId, RecordingHost.row(context, id, "cr_bucket_file_id"));
        assertEquals(server.baseUrl() + "/file/audios/" + name, RecordingHost.row(context, id, "cr_web_url"));
        RecordingHost.await("the call synced with its recording", () -> server.state().callLogs().stream()
                .anyMatch(c -> stored.fileId.equals(c.bucketFileId)));
        RecordingHost.await("the call's update broadcast", () -> shadowOf((Application) context).getBroadcastIntents().stream()
                .anyMatch(i -> "com.biz.call_recording.update".equals(i.getAction()) && String.valueOf(id).equals(i.getStringExtra("id"))));
    }

    @Test
    public void uploadIsRefusedWhenTheStandInReportsNoSpace() throws Exception {
        startServer();
        server.setStorageQuota(0);
        int id = RecordingHost.addCall(context, RecordingHost.minutesAgo(20), 40);
        compressedRecording(id);

        WorkScheduler.INSTANCE.scheduleUploadWork(context);
        RecordingHost.await("the refusal", () -> "OUT_OF_SPACE".equals(RecordingHost.row(context, id, "cr_sync_status")));

        assertTrue(server.state().files().isEmpty());
        assertTrue(CallUtils.isBlankText(RecordingHost.row(context, id, "cr_bucket_file_id")));
    }
}
