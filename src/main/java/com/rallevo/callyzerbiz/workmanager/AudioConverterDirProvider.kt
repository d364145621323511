package com.rallevo.callyzerbiz.workmanager

import android.content.Context

import java.io.File

class AudioConverterDirProvider(private val context: Context) {
    /**
     * A null external files dir becomes the text "null" in this path.
     */
    fun get(): String =
        context.getExternalFilesDir(null).toString() + File.separator + "AudioConverter"
}
