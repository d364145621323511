package com.rallevo.callyzerbiz.workmanager

import com.arthenica.ffmpegkit.Session
import com.arthenica.ffmpegkit.ExecuteCallback

/**
 * Empty callback passed where a callback is required but its events are not needed.
 */
object NoOpExecuteCallback : ExecuteCallback {
    override fun apply(session: Session?) {
    }
}
