package com.landeza.app.data.notifications

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Suspends until the [Task] completes: resumes with its result, its exception, or cancels. */
internal suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnCompleteListener { task ->
        when {
            // Exception is checked before isCanceled, so a failed task always resumes with its
            // exception.
            task.exception != null -> cont.resumeWithException(task.exception!!)
            // Cancelling the continuation makes the awaiting caller see a CancellationException.
            task.isCanceled -> cont.cancel()
            else -> cont.resume(task.result)
        }
    }
}
