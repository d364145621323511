/*
 * Provides one shared instance per process through SingletonHolder, holding a coroutine scope that
 * runs on one IO worker at a time. enqueueWithReturn locks a Mutex, runs the caller's task in that
 * scope with the caller's exception handler, and returns the task's result. Because of the lock, a
 * caller waits until the task before it has finished.
 */
package app.call.util

import android.content.Context
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class ApiCallThreadPool private constructor(context: Context) {

    val scope: CoroutineScope by lazy {
        // limitedParallelism(1) limits the shared IO pool to one task running at a time for this
        // scope.
        CoroutineScope(Dispatchers.IO.limitedParallelism(1))
    }

    private val exceptionHandler: CoroutineExceptionHandler by lazy {
        CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
            // Logs through ErrorLogger, using the Context that was given when the instance was
            // created.
            ErrorLogger(context, throwable)
        }
    }

    private val semaphore by lazy {
        Mutex()
    }

    // Runs tasks one at a time: the mutex serializes callers on the single-threaded scope
    suspend fun <T> enqueueWithReturn(task: suspend () -> T, exceptionHandler: CoroutineExceptionHandler): T {
        semaphore.lock()
        return try {
            withContext(scope.coroutineContext + exceptionHandler) {
                task.invoke()
            }
        } finally {
            // Unlocking in finally means a task that throws still releases the lock; without it
            // every later caller would wait forever.
            semaphore.unlock()
        }
    }

    /**
     * Callers obtain the instance with getOrCreate(context); only the Context from the first call
     * is kept.
     */
    companion object : SingletonHolder<ApiCallThreadPool, Context>(::ApiCallThreadPool)
}
