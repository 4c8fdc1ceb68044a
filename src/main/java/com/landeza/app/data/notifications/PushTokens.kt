package com.landeza.app.data.notifications

import android.content.Context
import com.landeza.app.data.AppContainer
import com.landeza.app.data.remote.ApiClient
import com.landeza.app.data.remote.PushTokenRequest
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Keeps this device's FCM token registered to the signed-in user, and clears it on [forget].
 *
 * A token refresh just invalidates the cached "already sent" marker.
 */
object PushTokens {
    private const val PREFS = "landeza_push"
    private const val KEY_SENT = "sent"

    private var appContext: Context? = null

    fun init(context: Context) { appContext = context.applicationContext }

    /** Register the current token for the signed-in user (no-op if unchanged). */
    suspend fun sync() {
        // sync does nothing until init has supplied a context, or while no user is signed in.
        val ctx = appContext ?: return
        val me = AppContainer.authRepository.currentUser.value ?: return
        val token = FirebaseMessaging.getInstance().token.await()
        // The marker pairs user and token, e.g. "42|abc", so a token change or another user
        // signing in both re-register.
        val marker = "${me.id}|$token"
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getString(KEY_SENT, null) == marker) return // already registered
        val res = ApiClient.api.registerPushToken(PushTokenRequest(token = token, platform = "android"))
        // The marker is stored only on a successful response, so a failed request is retried on
        // the next sync.
        if (res.isSuccessful) prefs.edit().putString(KEY_SENT, marker).apply()
    }

    /** A new FCM token was issued for this install — re-register next sync. */
    fun invalidate(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_SENT).apply()
    }

    /** Forget the sent marker locally and delete the FCM token. */
    fun forget() {
        appContext?.let { invalidate(it) }
        // The returned Task is not awaited; only exceptions thrown while starting the delete are
        // swallowed.
        try { FirebaseMessaging.getInstance().deleteToken() } catch (_: Throwable) {}
    }
}
