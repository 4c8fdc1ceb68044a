package com.landeza.app.data.repository

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import com.landeza.app.data.model.AppLanguage
import com.landeza.app.data.model.Currency
import com.landeza.app.data.model.User
import com.landeza.app.data.model.UserPreferences
import com.landeza.app.data.remote.ApiClient
import com.landeza.app.data.remote.MeResponse
import com.landeza.app.data.remote.RefreshRequest
import kotlinx.coroutines.withTimeoutOrNull

private const val REMOTE_LOGOUT_TIMEOUT_MS = 5_000L

class AuthRepository(
    private val credentialManager: CredentialManager
) {

    /**
     * Each step has its own five-second limit and swallows its own failure. A slow or failed
     * server call therefore never stops the local credential state from being cleared.
     */
    suspend fun logout(refreshToken: String) {
        withTimeoutOrNull(REMOTE_LOGOUT_TIMEOUT_MS) {
            runCatching { ApiClient.authApi.logout(RefreshRequest(refreshToken)) }
        }
        // Runs whatever the remote result was. Neither step's error reaches the caller.
        withTimeoutOrNull(REMOTE_LOGOUT_TIMEOUT_MS) {
            runCatching {
                credentialManager.clearCredentialState(ClearCredentialStateRequest())
            }
        }
    }
}

/**
 * Uppercases the first letter of up to two whitespace-separated words, so "blue river stone" gives
 * "BR". A blank name gives "US".
 */
private fun initialsFor(name: String): String =
    name.trim()
        .split(Regex("\\s+"))
        .filter { it.isNotBlank() }
        .take(2)
        .joinToString("") { it.first().uppercase() }
        .ifBlank { "US" }

/** Converts the backend profile to the app-side [User]. */
fun MeResponse.toUser() = User(
    id = id,
    name = name,
    email = email,
    phone = phone,
    city = city,
    hasPassword = hasPassword,
    initials = initialsFor(name),
    memberSince = createdAt.take(10),
    prefs = UserPreferences(
        darkTheme = preferences?.theme == "DARK",
        notifications = preferences?.notifications ?: true,
        biometricLogin = preferences?.biometricLogin ?: false,
        blurBalance = preferences?.blurBalance ?: false,
        autoLockMin = preferences?.autoLockMinutes ?: 5,
        currency = preferences?.currency
            ?.let { wire -> runCatching { Currency.valueOf(wire) }.getOrNull() }
            ?: Currency.COP,
        language = preferences?.language
            ?.let { wire -> runCatching { AppLanguage.valueOf(wire.uppercase()) }.getOrNull() }
            ?: AppLanguage.ES,
        guidesSeen = preferences?.guidesSeen?.toSet() ?: emptySet(),
        guidesOff = preferences?.guidesOff ?: false
    ),
    preferredCurrency = principalCurrency,
    onboardingCompleted = preferences?.onboardingCompleted ?: true
)
