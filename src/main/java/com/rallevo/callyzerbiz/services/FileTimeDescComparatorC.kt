package com.rallevo.callyzerbiz.services

import androidx.documentfile.provider.DocumentFile
import java.util.Comparator

/**
 * Descending order of lastModified(); right is compared against left.
 */
class FileTimeDescComparatorC<T> : Comparator<DocumentFile> {
    override fun compare(
        left: DocumentFile,
        right: DocumentFile,
    ): Int = compareValues(right.lastModified(), left.lastModified())
}
