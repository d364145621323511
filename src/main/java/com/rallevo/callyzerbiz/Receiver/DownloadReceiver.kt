/*
 * Handles download-complete broadcasts and records finished call recordings. With a download id,
 * it looks up that id's pending entry in AppPreferences and asks findAndSetDownloadStatus to read
 * the status from DownloadManager. Without an id, it runs the same check for every id in the
 * preferences download queue. On success, the call log pair's recording status is set to 1 in
 * CallLogDbHelper, the request is removed from preferences, and the pair is pushed on EventHub's
 * subject. Failed downloads leave the queue inside the status check; paused, pending or running
 * ones stay queued for a later broadcast.
 */
package com.rallevo.callyzerbiz.Receiver

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import app.call.util.AppPreferences
import app.call.util.EventHub
import app.call.util.ifNotNull
import app.calllog.db.CallLogDbHelper

class DownloadReceiver : BroadcastReceiver() {

    private val tag = "DownloadReceiver"

    /**
     * Suppresses lint's Range check on the getColumnIndex results that are passed straight to the
     * cursor getters below.
     */
    @SuppressLint("Range")
    private fun findAndSetDownloadStatus(
        context: Context,
        downloadID: Long,
        callLogDetail: Pair<Int, String>,
        downloadManager: DownloadManager
    ): Boolean {
        tag.logE("findAndSetDownloadStatus: checking for downloadID:=$downloadID")
        val query = DownloadManager.Query()
        query.setFilterById(downloadID)
        val cursor = downloadManager.query(query)
        // Becomes true only on the STATUS_SUCCESSFUL branch, so every other status, and an empty
        // or absent cursor, returns false.
        var isDownload: Boolean = false;
        cursor.ifNotNull({ it ->
            if (it.count > 0 && it.moveToFirst()) {
                // The loop stops at the first row whose id equals downloadID, so at most one
                // status is acted on per call.
                do {
                    val statusIndex: Int = it.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    val status = it.getInt(statusIndex)

                    val titleIndex: Int = it.getColumnIndex(DownloadManager.COLUMN_TITLE)
                    val title = it.getString(titleIndex)

                    val idIndex: Int = it.getColumnIndex(DownloadManager.COLUMN_ID)
                    // The id is read as text and parsed at the comparison, where a non-numeric
                    // value would throw NumberFormatException.
                    val downloadId = it.getString(idIndex)

                    tag.logE("onReceive: status:=$status,\t title:=$title,\t downloadId=$downloadId")

                    // For example, a query for 42 returning the row id "42" matches, and its
                    // status decides the branch.
                    if (downloadId.toLong() == downloadID) {
                        when (status) {
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                CallLogDbHelper.getInstance(context)
                                    .setRecordingStatus(callLogDetail.first, callLogDetail.second, 1)
                                // The caller uses this flag to drop the request and publish the
                                // event, after the database write.
                                isDownload = true;
                            }
                            // Returns false, so onReceive neither removes the request a second
                            // time nor publishes an event.
                            DownloadManager.STATUS_FAILED -> {
                                // a failed download is dropped from the pending queue
                                AppPreferences.getInstance(context).removeDownloadRequest(downloadID)
                            }
                            // No action: the entry stays queued and the method returns false.
                            DownloadManager.STATUS_PAUSED,
                            DownloadManager.STATUS_PENDING,
                            DownloadManager.STATUS_RUNNING -> {

                            }
                        }
                        break
                    }
                } while (it.moveToNext())
            } else {
                tag.logE("findAndSetDownloadStatus: Cursor empty for :=$downloadID")
            }
            // Closed inside the non-null branch after the scan, whether or not a row matched.
            it.close()
        }) {
            tag.logE("findAndSetDownloadStatus: Cursor null for :=$downloadID")
        }
        return isDownload;
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or action is ignored silently; a null context falls through to the
        // mismatch log.
        intent?.let { incomingIntent ->
            incomingIntent.action?.let { action ->
                if (action == DownloadManager.ACTION_DOWNLOAD_COMPLETE && context != null) {
                    val downloadManager = ContextCompat.getSystemService(context, DownloadManager::class.java) as DownloadManager
                    val appPreferences = AppPreferences.getInstance(context)
                    // A missing extra yields -1, which routes to the full queue scan below.
                    val downloadID = incomingIntent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    if (downloadID > -1) {
                        // A null pair means no pending entry for this id, so the broadcast is
                        // ignored.
                        val pair = appPreferences.getFirstDownloadEntry(downloadID)
                        if (pair != null) {
                            val isSetDownloadedStatus = findAndSetDownloadStatus(context, downloadID, pair, downloadManager)
                            if (isSetDownloadedStatus) {
                                appPreferences.removeDownloadRequest(downloadID)
                                // The Kotlin Pair is converted to android.util.Pair for the event
                                // subject.
                                EventHub.getEventSubject().onNext(android.util.Pair(pair.first, pair.second))
                            }
                        }
                    } else {
                        val downloadQueue = AppPreferences.getInstance(context).downloadQueue
                        downloadQueue.ifNotNull({
                            for (key in it.keys) {
                                val queueList = it[key]
                                queueList?.let { entries ->
                                    val callLogDetail = Pair(entries.keys.first().toInt(), entries.values.first().toString())
                                    // Queue keys are the download ids as strings and must parse as
                                    // Long.
                                    val isSetDownloadedStatus = findAndSetDownloadStatus(context, key.toLong(), callLogDetail, downloadManager)
                                    if (isSetDownloadedStatus) {
                                        appPreferences.removeDownloadRequest(key.toLong())
                                        EventHub.getEventSubject().onNext(android.util.Pair(callLogDetail.first, callLogDetail.second))
                                    }
                                }
                            }
                        }) {
                            tag.logE("onReceive: downloadQueue empty")
                        }
                    }
                } else {
                    tag.logE("onReceive: action mismatched")
                }
            }
        }
    }
}
