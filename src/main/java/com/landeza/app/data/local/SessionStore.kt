package com.landeza.app.data.local

import android.content.Context
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** The session tokens, kept in SharedPreferences so they survive a restart. */
class SessionStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("landeza_session", Context.MODE_PRIVATE)
    private val _sessionEnded = MutableSharedFlow<SessionEndReason>(extraBufferCapacity = 4)
    val sessionEnded: SharedFlow<SessionEndReason> = _sessionEnded.asSharedFlow()

    val accessToken: String? get() = prefs.getString(KEY_ACCESS, null)
    val refreshToken: String? get() = prefs.getString(KEY_REFRESH, null)?.ifEmpty { null }

    fun saveTokens(accessToken: String, refreshToken: String) {
        prefs.edit().putString(KEY_ACCESS, accessToken).putString(KEY_REFRESH, refreshToken).commit()
    }

    fun clear() { prefs.edit().clear().commit() }

    /** Clears the tokens and tells the collectors why the session ended. */
    fun endSession(reason: SessionEndReason) {
        clear()
        _sessionEnded.tryEmit(reason)
    }

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
    }
}
