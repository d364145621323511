/*
 * Checks the device's API level against a given SDK level, at or above it and strictly below it.
 */
package app.call.util

object BuildVersion {
    fun isAtLeastSdk(sdkVersion: Int): Boolean {
        return android.os.Build.VERSION.SDK_INT >= sdkVersion
    }

    fun isBelowSdk(sdkVersion: Int): Boolean {
        return android.os.Build.VERSION.SDK_INT < sdkVersion
    }
}
