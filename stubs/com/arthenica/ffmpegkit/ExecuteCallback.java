// Stand-in for com.arthenica.ffmpegkit.ExecuteCallback of FFmpegKit (com.arthenica:ffmpeg-kit-audio 4.5, not served):
// called when an FFmpeg run has finished.
package com.arthenica.ffmpegkit;

public interface ExecuteCallback {
    void apply(Session session);
}
