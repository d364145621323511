/*
 * For each connected SIM stored in the local database, asks the server whether call recording is
 * enabled for that SIM's company code and phone number, then writes the answer and any recording
 * window back to the database. The response is parsed on an IO coroutine. When the response for
 * the SIM at the last list index is handled, the code recomputes whether any SIM has recording on,
 * stores that flag in AppPreferences and emits an event on MainActivity.leadEvents if the flag
 * changed. When the list is null or empty, refreshCallRecordingState clears the flag instead.
 * Failures along every path are written through ErrorLogger.
 */
package com.rallevo.callyzerbiz.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import app.api.ApiCallServices
import app.calllog.db.CallLogDbHelper
import app.call.util.AppPreferences
import app.call.util.CallUtils
import app.call.util.ifListNotEmpty
import app.call.util.ifNotNull
import app.model.SimDetails
import com.android.volley.ClientError
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import com.rallevo.callyzerbiz.activity.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.nio.charset.Charset

class CallRecordingEnableService: Service() {
    /**
     * Reloaded from the database on each start command, so it always reflects the SIMs stored at
     * that moment.
     */
    private  var connectedSims: List<SimDetails>? =null
    private val database by lazy { CallLogDbHelper.getInstance(applicationContext) }


    override fun onBind(intent: Intent?): IBinder? {
        TODO("Not yet implemented")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            connectedSims = database.connectedSims
            connectedSims.ifListNotEmpty({connectedSimList->
                connectedSimList.forEachIndexed { index, connectedSim ->
                    connectedSim.ifNotNull({sim->
                        if (CallUtils.isBlankText(sim.companyCode) || CallUtils.isBlankText(sim.phoneNumber)) {
                            // A SIM with a blank company code or phone number gets no request and
                            // leaves its stored state untouched.
                            return@ifNotNull
                        }
                        val params = mutableMapOf<String, String>()
                        params["companyCode"] = sim.companyCode
                        params["mobile"] = sim.phoneNumber
                        // Collects params, the response and any error for this one SIM, and is
                        // written out once at the end of whichever path the request takes.
                        val errLogMsg = StringBuilder(">>>> CallRecordingEnable Error <<<<<<<\n")
                        errLogMsg.append(" params:= ").append("$params").append(" >>> ")
                        // Captured before the request so that, after the response, a switch from
                        // off to on can be detected.
                        val previousRecordingState = sim.isCallRecordingEnable
                        ApiCallServices.isCallRecordingAvailable(applicationContext, params, { response->
                            response.ifNotNull({res->
                                CoroutineScope(Dispatchers.IO).launch {
                                    try {
                                        errLogMsg.append(" response >>> $res >>>")
                                        val jsonObject = JSONObject(res)
                                        if (!jsonObject.isNull("data")) {
                                            val dataObj = jsonObject.getJSONObject("data")
                                            if (!dataObj.isNull("isCallRecordingEnabled")) {
                                                val recordingEnabled = dataObj.getBoolean("isCallRecordingEnabled")
                                                // Sets the flag on the SimDetails object held in
                                                // connectedSimList, which is the object that the
                                                // any() check further down reads.
                                                sim.isCallRecordingEnable = recordingEnabled
                                                if (recordingEnabled) {
                                                    // The window is stored only when both timestamps are
                                                    // present, non-null and non-blank. If either is
                                                    // missing, the failure is logged and the database
                                                    // row is not updated, even though the in-memory flag
                                                    // is already true.
                                                    if (dataObj.has("callRecordingStartDateTime") &&
                                                        dataObj.has("callRecordingEndDateTime") &&
                                                        !dataObj.isNull("callRecordingStartDateTime") &&
                                                        !CallUtils.isBlankText(dataObj.getString("callRecordingStartDateTime")) &&
                                                        !dataObj.isNull("callRecordingEndDateTime") &&
                                                        !CallUtils.isBlankText(dataObj.getString("callRecordingEndDateTime"))
                                                    ) {
                                                        val startTime = CallUtils.convertUtcToLocal(dataObj.getString("callRecordingStartDateTime"))
                                                        val endTime = CallUtils.convertUtcToLocal(dataObj.getString("callRecordingEndDateTime"))
                                                        // A blank result from convertUtcToLocal counts as a
                                                        // failed conversion and is logged rather than
                                                        // stored.
                                                        if (!CallUtils.isBlankText(startTime) && !CallUtils.isBlankText(endTime)) {
                                                            database.setCallRecordingInfo(connectedSim.id, recordingEnabled, startTime, endTime)
                                                        } else {
                                                            ErrorLogger.logException(applicationContext, NullPointerException("appCallRecordingIsAvailable >>> response:=$res ,startTime:=$startTime,endTime:=$endTime"), true)
                                                        }
                                                    } else {
                                                        ErrorLogger.logException(applicationContext, NullPointerException("appCallRecordingIsAvailable >>> response:=$res ,ConnectedSim:=$connectedSim"), true)
                                                    }
                                                } else {
                                                    // When recording is disabled, the start and end
                                                    // times are cleared to null.
                                                    database.setCallRecordingInfo(connectedSim.id, recordingEnabled, null, null)
                                                }
                                                // Device settings are synced only on a change to
                                                // enabled. With previous false and current true the
                                                // sync runs; true to true and true to false skip it.
                                                if (previousRecordingState != recordingEnabled && recordingEnabled) {
                                                    CallUtils.syncDeviceSettings(applicationContext)
                                                }
                                            }
                                        } else {
                                            sim.isCallRecordingEnable = false
                                            database.setCallRecordingInfo(connectedSim.id, false, null, null)
                                        }
                                        // The aggregate runs inside the handler for the SIM at the
                                        // last index, and it reads the flags of every SIM in
                                        // connectedSimList.
                                        if (index == connectedSimList.lastIndex) {
                                            val sharePref = AppPreferences.getInstance(applicationContext)
                                            val previousRecordingAvailable = sharePref.isCallRecordingAvailable()
                                            val currentRecordingAvailable =  connectedSimList.any { it.isCallRecordingEnable }
                                            sharePref.setCallRecordingAvailable(currentRecordingAvailable)
                                            try {
                                                // The event fires only when the stored flag actually
                                                // flips; for example, stored false with one SIM now
                                                // enabled emits it.
                                                if (previousRecordingAvailable != sharePref.isCallRecordingAvailable()) {
                                                    MainActivity.leadEvents?.let {
                                                        if (it.hasObservers()) {
                                                            it.onNext("com.biz.call_recording.enable")
                                                        }
                                                    }
                                                }
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                        }
                                        // Logged on the success path too, so every handled
                                        // response leaves a trace.
                                        ErrorLogger(applicationContext, errLogMsg.toString())
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        errLogMsg.append(" error >>>${Log.getStackTraceString(e)}")
                                        ErrorLogger(applicationContext, errLogMsg.toString())
                                    }
                                }
                            },{
                                // This callback handles a null response: the error is logged and
                                // no database or preference change is made.
                                errLogMsg.append(" OnSuccess >>> response is null")
                                ErrorLogger(applicationContext, errLogMsg.toString())
                            })
                        },{ error->
                            val responseErr = error.networkResponse
                            // Only a ClientError has its body decoded and logged. Other Volley
                            // errors pass through this callback with no action.
                            if (error is ClientError) {
                                try {
                                    val data = responseErr.data
                                    // The error body is decoded with the platform default charset
                                    // before being parsed as JSON.
                                    val resErr = String(data, Charset.defaultCharset())
                                    val jsonErr = JSONObject(resErr)
                                    errLogMsg.append(" onError ").append(jsonErr.toString())
                                    ErrorLogger(applicationContext, errLogMsg.toString())
                                    // The server's message is shown as a toast only for errorCode
                                    // "3".
                                    if (jsonErr.optString("errorCode") == "3") {
                                        Toast.makeText(applicationContext, "" + jsonErr.optString("message"), Toast.LENGTH_SHORT).show()
                                    }
                                }catch (e: Exception){
                                    e.printStackTrace()
                                }
                            }
                        })
                    },{
                        ErrorLogger(applicationContext, "CallRecordingEnable error >>> sim is null >>> sim index := $index")
                    })
                }
            },{
                // The list is null here; the recording flag is cleared so the app does not keep a
                // stale enabled state.
                ErrorLogger(applicationContext, " CallRecordingEnable error >>> connectSimList is null ")
                refreshCallRecordingState()
            },{
                ErrorLogger(applicationContext, " CallRecordingEnable error >>> connectSimList is empty ")
                refreshCallRecordingState()
            })
        }catch (e: Exception){
            e.printStackTrace()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Sets the flag to false and notifies observers whether or not the flag was already false,
     * unlike the last-index path, which notifies only on a change.
     */
    private fun refreshCallRecordingState() {
        val sharePref = AppPreferences.getInstance(applicationContext)
        sharePref.setCallRecordingAvailable(false)
        try {
            MainActivity.leadEvents?.let {
                if (it.hasObservers()) {
                    it.onNext("com.biz.call_recording.enable")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
