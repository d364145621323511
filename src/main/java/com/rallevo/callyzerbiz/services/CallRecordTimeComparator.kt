/*
 * Sorts DocumentInfo entries newest first: second's lastModified is compared before first's, so a
 * larger timestamp orders earlier.
 */
package com.rallevo.callyzerbiz.services

import java.util.Comparator

class CallRecordTimeComparator<T> : Comparator<CallRecordingFinder.DocumentInfo> {
    override fun compare(
        first: CallRecordingFinder.DocumentInfo,
        second: CallRecordingFinder.DocumentInfo,
    ): Int = compareValues(second.lastModified, first.lastModified)
}
