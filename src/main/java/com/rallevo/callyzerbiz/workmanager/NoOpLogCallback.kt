package com.rallevo.callyzerbiz.workmanager

import com.arthenica.ffmpegkit.Log
import com.arthenica.ffmpegkit.LogCallback

/**
 * Empty log callback that drops every log line it is given.
 */
object NoOpLogCallback : LogCallback {
    override fun apply(data: Log?) {
    }
}
