package com.rallevo.callyzerbiz.workmanager

import com.arthenica.ffmpegkit.p
import com.arthenica.ffmpegkit.q

/**
 * Empty log callback that drops every log line it is given.
 */
object NoOpLogCallback : q {
    override fun a(data: p?) {
    }
}
