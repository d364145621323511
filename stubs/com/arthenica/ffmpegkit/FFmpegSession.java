// Stand-in for com.arthenica.ffmpegkit.FFmpegSession of FFmpegKit (com.arthenica:ffmpeg-kit-audio 4.5, not served).
// A run is done by the system's ffmpeg program (Debian's /usr/bin/ffmpeg, or the one named by the system property
// ffmpeg.path) with the same arguments, instead of the library's bundled native FFmpeg.
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpegSession implements Session {
    private static final AtomicLong ids = new AtomicLong(1);

    private final long sessionId = ids.getAndIncrement();
    private final String[] arguments;
    private final ExecuteCallback executeCallback;
    private volatile String output = "";
    private volatile ReturnCode returnCode;

    FFmpegSession(String[] arguments, ExecuteCallback executeCallback) {
        this.arguments = arguments;
        this.executeCallback = executeCallback;
    }

    long getSessionId() {
        return sessionId;
    }

    /** Runs ffmpeg to its end, then reports the run to the callbacks. */
    void run() {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("ffmpeg.path", "/usr/bin/ffmpeg"));
        command.add("-hide_banner");
        command.add("-nostdin");
        for (String argument : arguments) command.add(argument);
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(bytes);
            }
            returnCode = new ReturnCode(process.waitFor());
            output = bytes.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            returnCode = new ReturnCode(1);
            output = String.valueOf(e);
        }
        LogCallback logs = FFmpegKitConfig.globalLogCallback;
        if (logs != null) {
            for (String line : output.split("\n")) logs.apply(new Log(line));
        }
        if (executeCallback != null) executeCallback.apply(this);
        ExecuteCallback global = FFmpegKitConfig.globalExecuteCallback;
        if (global != null) global.apply(this);
    }

    @Override
    public String getOutput() {
        return output;
    }

    @Override
    public ReturnCode getReturnCode() {
        return returnCode;
    }
}
