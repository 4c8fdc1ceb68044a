package com.landeza.app.data.model

enum class AppLanguage { ES, EN }
