// Stand-in for com.arthenica.ffmpegkit.ReturnCode of FFmpegKit (com.arthenica:ffmpeg-kit-audio 4.5, not served): the
// exit code of an FFmpeg run (0 success).
package com.arthenica.ffmpegkit;

public class ReturnCode {
    public static final int SUCCESS = 0;

    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == SUCCESS;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
