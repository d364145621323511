package app.call.util

import android.content.Context
import android.database.Cursor
import app.api.CallSyncApi
import app.calllog.db.CallLogDbHelper
import app.model.SimDetails
import app.parser.CallLogParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uploads the stored call logs of the connected SIMs to the cloud through CallSyncApi.syncCallLogs,
 * in pages of [PAGE_SIZE]. With only a context, every connected SIM is synced from its last synced
 * call (or its subscription start) up to now; with a SIM number and two "yyyy-MM-dd HH:mm:ss"
 * bounds, only that SIM's logs modified between them are sent.
 *
 * The listener is called on the main thread: onSuccess with the last page's response, or with null
 * when there was nothing to send; onError with the first failure, after which no later page is
 * sent.
 */
class SyncCallHistory @JvmOverloads constructor(
    private val context: Context,
    private val simNumber: String = "",
    private val fromDateTime: String = "",
    private val toDateTime: String = ""
) {

    interface SyncListener {
        fun onSuccess(response: JSONObject?)
        fun onError(exception: Exception)
    }

    /** Number of call logs found to send. */
    var totalCount = 0
        private set

    /** True when the logs did not fit in one request and were sent in pages. */
    var isSyncWithPagination = false
        private set

    /** Number of requests (pages) sent so far. */
    var paginationCount = 0
        private set

    fun startSync(listener: SyncListener) {
        CoroutineScope(Dispatchers.IO).launch {
            var response: JSONObject? = null
            var failure: Exception? = null
            try {
                response = syncAll()
            } catch (e: Exception) {
                failure = e
            }
            withContext(Dispatchers.Main) {
                if (failure != null) listener.onError(failure) else listener.onSuccess(response)
            }
        }
    }

    private suspend fun syncAll(): JSONObject? {
        val db = CallLogDbHelper.getInstance(context)
        val sims: List<SimDetails> = db.getConnectedSims() ?: emptyList()
        var lastResponse: JSONObject? = null
        if (!CallUtils.isBlankText(simNumber)) {
            val sim = sims.firstOrNull { it.phoneNumber?.trim() == simNumber.trim() }
            lastResponse = syncSim(db, simNumber.trim(), sim?.companyCode, fromDateTime, toDateTime)
        } else {
            val now = DateUtils.formatNow("yyyy-MM-dd HH:mm:ss")
            for (sim in sims) {
                val number = sim.phoneNumber
                if (CallUtils.isBlankText(number)) continue
                val from = if (!CallUtils.isBlankText(sim.lastSyncCall)) sim.lastSyncCall
                else if (!CallUtils.isBlankText(sim.subscriptionStartTime)) sim.subscriptionStartTime else ""
                syncSim(db, number.trim(), sim.companyCode, from.trim(), now)?.let { lastResponse = it }
            }
        }
        return lastResponse
    }

    /** Sends one SIM's logs page by page; returns the last page's response, or null when none was sent. */
    private suspend fun syncSim(db: CallLogDbHelper, number: String, companyCode: String?, from: String, to: String): JSONObject? {
        val count = db.countCallLogs(number, from, to)
        totalCount += count
        if (count > PAGE_SIZE) isSyncWithPagination = true
        var response: JSONObject? = null
        var offset = 0
        while (offset < count) {
            val callLogs = JSONArray()
            val cursor: Cursor? = db.queryCallLogs(number, from, to, offset, PAGE_SIZE)
            cursor?.use {
                if (it.moveToFirst()) {
                    do {
                        CallLogParser.buildSyncJsonFromCursor(context, it)?.let { item -> callLogs.put(item) }
                    } while (it.moveToNext())
                }
            }
            offset += PAGE_SIZE
            if (callLogs.length() == 0) continue
            val entry = JSONObject()
            entry.put("mobile", number)
            if (!CallUtils.isBlankText(companyCode)) entry.put("companyCode", companyCode!!.trim())
            entry.put("callLogs", callLogs)
            paginationCount++
            response = CallSyncApi.syncCallLogs(context, JSONArray().put(entry))
        }
        return response
    }

    companion object {
        const val PAGE_SIZE = 100
    }
}
