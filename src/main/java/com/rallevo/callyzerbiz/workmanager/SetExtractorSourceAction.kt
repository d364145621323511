package com.rallevo.callyzerbiz.workmanager

import android.media.MediaExtractor

import app.model.CallRecord

import java.util.HashMap

class SetExtractorSourceAction(
    private val extractor: MediaExtractor,
    private val manager: CompressManager,
    private val callRecord: CallRecord
) {

    fun setExtractorSource() {
        // Reads the record's uri through the content resolver with no extra headers.
        extractor.setDataSource(manager.applicationContext, callRecord.audioFileUri, HashMap<String, String>())
    }
}
