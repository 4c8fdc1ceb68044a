package com.landeza.app.data.model

/** An entry of the in-app notification inbox; [createdAt] is epoch millis. */
data class AppNotification(
    val id: String,
    val title: String,
    val message: String,
    val tone: NotificationTone,
    val createdAt: Long,
    val read: Boolean = false,
)
