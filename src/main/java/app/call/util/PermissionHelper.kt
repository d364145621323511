package app.call.util

/**
 * Reads the result map of a multiple-permission request (permission name to granted).
 */
object PermissionHelper {

    /**
     * True when every permission in the result was granted.
     */
    fun isAllGranted(result: Map<String, Boolean>): Boolean = result.values.all { it }
}
