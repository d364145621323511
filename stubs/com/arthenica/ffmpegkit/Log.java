// Stand-in for com.arthenica.ffmpegkit.Log of FFmpegKit (com.arthenica:ffmpeg-kit-audio 4.5, not served): one log line
// of an FFmpeg run.
package com.arthenica.ffmpegkit;

public class Log {
    private final String message;

    Log(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
