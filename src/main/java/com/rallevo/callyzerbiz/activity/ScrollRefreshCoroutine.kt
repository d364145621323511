/*
 * Refreshing only re-evaluates the activity's empty state and reloads no data.
 */
package com.rallevo.callyzerbiz.activity

class ScrollRefreshCoroutine(private val activity: CallRecordingAttachActivity) {


    fun refresh(){
        activity.updateEmptyState()
    }
}
