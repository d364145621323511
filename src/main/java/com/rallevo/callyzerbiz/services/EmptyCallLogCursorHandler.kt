/*
 * Callback run when the call-log cursor has no rows. It only writes a log entry through
 * ErrorLogger that contains the call log, and leaves both the call log and the cursor untouched.
 */
package com.rallevo.callyzerbiz.services

import android.database.Cursor
import app.model.CallLogDetailsItem
import com.rallevo.callyzerbiz.Exception.ErrorLogger

class EmptyCallLogCursorHandler(
    private val callLog: CallLogDetailsItem,
    private val finder: CallRecordingFinder,
) : (Cursor) -> Unit {
    override fun invoke(callLogCursor: Cursor) {
        "getNameFromCallLogTable: cursor is empty >>> callLog := $callLog"
        ErrorLogger(
            finder.context,
            "FindCallRecording >>> getNameFromCallLogTable >>> callLog cursor is empty >>> callLog := $callLog",
        )
    }
}
