// Stand-in for com.arthenica.ffmpegkit.Session of FFmpegKit (com.arthenica:ffmpeg-kit-audio 4.5, not served): one
// FFmpeg run, its output and its return code.
package com.arthenica.ffmpegkit;

public interface Session {
    String getOutput();

    ReturnCode getReturnCode();
}
