package com.rallevo.callyzerbiz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Receiver.BgTestHost;
import com.rallevo.callyzerbiz.workmanager.RecordingHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import server.BackendServer;

/**
 * A recording another app shares with this one (the intent the manifest answers), behind the
 * recording check (the test's own setup enables it for the SIM): the call made at the time its file
 * name gives is listed, and the one picked gets the file as its recording.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingAttachTest {
    private Context context;
    private BackendServer server;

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
    public void sharedRecordingIsAttachedToThePickedCall() throws Exception {
        long start = RecordingHost.minutesAgo(30);
        int id = RecordingHost.addCall(context, start, 40);
        File file = new File(new File(context.getFilesDir(), "Shared"),
                "Recording_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date(start)) + ".wav");
        RecordingHost.writeTone(file);
        Uri shared = DocumentsContract.buildDocumentUriUsingTree(RecordingHost.chooseFolder(context, file.getParentFile()), file.getName());

        Intent send = new Intent(Intent.ACTION_SEND).setType("audio/x-wav").putExtra(Intent.EXTRA_STREAM, shared);
        List<ResolveInfo> answers = context.getPackageManager().queryIntentActivities(send, 0);
        assertEquals(1, answers.size());
        assertEquals(CallRecordingAttachActivity.class.getName(), answers.get(0).activityInfo.name);
        CallRecordingAttachActivity attach = Robolectric.buildActivity(CallRecordingAttachActivity.class,
                send.setClassName(context, answers.get(0).activityInfo.name)).setup().get();

        RecyclerView calls = attach.findViewById(R.id.rvAttachCallHistory);
        RecordingHost.await("the call at the recording's time", () -> calls.getChildCount() == 1);
        calls.getChildAt(0).performClick();

        assertTrue(attach.isFinishing());
        RecordingHost.await("the recording stored on the call", () -> shared.toString().equals(RecordingHost.row(context, id, "cr_source_path")));
        RecordingHost.await("the call's update broadcast", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.biz.call_recording.update".equals(i.getAction()) && String.valueOf(id).equals(i.getStringExtra("id"))));
        // queued for compression like a recording the app found itself
        RecordingHost.await("the compressed recording", () -> !app.call.util.CallUtils.isBlankText(RecordingHost.row(context, id, "cr_compress_path")));
    }
}
