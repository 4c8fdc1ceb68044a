package com.landeza.app.data.notifications

import com.landeza.app.data.local.AlertStateStore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking

/**
 * Receives FCM push messages and hands them to [AlertNotifier].
 *
 * data payload keys: alertId, title, body, type ("alert" | "test")
 */
class PushMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Messages without an alertId or title are dropped silently; a missing body becomes an
        // empty string.
        val alertId = data["alertId"] ?: return
        val title = data["title"] ?: return
        val body = data["body"].orEmpty()
        // A missing or unknown type is ignored.
        when (data["type"]) {
            "alert" -> {
                // Ids from the stored alert state; empty if it can't be read.
                val alerted = runBlocking {
                    // runBlocking holds the message thread until the stored state loads.
                    try { AlertStateStore.getInstance(applicationContext).load().first } catch (_: Throwable) { emptySet() }
                }
                AlertNotifier.onPush(applicationContext, alertId, title, body, alerted)
            }
            "test" -> AlertNotifier.onPush(applicationContext, alertId, title, body, test = true)
        }
    }

    /**
     * The new token is not sent here; clearing the marker makes the next sync re-register it.
     */
    override fun onNewToken(token: String) = PushTokens.invalidate(applicationContext)
}
