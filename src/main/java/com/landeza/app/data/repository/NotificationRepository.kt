/*
 * Keeps an in-memory notification inbox, not persisted, together with a separate unread-count
 * flow. Each change rewrites both flows so the count stays consistent with the list.
 */
package com.landeza.app.data.repository

import com.landeza.app.data.model.AppNotification
import com.landeza.app.data.model.NotificationTone
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The in-app notification inbox of this process, newest first. */
class NotificationRepository {
    private val _notifications = MutableStateFlow<List<AppNotification>>(emptyList())
    val notifications: StateFlow<List<AppNotification>> = _notifications.asStateFlow()
    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    fun add(title: String, message: String, tone: NotificationTone) {
        val n = AppNotification(UUID.randomUUID().toString(), title, message, tone, System.currentTimeMillis())
        // Prepending keeps the list newest first.
        _notifications.update { listOf(n) + it }
        // The count is recomputed from the list rather than incremented, so it cannot drift from
        // the read flags.
        _unreadCount.value = _notifications.value.count { !it.read }
    }

    fun markAllRead() {
        // Every entry becomes read, which is why the count can be set straight to 0.
        _notifications.update { list -> list.map { it.copy(read = true) } }
        _unreadCount.value = 0
    }

    internal fun clear() {
        _notifications.value = emptyList()
        _unreadCount.value = 0
    }
}
