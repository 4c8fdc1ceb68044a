package com.landeza.app.data.local

/** Why a session ended: the refresh failed, the app locked after inactivity, or the user logged out. */
enum class SessionEndReason { EXPIRED, IDLE, LOGGED_OUT }
