package com.landeza.app.data.local

import android.content.Context

/** Remembers which alerts were already posted as notifications, and when the last check ran. */
class AlertStateStore private constructor(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("landeza_alert_state", Context.MODE_PRIVATE)

    /** The notified alert ids and the last run time (epoch millis, 0 when never run). */
    suspend fun load(): Pair<Set<String>, Long> =
        (prefs.getStringSet(KEY_IDS, null)?.toSet() ?: emptySet()) to prefs.getLong(KEY_LAST_RUN, 0L)

    suspend fun save(ids: Set<String>, lastRun: Long) {
        prefs.edit().putStringSet(KEY_IDS, ids.toSet()).putLong(KEY_LAST_RUN, lastRun).commit()
    }

    companion object {
        private const val KEY_IDS = "notified_ids"
        private const val KEY_LAST_RUN = "last_run"
        @Volatile private var instance: AlertStateStore? = null

        fun getInstance(context: Context): AlertStateStore =
            instance ?: synchronized(this) { instance ?: AlertStateStore(context).also { instance = it } }
    }
}
