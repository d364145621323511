/*
 * Clears the shared CallRecordingFinder.isRunning flag when invoked as a no-argument callback.
 */
package com.rallevo.callyzerbiz.services

object ResetScanFlagAction : () -> Unit {
    override fun invoke() {
        CallRecordingFinder.isRunning = false
    }
}
