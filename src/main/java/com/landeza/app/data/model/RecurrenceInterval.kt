package com.landeza.app.data.model

enum class RecurrenceInterval { DAILY, WEEKLY, MONTHLY, YEARLY }
