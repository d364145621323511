/*
 * Fills CallRecordingAttachActivity with the call logs that still need a recording attached for
 * the given phone number. It first stores the duration of the activity's uri, then hides the
 * loader and shows the call details. Next it queries the database with the phone number and SIM
 * company text and hands the result to populateList.
 */
package com.rallevo.callyzerbiz.activity

import app.call.util.CallUtils.getUriDuration
import app.call.util.ifListNotEmpty

class CallLogsLoader(
    private val activity: CallRecordingAttachActivity,
    private val phoneNumber: String?
) {

    fun load() {
        // Any exception while reading the duration stores -1 instead of aborting the load.
        activity.duration = try {
            getUriDuration(activity,activity.uri)
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }

        activity.hideLoader()
        activity.logE("setCallLogsInView: duration:=${activity.duration}")
        activity.showCallDetails()
        val simCompanyText=activity.getSimCompanyText()
        val listNeedAttach = activity.callLogDbHelper.getCallLogsNeedingRecordingAttach(phoneNumber,simCompanyText)
        // Only the first branch receives the list: it sets the recommended count and populates
        // with flag true; the other two only hide the loader and refresh the empty state.
        listNeedAttach.ifListNotEmpty({
            activity.hideLoader()
            activity.logE("onCreate: Recommended listSize:=${it.size}")
            activity.setRecommendedCount(it.size)
            activity.populateList(it, true)
            activity.updateEmptyState()
        }, {
            activity.hideLoader()
            activity.updateEmptyState()
        }) {
            activity.hideLoader()
            activity.updateEmptyState()
        }
    }

}
