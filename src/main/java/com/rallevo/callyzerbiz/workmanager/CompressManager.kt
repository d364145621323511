package com.rallevo.callyzerbiz.workmanager

import app.model.CallRecord
import java.util.Collections

/**
 * The queue of call recordings to compress before upload, drained by the "CompressWork" work.
 */
class CompressManager {

    companion object {
        /**
         * Recordings waiting for, or under, compression, in queue order.
         */
        val compressList: MutableList<CallRecord> = Collections.synchronizedList(ArrayList())

        /**
         * True while the call log row with this record id has a recording in the compress queue.
         */
        fun isCompressing(recordId: Int): Boolean = synchronized(compressList) {
            compressList.any { it.callLog?.recordId == recordId }
        }
    }
}
