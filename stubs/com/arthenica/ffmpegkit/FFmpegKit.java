// Stand-in for com.arthenica.ffmpegkit.FFmpegKit of FFmpegKit (com.arthenica:ffmpeg-kit-audio 4.5, not served): runs
// an FFmpeg command line, here through the system's ffmpeg program (see FFmpegSession).
package com.arthenica.ffmpegkit;

public class FFmpegKit {
    private FFmpegKit() {
    }

    /** Runs the command on a background thread; executeCallback is called when it has finished. */
    public static FFmpegSession executeAsync(String command, ExecuteCallback executeCallback) {
        FFmpegSession session = new FFmpegSession(FFmpegKitConfig.parseArguments(command), executeCallback);
        Thread thread = new Thread(session::run, "ffmpeg-kit-" + session.getSessionId());
        thread.start();
        return session;
    }
}
