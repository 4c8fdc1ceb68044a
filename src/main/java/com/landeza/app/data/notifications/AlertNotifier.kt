package com.landeza.app.data.notifications

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.landeza.app.LandezaApplication
import com.landeza.app.R
import com.landeza.app.data.AppContainer
import com.landeza.app.data.local.AlertStateStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Posts alerts as system notifications on the alerts channel. [AlertStateStore] keeps the ids
 * already posted, so the background check and push messages never post one twice.
 */
object AlertNotifier {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Background check: refreshes the alerts of the signed-in user and posts the new ones. */
    suspend fun run(context: Context) {
        if (AppContainer.sessionStore.accessToken == null) return
        AppContainer.alertRepository.refresh()
        val store = AlertStateStore.getInstance(context)
        val notified = store.load().first
        val posted = AppContainer.alertRepository.alerts.value
            .filter { it.id !in notified && post(context, it.id, it.title, it.body) }
            .map { it.id }
        store.save(notified + posted, System.currentTimeMillis())
    }

    /** A push message: skipped when [alertId] is in [alerted] (unless [test]), else posted and remembered. */
    fun onPush(context: Context, alertId: String, title: String, body: String, alerted: Set<String> = emptySet(), test: Boolean = false) {
        if (!test && alertId in alerted) return
        if (!post(context, alertId, title, body)) return
        val store = AlertStateStore.getInstance(context)
        scope.launch {
            val (ids, lastRun) = store.load()
            store.save(ids + alertId, lastRun)
        }
    }

    /** False, posting nothing, when notifications are off for the app or the user. */
    private fun post(context: Context, id: String, title: String, body: String): Boolean {
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false
        if (AppContainer.authRepository.currentUser.value?.preferences?.notifications == false) return false
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = NotificationCompat.Builder(context, LandezaApplication.ALERTS_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        manager.notify(id.hashCode(), notification)
        return true
    }
}
