/*
 * Post-processes a successful call-log sync on a background thread. run checks that the server
 * result carries errorCode "-1", stores the success time, cancels a notification and calls
 * syncCallLogs. That method reads the result's data object and walks the uploaded callRecords: it
 * updates last-call times in CallLogDbHelper, hands records with call logs to LeadParser, and
 * calls catchBlock on each call-log entry to delete compressed recordings the server marked
 * successful. Errors are returned as values rather than thrown, and run only prints and logs them.
 */
package app.api

import android.content.Context
import android.content.Intent
import app.calllog.db.CallLogDbHelper
import app.model.CallLogDetailsItem
import app.parser.LeadParser
import app.call.util.AppConstants
import app.call.util.AppPreferences
import app.call.util.CallUtils
import app.call.util.DateUtils
import app.call.util.NotificationHelper
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import com.rallevo.callyzerbiz.services.SyncHistoryService
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class SyncCallLogRunnable(
    private val syncResult: JSONObject?,
    private val context: Context,
    private val callRecords: JSONArray
) : Runnable {

    override fun run() {
        // Only a result whose errorCode reads as "-1" continues. A null result, a missing or
        // JSON-null errorCode, or any other code such as "0" returns at once, which lets
        // syncCallLogs assume syncResult is non-null.
        if (syncResult == null || syncResult.isNull("errorCode") || syncResult.getString(
                "errorCode"
            ) != "-1"
        ) return

        // The time is stored before any call-log processing, so it is recorded even if
        // syncCallLogs later returns an error.
        AppPreferences.getInstance(context).saveLong(
            "sync_success_time",
            DateUtils.currentMillis()
        )
        try {
            // A failure to cancel the notification is printed and does not stop the call-log
            // processing.
            NotificationHelper.cancelNotification(context, 246)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // syncCallLogs reports a failure by returning the exception; a non-null result is printed
        // and logged here, and the run ends.
        val syncError = syncCallLogs()
        if (syncError != null) {
            syncError.printStackTrace()
            ErrorLogger(context, "ApiCallServices >> syncCallLog onSuccess >> ${syncError.message}")
            return
        }
    }

    private fun syncCallLogs(): Exception? {
        return try {
            // A missing or non-object data field throws here; the outer catch returns it as the
            // error.
            val dataObject = syncResult!!.get("data") as JSONObject
            var isLead: Boolean
            var leadName = JSONObject()
            // Without a leadName these stay an empty object and an empty array. With one, names()
            // gives its keys, or null when it is empty, so invalidLead may reach LeadParser as
            // null.
            var invalidLead: JSONArray? = JSONArray()
            var jsonDuplicateMobileNum = JSONObject()
            if (dataObject.has("leadName") && !dataObject.isNull("leadName")) {
                leadName = dataObject.getJSONObject("leadName")
                invalidLead = leadName.names()
            }
            if (dataObject.has("duplicateCalls") && !dataObject.isNull("duplicateCalls")) {
                jsonDuplicateMobileNum = dataObject.getJSONObject("duplicateCalls")
            }
            if (dataObject.has("invalidCalls") && !dataObject.isNull("invalidCalls")) {
                // invalidCalls is only logged, and only when its object has at least one key; it
                // does not affect the loop below.
                val invalidMobileArray = dataObject.getJSONObject("invalidCalls").names()
                if (invalidMobileArray != null) {
                    ErrorLogger(context, "InvalidCalls >>> ${dataObject.get("invalidCalls")}")
                }
            }
            // isLead is overwritten for each record that reaches LeadParser, so the broadcast
            // below follows the last such record. For example, if record 1 returns true and record
            // 2 returns false, no callLogs update broadcast is sent.
            isLead = false
            for (i in 0..<callRecords.length()) {
                try {
                    val callLog = callRecords.getJSONObject(i)
                    // A record with no mobile key or an empty mobile string is skipped entirely,
                    // together with its call logs.
                    if (callLog.has("mobile") && callLog.getString("mobile").isNotEmpty()) {
                        if (dataObject.has("lastCallTime") && !dataObject.isNull("lastCallTime")) {
                            val lastCallObject = dataObject.getJSONObject("lastCallTime")
                            // If the context is a SyncHistoryService whose fromScreen is true, no
                            // last-call time is written. Otherwise, a non-empty time listed under
                            // the record's mobile number is stored for that number.
                            if ((context !is SyncHistoryService || !context.fromScreen) &&
                                lastCallObject.has(callLog.getString("mobile")) &&
                                lastCallObject.getString(callLog.getString("mobile")) != ""
                            ) {
                                ErrorLogger(
                                    context,
                                    "ApiCallService >>> last call log time number is ${
                                        callLog.getString(
                                            "mobile"
                                        )
                                    } and dateTime is ${
                                        lastCallObject.getString(
                                            callLog.getString(
                                                "mobile"
                                            )
                                        )
                                    }"
                                )
                                CallLogDbHelper.getInstance(context).updateLastCallSync(
                                    callLog.getString("mobile"),
                                    lastCallObject.getString(callLog.getString("mobile"))
                                )
                            }
                        }

                        // This uses has, so a leadName present as JSON null still lets records
                        // reach LeadParser, with the empty defaults set above.
                        if (dataObject.has("leadName") && callLog.has("callLogs") && !callLog.isNull(
                                "callLogs"
                            )
                        ) {
                            val callLogs = callLog.getJSONArray("callLogs")
                            if (callLogs.length() > 0) {
                                // LeadParser receives the whole data object, the record, and the
                                // duplicate, invalid-lead and lead-name values prepared above.
                                isLead = LeadParser.processLeadOnSyncResponse(
                                    context,
                                    dataObject,
                                    callLog,
                                    jsonDuplicateMobileNum,
                                    invalidLead,
                                    leadName
                                )
                                val appPreferences = AppPreferences.getInstance(context)
                                for (j in 0..<callLogs.length()) {
                                    // catchBlock returns null to go on. A non-null exception
                                    // returns from syncCallLogs at once, skipping the remaining
                                    // entries, the remaining records and the broadcasts.
                                    catchBlock(appPreferences, callLogs, j)?.let { return it }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // An exception in any record stops the loop and is returned, so later records
                    // are not processed and no broadcast is sent.
                    return e
                }
            }

            var error: Exception? = null
            if (isLead) {
                try {
                    context.sendBroadcast(Intent("com.biz.callLogs.update"))
                } catch (e: Exception) {
                    error = e
                }
            }
            // The exclude syncupdate broadcast is sent only when the callLogs update broadcast
            // either was not needed or did not fail.
            if (error == null) {
                try {
                    context.sendBroadcast(Intent("com.biz.exclude.syncupdate"))
                } catch (e: Exception) {
                    error = e
                }
            }
            // Broadcast failures are only printed; syncCallLogs still returns null, so run does
            // not log them.
            error?.let { ex ->
                ex.printStackTrace()
            }
            return null
        } catch (e: Exception) {
            e
        }
    }

    /**
     * Deletes the compressed recording of a successfully synced call log entry.
     *
     * @return an exception that should abort the sync, or null to go on
     */
    private fun catchBlock(appPreferences: AppPreferences, callLogs: JSONArray, j: Int): Exception? {
        val crStatusSuccess = AppConstants.CloudStatus.SUCCESS
        var callRecordMatch: CallLogDetailsItem? = null
        try {
            val callLogRecord = callLogs[j] as JSONObject
            // An entry with a null, blank or non-success syncStatus is skipped by returning null.
            // Only entries whose status equals the success constant's name go on.
            if (callLogRecord.isNull("syncStatus") || CallUtils.isBlankText(
                    callLogRecord.getString(
                        "syncStatus"
                    )
                )
            ) return null
            val syncStatus = callLogRecord.getString("syncStatus")
            if (syncStatus != crStatusSuccess.name) return null

            // A missing callDateTime or toNumber makes getString throw. finishCallRecord then
            // prints it and returns null, so the loop moves on to the next entry.
            val callDateTime = callLogRecord.getString("callDateTime")
            val callTo = callLogRecord.getString("toNumber")
            val dbHelper = CallLogDbHelper.getInstance(context)
            // The local row is looked up by destination number and call time; a null match skips
            // deletion and falls through to the log below.
            callRecordMatch = dbHelper.getCallLogEntry(callTo, callDateTime)
        } catch (e: Exception) {
            return finishCallRecord(e)
        }

        if (callRecordMatch != null) {
            try {
                // Deletion also requires the local row to be marked successful and to have a
                // non-blank compressed path.
                if (callRecordMatch.crSyncStatus == crStatusSuccess.name && !CallUtils.isBlankText(
                        callRecordMatch.crCompressPath
                    )
                ) {
                    // With the external-activity flag on, a source path inside the dialer's files
                    // directory counts as coming from the dialer, and its compressed file is kept.
                    val isFromDialer =
                        appPreferences.getFlag("is_call_recording_attach_through_external_activity") && !CallUtils.isBlankText(
                            callRecordMatch.crSourcePath
                        ) && callRecordMatch.crSourcePath.contains(
                            "com.google.android.dialer.files"
                        )
                    if (!isFromDialer) {
                        val file = File(callRecordMatch.crCompressPath)
                        // A failed delete is only logged; returning null lets the sync go on
                        // either way.
                        if (file.isFile && file.exists() && !file.delete()) ErrorLogger(
                            context,
                            "compress File is not deleted for this callLog:=$callRecordMatch"
                        )
                        return null
                    }
                }
            } catch (e: Exception) {
                // handleDeleteError logs and normally returns null, so a delete failure does not
                // abort the sync.
                return handleDeleteError(e, callRecordMatch)
            }
        }
        // This is reached when no row matched, the row was not eligible, or the file came from the
        // dialer; the message is logged only when the external-activity flag is off.
        try {
            val uploadThroughIntent =
                appPreferences.getFlag("is_call_recording_attach_through_external_activity")
            if (!uploadThroughIntent) {
                ErrorLogger(
                    context,
                    "some wrong to delete compressed file >>> CallLog:=${callRecordMatch ?: "null"}"
                )
            }
        } catch (e: Exception) {
            return handleDeleteError(e, callRecordMatch)
        }
        return null
    }

    /**
     * Logs a failure while deleting the compressed file.
     *
     * @return an exception that should abort the sync, or null to go on
     */
    private fun handleDeleteError(e: Exception, callRecordMatch: CallLogDetailsItem?): Exception? {
        return try {
            e.printStackTrace()
            ErrorLogger.logException(
                context,
                "Exception caught on compress file delete >>> callLog:=$callRecordMatch",
                e
            )
            null
        } catch (e: Exception) {
            // If logging itself throws, that inner exception goes to finishCallRecord, which
            // returns it only if printing its stack trace also throws.
            finishCallRecord(e)
        }
    }

    /**
     * Prints the stack trace of the given exception.
     *
     * @return the exception thrown while printing, if any
     */
    private fun finishCallRecord(e: Exception): Exception? {
        return try {
            e.printStackTrace()
            null
        } catch (e: Exception) {
            e
        }
    }
}
