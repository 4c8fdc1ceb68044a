package com.landeza.app.data.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.landeza.app.data.AppContainer

/**
 * Background poller: initialises the [AppContainer] and runs [AlertNotifier.run].
 */
class AlertNotificationWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Runs outside the try, so an exception from init escapes doWork rather than being
        // reported as success.
        AppContainer.init(applicationContext)
        return try {
            AlertNotifier.run(applicationContext)
            Result.success()
        } catch (_: Throwable) {
            // Failures are swallowed; the worker always reports success.
            Result.success()
        }
    }
}
