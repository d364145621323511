package com.rallevo.callyzerbiz.services

import androidx.documentfile.provider.DocumentFile
import java.util.Comparator

/**
 * Orders documents by lastModified() in descending order, because the arguments are swapped: the larger value
 * sorts first.
 */
class FileTimeDescComparatorA<T> : Comparator<DocumentFile> {
    override fun compare(
        leftDocument: DocumentFile,
        rightDocument: DocumentFile,
    ): Int = compareValues(rightDocument.lastModified(), leftDocument.lastModified())
}
