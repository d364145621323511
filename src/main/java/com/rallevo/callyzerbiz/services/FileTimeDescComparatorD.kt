package com.rallevo.callyzerbiz.services

import androidx.documentfile.provider.DocumentFile
import java.util.Comparator

/**
 * Descending order of lastModified(). Same behaviour as the C variant.
 */
class FileTimeDescComparatorD<T> : Comparator<DocumentFile> {
    override fun compare(
        left: DocumentFile,
        right: DocumentFile,
    ): Int = compareValues(right.lastModified(), left.lastModified())
}
