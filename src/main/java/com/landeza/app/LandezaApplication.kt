package com.landeza.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.landeza.app.data.AppContainer
import com.landeza.app.data.notifications.AlertNotificationWorker
import com.landeza.app.data.notifications.PushTokens
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr
import java.util.concurrent.TimeUnit

/** Process start: the data layer, push tokens, the alerts notification channel and the periodic alert poll. */
open class LandezaApplication : Application(), Configuration.Provider {
    // WorkManager starts on demand with this configuration (its own initializer is not registered).
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        AppContainer.init(this)
        PushTokens.init(this)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(ALERTS_CHANNEL, tr(StringKey.NOTIF_CHANNEL_ALERTS), NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = tr(StringKey.NOTIF_CHANNEL_ALERTS_DETAIL) }
        )
        // The app refreshes on open; the poll covers the time it is closed, so its first run waits one period.
        val poll = PeriodicWorkRequestBuilder<AlertNotificationWorker>(POLL_HOURS, TimeUnit.HOURS)
            .setInitialDelay(POLL_HOURS, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(ALERT_POLL, ExistingPeriodicWorkPolicy.KEEP, poll)
    }

    companion object {
        const val ALERTS_CHANNEL = "alerts"
        private const val ALERT_POLL = "alert-poll"
        private const val POLL_HOURS = 6L
    }
}
