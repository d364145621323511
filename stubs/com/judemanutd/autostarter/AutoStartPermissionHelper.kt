// Stand-in for com.github.judemanutd:autostarter 1.1.0 (AutoStartPermissionHelper), which no registry serves. The
// library opens a phone maker's own auto-start settings screen (Xiaomi, Oppo, Vivo, ...); no such vendor screen
// exists here, so it reports none and opens nothing. Only the members the app calls.
package com.judemanutd.autostarter

import android.content.Context

class AutoStartPermissionHelper private constructor() {

    /** Opens the vendor's auto-start screen when there is one; returns whether one was found. None here. */
    fun getAutoStartPermission(context: Context, open: Boolean = true, newTask: Boolean = false): Boolean = false

    /** Whether this device has a vendor auto-start screen. None here. */
    fun isAutoStartPermissionAvailable(context: Context, onlyIfSupported: Boolean = false): Boolean = false

    companion object {
        private val myInstance by lazy { AutoStartPermissionHelper() }

        fun getInstance(): AutoStartPermissionHelper = myInstance
    }
}
