package com.landeza.app.data.model

import com.landeza.app.ui.AlertTarget

/** A localized alert and the screen it opens. */
data class Alert(val id: String, val title: String, val body: String, val target: AlertTarget, val tone: NotificationTone)
