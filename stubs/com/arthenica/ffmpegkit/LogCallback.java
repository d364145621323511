// Stand-in for com.arthenica.ffmpegkit.LogCallback of FFmpegKit (com.arthenica:ffmpeg-kit-audio 4.5, not served):
// receives each log line of an FFmpeg run.
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
