package com.rallevo.callyzerbiz.workmanager

import com.arthenica.ffmpegkit.h_2
import com.arthenica.ffmpegkit.i_2

/**
 * Empty callback passed where a callback is required but its events are not needed.
 */
object NoOpExecuteCallback : i_2 {
    override fun a(session: h_2?) {
    }
}
