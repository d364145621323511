package com.rallevo.callyzerbiz.Exception;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorLoggerTest {

    /** The app's log lines land in LOGS.txt, the file FileUploadService mails; calls without a Context too. */
    @Test
    public void logLinesGoToTheMailedLogFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File logFile = new File(context.getExternalFilesDir(null), "LOGS.txt");

        new ErrorLogger(context, "PhoneStateReceiver on Receiver called");
        // a context-free call (e.g. from a model or a DB helper catch block) uses the context seen before
        ErrorLogger.logException(new IllegalStateException("cursor closed"));
        // building a CustomException records it as well (callers throw and catch it at once to log)
        try {
            throw new CustomException("phone number not start with plus >> 12345");
        } catch (CustomException ignored) {
        }

        String log = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} PhoneStateReceiver on Receiver called\n.*"));
        assertTrue(log, log.contains("java.lang.IllegalStateException: cursor closed\n\tat "));
        assertTrue(log, log.contains("CustomException: phone number not start with plus >> 12345"));
    }
}
