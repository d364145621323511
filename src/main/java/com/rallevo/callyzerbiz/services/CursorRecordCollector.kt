/*
 * Callback that appends the records finder.readRecordsFromCursor reads from the given cursor,
 * limited by minTime, to the shared records list.
 */
package com.rallevo.callyzerbiz.services

import android.database.Cursor

class CursorRecordCollector(
    private val records: MutableList<CallRecordingFinder.DocumentInfo>,
    private val finder: CallRecordingFinder,
    private val minTime: Long,
) : (Cursor) -> Unit {
    override fun invoke(dataCursor: Cursor) {
        records.addAll(finder.readRecordsFromCursor(dataCursor, minTime))
    }
}
