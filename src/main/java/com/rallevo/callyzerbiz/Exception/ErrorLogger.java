package com.rallevo.callyzerbiz.Exception;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends diagnostic lines (time, message, stack trace) to LOGS.txt in the app's external files
 * directory, the file FileUploadService mails. Creating an ErrorLogger writes one entry.
 * Statics without a Context write through the application context kept from the last call that
 * had one; before any such call they go to Logcat only.
 */
public class ErrorLogger {
    public static final String FILE_NAME = "LOGS.txt";
    private static final String TAG = "ErrorLogger";
    private static Context appContext;

    public ErrorLogger(Context context, String message) {
        write(context, message, null, false);
    }

    public ErrorLogger(Context context, Throwable throwable) {
        write(context, null, throwable, true);
    }

    public static void logException(Throwable throwable) {
        write(null, null, throwable, true);
    }

    public static void logException(Context context, String message, Throwable throwable) {
        write(context, message, throwable, true);
    }

    /** withTrace: the stack trace is written too, otherwise only the throwable's own text. */
    public static void logException(Context context, Throwable throwable, boolean withTrace) {
        write(context, null, throwable, withTrace);
    }

    /** withTrace: the stack trace is written too, otherwise only the throwable's own text. */
    public static void reportException(Context context, String message, Throwable throwable, boolean withTrace) {
        write(context, message, throwable, withTrace);
    }

    public static void logError(String message, Throwable throwable) {
        write(null, message, throwable, true);
    }

    /** A failed web request: its URL, what failed and the server's answer. */
    public static void webApiLog(Context context, String url, String message, String response) {
        write(context, message + " >>> url := " + url + " >>> response := " + response, null, false);
    }

    public static File getLogFile(Context context) {
        return new File(context.getExternalFilesDir(null), FILE_NAME);
    }

    private static synchronized void write(Context context, String message, Throwable throwable, boolean withTrace) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        StringBuilder entry = new StringBuilder();
        entry.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
        if (message != null) {
            entry.append(' ').append(message);
        }
        if (throwable != null) {
            if (withTrace) {
                StringWriter trace = new StringWriter();
                throwable.printStackTrace(new PrintWriter(trace));
                entry.append('\n').append(trace);
            } else {
                entry.append(' ').append(throwable);
            }
        }
        String line = entry.toString();
        Log.e(TAG, line);
        Context target = context != null ? context : appContext;
        if (target == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(getLogFile(target), true)) {
            writer.write(line);
            if (!line.endsWith("\n")) {
                writer.write('\n');
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot write " + FILE_NAME, e);
        }
    }
}
