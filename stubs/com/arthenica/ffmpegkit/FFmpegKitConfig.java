// Stand-in for com.arthenica.ffmpegkit.FFmpegKitConfig of FFmpegKit (com.arthenica:ffmpeg-kit-audio 4.5, not served):
// the global callbacks every run reports to (log lines, end of a run), the splitting of a command line into arguments,
// and the input parameter for a content uri (the library's "saf:" protocol; here a copy of the content in the app's
// cache, which the ffmpeg program can read).
package com.arthenica.ffmpegkit;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FFmpegKitConfig {
    static volatile LogCallback globalLogCallback;
    static volatile ExecuteCallback globalExecuteCallback;
    private static final AtomicInteger safIds = new AtomicInteger(1);

    private FFmpegKitConfig() {
    }

    public static void enableLogCallback(LogCallback logCallback) {
        globalLogCallback = logCallback;
    }

    public static void enableExecuteCallback(ExecuteCallback executeCallback) {
        globalExecuteCallback = executeCallback;
    }

    /**
     * The input to name in a command for a content uri: here the path of a copy of its content (null when it cannot
     * be read).
     */
    public static String getSafParameterForRead(Context context, Uri uri) {
        File dir = new File(context.getCacheDir(), "ffmpegkit-saf");
        dir.mkdirs();
        String name = uri.getLastPathSegment() == null ? "input" : new File(uri.getLastPathSegment()).getName();
        File copy = new File(dir, safIds.getAndIncrement() + "-" + name.replaceAll("[^A-Za-z0-9._+-]", "_"));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) return null;
            in.transferTo(out);
            return copy.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Splits a command line at spaces; single or double quotes keep a part with spaces together.
     */
    static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean inArgument = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (quote != 0) {
                if (c == quote) quote = 0;
                else current.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
                inArgument = true;
            } else if (c == ' ') {
                if (inArgument) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) arguments.add(current.toString());
        return arguments.toArray(new String[0]);
    }
}
