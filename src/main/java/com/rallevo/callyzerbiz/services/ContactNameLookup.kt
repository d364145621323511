/*
 * Scans a contacts cursor for the first row whose number matches the call log's number and whose
 * display name survives ApplyContactNameFallback, then writes that name into the shared
 * contactName reference. The loop reads the current row before moving, so the caller must pass a
 * cursor already positioned on a row. A name present in contactName after the scan is also logged
 * through ErrorLogger.
 */
package com.rallevo.callyzerbiz.services

import android.database.Cursor
import android.telephony.PhoneNumberUtils
import app.model.CallLogDetailsItem
import app.call.util.hasContent
import app.call.util.ifTrue
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import kotlin.jvm.internal.Ref

class ContactNameLookup(
    private val callLog: CallLogDetailsItem,
    private val contactName: Ref.ObjectRef<String?>,
    private val finder: CallRecordingFinder,
) : (Cursor) -> Unit {
    override fun invoke(dataCursor: Cursor) {
        // Each index is -1 when the cursor lacks that column, and that column is then read as null
        // on every row.
        val numberIndex = dataCursor.getColumnIndex("number")
        val normalizedNumberIndex = dataCursor.getColumnIndex("normalized_number")
        val displayNameIndex = dataCursor.getColumnIndex("display_name")
        do {
            val number = if (numberIndex > -1) dataCursor.getString(numberIndex) else null
            val normalizedNumber = if (normalizedNumberIndex > -1) dataCursor.getString(normalizedNumberIndex) else null
            // A row qualifies when its number has content and PhoneNumberUtils.compare treats it
            // as the call log's number; the normalized number alone never decides the outcome.
            if (hasContent(number) &&
                (
                    hasContent(normalizedNumber) && PhoneNumberUtils.compare(number, callLog.phoneNumber) ||
                        PhoneNumberUtils.compare(number, callLog.phoneNumber)
                )
            ) {
                // The candidate lives in its own reference so ApplyContactNameFallback can rewrite
                // a placeholder before it is copied into contactName.
                val candidateName = Ref.ObjectRef<String?>()
                candidateName.element =
                    if (displayNameIndex > -1) {
                        dataCursor.getString(displayNameIndex)
                    } else {
                        null
                    }
                val isValid = hasContent(candidateName.element)
                if (ifTrue(isValid, ApplyContactNameFallback(finder, candidateName))) {
                    contactName.element = candidateName.element
                    break
                }
            }
        } while (dataCursor.moveToNext())
        if (hasContent(contactName.element)) {
            ErrorLogger(
                finder.context,
                "FindCallRecording >>> getNameFromContactTable >>> found name from contact table >>> callLog Number := ${callLog.phoneNumber} >>> found name := ${contactName.element}",
            )
        }
    }
}
