package app.call.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.rallevo.callyzerbiz.Exception.CustomException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.CallLogDetailsItem;
import app.model.CallRecord;

@RunWith(RobolectricTestRunner.class)
public class UtilStoreTest {

    private static CallLogDetailsItem callLog(int recordId, String sourcePath) {
        CallLogDetailsItem item = new CallLogDetailsItem();
        item.setRecordId(recordId);
        item.setCrSourcePath(sourcePath);
        return item;
    }

    /** The dashboard's and reports' period label: the year is written when it is not the current one. */
    @Test
    public void dateRangeLabels() {
        assertEquals("03 to 17 Mar 2023", DateUtils.formatDateRange("2023-03-03", "2023-03-17", "yyyy-MM-dd"));
        assertEquals("27 Feb to 05 Mar 2023", DateUtils.formatDateRange("2023-02-27", "2023-03-05", "yyyy-MM-dd"));
        assertEquals("28 Dec 2023 to 03 Jan 2024", DateUtils.formatDateRange("2023-12-28", "2024-01-03", "yyyy-MM-dd"));
    }

    /** Recordings whose database write failed are kept in preferences until they are written: one entry per call log. */
    @Test
    public void failedRecordingWritesAreKeptOncePerCallLog() throws Exception {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.putDbWriteFailedCallRecord(new CallRecord(callLog(42, "/rec/a.mp3"), null));

        assertTrue(prefs.isFailedCallId("42"));
        assertEquals("/rec/a.mp3", prefs.getFailedCallRecord("42").getCallLog().getCrSourcePath());
        try {
            prefs.putDbWriteFailedCallRecord(new CallRecord(callLog(42, "/rec/b.mp3"), null));
            fail("a second record for the same call log is refused");
        } catch (CustomException expected) {
            assertEquals("/rec/a.mp3", prefs.getFailedCallRecord("42").getCallLog().getCrSourcePath());
        }

        assertTrue(prefs.removeFailedCallRecord("42"));
        assertFalse(prefs.isFailedCallId("42"));
        assertNull(prefs.getFailedCallRecord("42"));
    }

    /** The download queue holds one recording per call log: a new request replaces the earlier one. */
    @Test
    public void downloadQueueKeepsTheLatestRequestPerCallLog() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences prefs = new AppPreferences(context);
        CallLogDetailsItem first = callLog(42, "/rec/a.mp3");
        CallLogDetailsItem second = callLog(43, "/rec/b.mp3");

        prefs.putDownloadRequest(7L, first);
        prefs.putDownloadRequest(7L, second);

        assertFalse(prefs.isQueuedForDownload(first));
        assertTrue(prefs.isQueuedForDownload(second));
        assertEquals(Integer.valueOf(43), prefs.getFirstDownloadEntry(7L).getFirst());
        assertEquals("/rec/b.mp3", prefs.getFirstDownloadEntry(7L).getSecond());

        prefs.removeDownloadRequest(7L);
        assertFalse(prefs.isQueuedForDownload(second));
        assertNull(prefs.getFirstDownloadEntry(7L));
    }
}
