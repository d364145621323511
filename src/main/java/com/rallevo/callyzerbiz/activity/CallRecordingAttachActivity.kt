package com.rallevo.callyzerbiz.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.call.util.AppConstants
import app.call.util.AppPreferences
import app.call.util.DateUtils
import app.calllog.db.CallLogDbHelper
import app.model.CallLogDetailsItem
import app.model.CallRecord
import com.rallevo.callyzerbiz.R
import com.rallevo.callyzerbiz.services.nameTimeMillis
import com.rallevo.callyzerbiz.workmanager.CompressManager
import com.rallevo.callyzerbiz.workmanager.WorkScheduler
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Answers an audio file shared with the app (a call recording another app made): lists the calls
 * at the recording's time that still need a recording (CallLogsLoader) and attaches the file to the
 * call the user picks; it is then compressed and uploaded like a found recording.
 */
class CallRecordingAttachActivity : AppCompatActivity() {

    lateinit var uri: Uri
    var duration: Int = -1
    val callLogDbHelper: CallLogDbHelper by lazy { CallLogDbHelper.getInstance(this) }
    lateinit var tvEmpty: TextView
    lateinit var rvCallHistory: RecyclerView
    var callLogLoader: Job? = null

    private var fileName: String = ""
    private lateinit var loader: ProgressBar
    private lateinit var tvRecordingDetails: TextView
    private lateinit var tvRecommendedCount: TextView
    private val callLogAdapter = AttachCallLogAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_recording_attach)
        loader = findViewById<ProgressBar>(R.id.pbAttachLoader)!!
        tvRecordingDetails = findViewById<TextView>(R.id.tvRecordingDetails)!!
        tvRecommendedCount = findViewById<TextView>(R.id.tvRecommendedCount)!!
        tvEmpty = findViewById<TextView>(R.id.tvAttachEmpty)!!
        rvCallHistory = findViewById<RecyclerView>(R.id.rvAttachCallHistory)!!
        rvCallHistory.layoutManager = LinearLayoutManager(this)
        rvCallHistory.adapter = callLogAdapter
        rvCallHistory.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                ScrollRefreshCoroutine(this@CallRecordingAttachActivity).refresh()
            }
        })

        val sharedUri = if (intent?.action == Intent.ACTION_SEND) intent.getParcelableExtra(Intent.EXTRA_STREAM) else intent?.data
        if (sharedUri == null) {
            finish()
            return
        }
        uri = sharedUri
        fileName = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment.orEmpty()
        val nameTime = nameTimeMillis(fileName)
        // the calls at the time the recording's file name gives ("yyyy-MM-dd HH:mm:ss")
        val recordDateTime = if (nameTime > 0) DateUtils.formatMillis(nameTime, "yyyy-MM-dd HH:mm:ss") else null

        setLoaderVisible(true)
        callLogLoader = CoroutineScope(Dispatchers.IO + CallLogExceptionHandler(CoroutineExceptionHandler, this)).launch {
            CallLogsLoader(this@CallRecordingAttachActivity, recordDateTime).load()
        }
    }

    fun setLoaderVisible(visible: Boolean) {
        runOnUiThread { loader.visibility = if (visible) View.VISIBLE else View.GONE }
    }

    fun hideLoader() = setLoaderVisible(false)

    fun logE(message: String) {
        Log.e("CallRecordingAttach", message)
    }

    fun showCallDetails() {
        runOnUiThread {
            tvRecordingDetails.text = getString(R.string.call_recording_attach_details, fileName, duration)
            tvRecordingDetails.visibility = View.VISIBLE
        }
    }

    /**
     * The company codes of the connected SIMs.
     */
    fun getSimCompanyText(): String =
        callLogDbHelper.getConnectedSims()?.mapNotNull { it.companyCode }?.joinToString(",").orEmpty()

    fun setRecommendedCount(count: Int) {
        runOnUiThread { tvRecommendedCount.text = getString(R.string.call_recording_attach_recommended, count) }
    }

    fun populateList(callLogs: List<CallLogDetailsItem>, isRecommended: Boolean) {
        runOnUiThread { callLogAdapter.setItems(callLogs) }
    }

    fun updateEmptyState() {
        runOnUiThread {
            val isEmpty = callLogAdapter.itemCount == 0
            tvEmpty.visibility = if (isEmpty) View.VISIBLE else View.GONE
            rvCallHistory.visibility = if (isEmpty) View.GONE else View.VISIBLE
        }
    }

    /**
     * Stores the file as the call's recording and queues it for compression.
     */
    private fun attachRecording(callLog: CallLogDetailsItem) {
        val isConComFailedRetry = callLog.crSyncStatus == AppConstants.CloudStatus.CON_COM_FAILED.name
        callLog.crSourcePath = uri.toString()
        Thread {
            callLogDbHelper.setRecordingStatus(callLog.recordId, uri.toString(), 1)
            AppPreferences.getInstance(this).saveBoolean("is_call_recording_attach_through_external_activity", true)
            CompressManager.addRecords(listOf(CallRecord(callLog, uri)), isConComFailedRetry)
            if (!WorkScheduler.isWorkScheduled(this, "CompressWork")) {
                WorkScheduler.scheduleCompressWork(this)
            }
            sendBroadcast(Intent("com.biz.call_recording.update")
                .putExtra("id", callLog.recordId.toString())
                .putExtra("call_type", callLog.callType))
        }.start()
        finish()
    }

    private inner class AttachCallLogAdapter : RecyclerView.Adapter<AttachCallLogAdapter.Holder>() {
        private val items = ArrayList<CallLogDetailsItem>()

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById<TextView>(android.R.id.text1)!!
            val details: TextView = view.findViewById<TextView>(android.R.id.text2)!!
        }

        fun setItems(callLogs: List<CallLogDetailsItem>) {
            items.clear()
            items.addAll(callLogs)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val callLog = items[position]
            holder.title.text = if (callLog.name.isNullOrBlank()) callLog.phoneNumber else callLog.name
            holder.details.text = "${callLog.callType}  ${callLog.dateTime}  ${callLog.duration} s"
            holder.itemView.setOnClickListener { attachRecording(callLog) }
        }

        override fun getItemCount(): Int = items.size
    }
}
