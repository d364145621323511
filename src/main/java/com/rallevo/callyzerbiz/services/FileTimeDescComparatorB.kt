package com.rallevo.callyzerbiz.services

import androidx.documentfile.provider.DocumentFile
import java.util.Comparator

/**
 * Sorts in descending order of lastModified(), because second is compared before first.
 */
class FileTimeDescComparatorB<T> : Comparator<DocumentFile> {
    override fun compare(
        first: DocumentFile,
        second: DocumentFile,
    ): Int = compareValues(second.lastModified(), first.lastModified())
}
