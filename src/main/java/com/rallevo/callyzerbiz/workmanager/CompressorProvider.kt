package com.rallevo.callyzerbiz.workmanager

import android.content.Context

import app.calllog.db.CallLogDbHelper

class CompressorProvider(private val context: Context) {
    /**
     * Returns the shared database helper for this context.
     */
    fun get(): CallLogDbHelper = CallLogDbHelper.getInstance(context)
}
