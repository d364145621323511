package com.rallevo.callyzerbiz.services;

import static com.rallevo.callyzerbiz.workmanager.RecordingHost.CLIENT;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.rallevo.callyzerbiz.workmanager.RecordingHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.call.util.CallUtils;

/**
 * Finding each call's recording in the folder the user chose (CallRecordingFinder), behind the
 * recording check: the test's own setup enables recording for the SIM in the app's database.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingFinderTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        RecordingHost.reset(context);
        CallRecordingFinder.Companion.setRunning(false);
    }

    @Test
    public void recordingInTheChosenFolderIsMatchedToItsCallAndItsPathStored() throws Exception {
        RecordingHost.enableRecording(context);
        long start = RecordingHost.minutesAgo(30);
        int id = RecordingHost.addCall(context, start, 40);
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date(start));
        File dir = new File(context.getFilesDir(), "CallRecordings");
        File other = new File(dir, "Call_9822200011_" + stamp + ".wav");
        File recording = new File(dir, "Call_" + CLIENT + "_" + stamp + ".wav");
        RecordingHost.writeTone(other);
        RecordingHost.writeTone(recording);
        other.setLastModified(start + 50_000);
        recording.setLastModified(start + 42_000);
        Uri folder = RecordingHost.chooseFolder(context, dir);

        CallUtils.syncCallRecordings(context);
        RecordingHost.await("the recording's path", () -> !CallUtils.isBlankText(RecordingHost.row(context, id, "cr_source_path")));

        assertEquals(DocumentsContract.buildDocumentUriUsingTree(folder, recording.getName()).toString(),
                RecordingHost.row(context, id, "cr_source_path"));
        assertEquals("NOT_FOUND", RecordingHost.row(context, id, "cr_sync_status"));
    }
}
