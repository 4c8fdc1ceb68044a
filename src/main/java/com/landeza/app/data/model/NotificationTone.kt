package com.landeza.app.data.model

enum class NotificationTone { INFO, SUCCESS, WARNING }
