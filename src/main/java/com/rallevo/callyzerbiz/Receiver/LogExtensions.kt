package com.rallevo.callyzerbiz.Receiver

import android.util.Log

/**
 * Logs the message as an error under this text as its tag (tag.logE("...")).
 */
fun String.logE(message: String) {
    Log.e(this, message)
}
