package com.rallevo.callyzerbiz.workmanager

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import com.rallevo.callyzerbiz.Exception.ErrorLogger

class CompressExceptionHandler(
    private val manager: CompressManager
) : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
    CoroutineExceptionHandler {
    /**
     * Logs any uncaught coroutine exception with the manager's context and does not rethrow it.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        ErrorLogger.logException(
            manager.applicationContext,
            "############ Exception caught on Coroutine ########",
            exception
        )
    }
}
