/*
 * Compares the SIM subscriptions that SubscriptionManager reports as active against the SIM
 * records stored through CallLogDbHelper. While checking, it corrects stored slot numbers. It
 * returns true when an active SIM has no stored record, or when none of the matched records is
 * marked as connected. It also stores "1" or "0" under sim_state_change. It throws
 * SimStateException when there are no active subscriptions, no stored SIMs, or no stored connected
 * SIM. Any other exception is reported and then rethrown.
 */
package app.call.util

import android.content.Context
import android.telephony.SubscriptionManager
import app.calllog.db.CallLogDbHelper
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import com.rallevo.callyzerbiz.Exception.SimStateException

object SimStateChecker {

    /**
     * check sim card changed or not
     *
     * steps
     *
     * get sim cards from system and compare with database sim info
     *
     * */
    @Throws(SimStateException::class)
    fun checkForSimChange(context: Context): Boolean {
        val subscriptionManager =
            context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        // This can be null, which the check below handles the same way as an empty list.
        val subscriptionInfo = subscriptionManager.activeSubscriptionInfoList

        val callLogDbHelper = CallLogDbHelper.getInstance(context)
        var isSimSateChanged = false
        var isConnectSimExist = false
        // This check sits before the try block, so this exception is thrown without going through
        // the catch block's printStackTrace.
        if (subscriptionInfo == null || subscriptionInfo.isEmpty()) {
            val msg = "checkForSimChange >>> NO SIM FOUND >>> may subscription info is null or empty."
            ErrorLogger(context, msg)
            throw SimStateException(
                SimStateException.SimStateReason.NO_SIM_FOUND,
                " subscriptionInfo list is null or empty."
            )
        }
        try {
            val isSimExistsInDb = callLogDbHelper.getSimDetailsCount() > 0
            if (isSimExistsInDb) {
                val isConnectSimExistInDb = callLogDbHelper.isConnectedSim()
                if (isConnectSimExistInDb) {
                    for (info in subscriptionInfo) {
                        // A stored record matches only when both the ICC id and the subscription
                        // id (passed as a string) match.
                        val simDetails = callLogDbHelper.getSimDetails(info.iccId, info.subscriptionId.toString())
                        if (simDetails == null) {
                            isSimSateChanged = true
                        } else {
                            // simSlotIndex starts at zero but stored slots start at one; a SIM
                            // with slot index 1 should be stored as slot 2, and a different stored
                            // value is rewritten.
                            if (simDetails.slot != info.simSlotIndex + 1) {
                                callLogDbHelper.updateSimSlot(simDetails.id, info.simSlotIndex + 1)
                            }
                            if (simDetails.isConnect) {
                                isConnectSimExist = true
                            }
                        }
                    }
                    // For example, two active SIMs that both have stored records, neither marked
                    // connected, still count as a change, because isConnectSimExist stays false.
                    if (isSimSateChanged || !isConnectSimExist) {
                        // sim state has been changed
                        AppPreferences.getInstance(context).saveString("sim_state_change", "1")
                        val msg =
                            " checkForSimChange >>> simSateChange := $isSimSateChanged >>> isConnectSimExist := $isConnectSimExist"
                        ErrorLogger(context, msg)
                    } else {
                        // sim state has been not changed
                        AppPreferences.getInstance(context).saveString("sim_state_change", "0")
                    }
                    // The return value matches the flag just saved to preferences.
                    return isSimSateChanged || !isConnectSimExist
                } else {
                    // The message lists every active subscription for logging before the
                    // connected-SIM exception is thrown.
                    val msg =
                        "checkForSimChange >>> NO Connected sim found in db >>> subscriptInfoList size := ${subscriptionInfo.size} >>> subscriptionInfo := ${subscriptionInfo.joinToString(" >>> ")}"
                    ErrorLogger(context, msg)
                    throw SimStateException(
                        SimStateException.SimStateReason.NO_CONNECTED_SIM_FOUND,
                        "SubscriptionInfoList size := ${subscriptionInfo.size} >>> current value  of SIM state changed := ${
                            AppPreferences.getInstance(context).getString("sim_state_change")
                        }  >>> subscriptionInfo := ${subscriptionInfo.joinToString(" >>>> ")}"
                    )
                }
            } else {
                val msg =
                    "checkForSimChange >>> NO Available sim found in db >>> subscriptInfoList size := ${subscriptionInfo.size} >>> subscriptionInfo := ${subscriptionInfo.joinToString(" >>> ")}"
                ErrorLogger(context, msg)
                throw SimStateException(
                    SimStateException.SimStateReason.NO_AVAILABLE_SIM_IN_DB,
                    "SubscriptionInfoList size := ${subscriptionInfo.size} >>> subscriptionInfo := ${subscriptionInfo.joinToString(" >>>> ")}"
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The SimStateExceptions thrown inside the try were already logged before they were
            // thrown, so only other exceptions are reported here; every exception is rethrown to
            // the caller.
            if (e !is SimStateException) {

                ErrorLogger.reportException(
                    context,
                    "checkForSimChange >>> caught exception >>> subscriptInfoList size := ${subscriptionInfo.size} >>> subscriptionInfo := ${subscriptionInfo.joinToString(" >>> ")}",
                    e,
                    true
                )
            }

            throw e
        }
    }
}
