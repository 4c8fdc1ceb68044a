package com.landeza.app.data.repository

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import com.landeza.app.data.AppContainer
import com.landeza.app.data.ThemeController
import com.landeza.app.data.model.AppLanguage
import com.landeza.app.data.model.Currency
import com.landeza.app.data.model.User
import com.landeza.app.data.model.UserPreferences
import com.landeza.app.data.notifications.PushTokens
import com.landeza.app.data.remote.ApiClient
import com.landeza.app.data.remote.ApiService
import com.landeza.app.data.remote.ChangePasswordRequest
import com.landeza.app.data.remote.ForgotPasswordRequest
import com.landeza.app.data.remote.GoogleLoginRequest
import com.landeza.app.data.remote.LoginRequest
import com.landeza.app.data.remote.MeResponse
import com.landeza.app.data.remote.PasswordConfirmRequest
import com.landeza.app.data.remote.PreferencesDto
import com.landeza.app.data.remote.RefreshRequest
import com.landeza.app.data.remote.RegisterRequest
import com.landeza.app.data.remote.ResetPasswordRequest
import com.landeza.app.data.remote.SessionResponse
import com.landeza.app.data.remote.UpdateMeRequest
import com.landeza.app.ui.AppLanguageState
import java.io.IOException
import javax.crypto.Cipher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.await

private const val REMOTE_LOGOUT_TIMEOUT_MS = 5_000L

/**
 * The session and the signed-in user. Tokens live in [AppContainer.sessionStore]; the user's
 * theme and language preferences are applied to [ThemeController] and [AppLanguageState].
 */
class AuthRepository(
    private val credentialManager: CredentialManager,
    private val api: ApiService = ApiClient.api,
) {
    private val sessionStore get() = AppContainer.sessionStore
    private val biometricStore get() = AppContainer.biometricStore

    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    private val _idleLogouts = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /** Emits after [logoutForIdle]. */
    val idleLogouts: SharedFlow<Unit> = _idleLogouts.asSharedFlow()

    /** Preference saves run one at a time, so each starts from the preferences the previous one left. */
    private val preferenceSaves = Mutex()

    /** Whether a biometric credential is stored on this device. */
    val biometricEnrolled: StateFlow<Boolean> get() = biometricStore.enrolled

    /**
     * Restores a stored session: true when `me` loads. Offline, the session is kept (true) only
     * when a user is already cached in this process.
     */
    suspend fun bootstrap(): Boolean {
        if (sessionStore.accessToken == null && sessionStore.refreshToken == null) return false
        return try {
            setUser(api.me().toUser())
            syncPushToken()
            true
        } catch (_: IOException) {
            _currentUser.value != null
        } catch (_: Exception) {
            false
        }
    }

    suspend fun login(email: String, password: String): Result<Unit> =
        runCatching { startSession(ApiClient.authApi.login(LoginRequest(email.trim(), password))) }

    suspend fun register(name: String, email: String, password: String): Result<Unit> =
        runCatching { startSession(ApiClient.authApi.register(RegisterRequest(name.trim(), email.trim(), password))) }

    suspend fun loginWithGoogle(idToken: String): Result<Unit> =
        runCatching { startSession(ApiClient.authApi.google(GoogleLoginRequest(idToken))) }

    /** Opens the stored refresh token with the prompt-confirmed [cipher] and refreshes the session with it. */
    suspend fun loginWithBiometric(cipher: Cipher): Result<Unit> = runCatching {
        val token = checkNotNull(biometricStore.open(cipher)) { "No biometric credential" }
        startSession(ApiClient.authApi.refresh(RefreshRequest(token)).await(), token)
    }

    suspend fun forgotPassword(email: String): Result<Unit> =
        runCatching { ApiClient.authApi.forgotPassword(ForgotPasswordRequest(email.trim())) }

    /** [code] is the emailed reset code; a bad one fails with an HTTP 400. */
    suspend fun resetPassword(code: String, newPassword: String): Result<Unit> =
        runCatching { ApiClient.authApi.resetPassword(ResetPasswordRequest(code.trim(), newPassword)) }

    /** A blank [current] sets a first password. A wrong one fails with an HTTP 401. */
    suspend fun changePassword(current: String, new: String): Result<Unit> =
        runCatching { api.changePassword(ChangePasswordRequest(current.ifBlank { null }, new)) }

    /** Deletes all of the user's data but keeps the account. */
    suspend fun resetData(password: String): Result<Unit> = runCatching {
        api.resetData(PasswordConfirmRequest(password))
        AppContainer.clearUserData()
    }

    suspend fun deleteAccount(password: String): Result<Unit> = runCatching {
        api.deleteMe(PasswordConfirmRequest(password))
        biometricStore.clear()
        finishSignOut()
    }

    /**
     * Each step has its own five-second limit and swallows its own failure. A slow or failed
     * server call therefore never stops the local credential state from being cleared. While a
     * biometric credential is enrolled its refresh token is not revoked, so biometric sign-in
     * keeps working after the logout.
     */
    suspend fun logout() {
        val refreshToken = sessionStore.refreshToken
        if (refreshToken != null && !biometricStore.enrolled.value) {
            withTimeoutOrNull(REMOTE_LOGOUT_TIMEOUT_MS) {
                runCatching { ApiClient.authApi.logout(RefreshRequest(refreshToken)) }
            }
        }
        // Runs whatever the remote result was. Neither step's error reaches the caller.
        finishSignOut()
    }

    /** The local end of logout and account deletion: credential state (within its limit), session, push token. */
    private suspend fun finishSignOut() {
        withTimeoutOrNull(REMOTE_LOGOUT_TIMEOUT_MS) {
            runCatching { credentialManager.clearCredentialState(ClearCredentialStateRequest()) }
        }
        endLocalSession()
        PushTokens.forget()
    }

    /** Logs out after inactivity and emits on [idleLogouts]; IdleLogoutEffect calls it. */
    suspend fun logoutForIdle() {
        logout()
        _idleLogouts.emit(Unit)
    }

    /** Local cleanup after the session ended elsewhere (the tokens are already cleared). */
    suspend fun onSessionEnded() {
        endLocalSession()
    }

    /** Edits the cached user; a first completed onboarding is also saved on the backend (completeOnboarding keeps the local flag). */
    fun updateUser(transform: (User) -> User) {
        val old = _currentUser.value ?: return
        val user = transform(old)
        _currentUser.value = user
        if (user.onboardingCompleted && !old.onboardingCompleted) AppContainer.appScope.launch {
            runCatching { api.updateMe(UpdateMeRequest(preferences = PreferencesDto(onboardingCompleted = true))) }
        }
    }

    /** Saves the transformed preferences, then applies the returned user (theme and language included). */
    suspend fun updatePreferences(transform: (UserPreferences) -> UserPreferences): Result<Unit> = runCatching {
        preferenceSaves.withLock {
            val user = checkNotNull(_currentUser.value) { "Not signed in" }
            setUser(api.updateMe(UpdateMeRequest(preferences = transform(user.preferences).toDto())).toUser())
        }
    }

    suspend fun updateGuides(seen: Set<String>, off: Boolean): Result<Unit> =
        updatePreferences { it.copy(guidesSeen = seen, guidesOff = off) }

    suspend fun updateProfile(name: String): Result<Unit> =
        runCatching { setUser(api.updateMe(UpdateMeRequest(name = name.trim())).toUser()) }

    /** Seals the current refresh token with the prompt-confirmed encrypt [cipher]. */
    suspend fun enableBiometric(cipher: Cipher): Result<Unit> = runCatching {
        biometricStore.seal(cipher, checkNotNull(sessionStore.refreshToken) { "Not signed in" })
        updatePreferences { it.copy(biometricLogin = true) }
        Unit
    }

    suspend fun disableBiometric() {
        biometricStore.clear()
        updatePreferences { it.copy(biometricLogin = false) }
    }

    private suspend fun startSession(session: SessionResponse, previousRefresh: String? = null) {
        sessionStore.saveTokens(session.accessToken, session.refreshToken ?: previousRefresh.orEmpty())
        setUser(session.user.toUser())
        syncPushToken()
    }

    /** In the background: the token fetch can't reach FCM offline, and its failure is ignored. */
    private fun syncPushToken() {
        AppContainer.appScope.launch { runCatching { PushTokens.sync() } }
    }

    private suspend fun setUser(user: User) {
        _currentUser.value = user
        ThemeController.set(user.preferences.darkTheme)
        AppLanguageState.set(user.preferences.language)
        AppContainer.onboardingStore.setCompleted(user.onboardingCompleted)
    }

    private fun endLocalSession() {
        sessionStore.clear()
        _currentUser.value = null
        ThemeController.set(null)
        AppContainer.clearUserData()
    }
}

private fun UserPreferences.toDto() = PreferencesDto(
    theme = if (darkTheme) "DARK" else "LIGHT",
    notifications = notifications,
    biometricLogin = biometricLogin,
    blurBalance = blurBalance,
    autoLockMinutes = autoLockMinutes,
    currency = currency.name,
    language = language.name,
    guidesSeen = guidesSeen.toList(),
    guidesOff = guidesOff,
)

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
    avatarInitials = initialsFor(name),
    memberSince = createdAt.take(10),
    preferences = UserPreferences(
        darkTheme = preferences?.theme == "DARK",
        notifications = preferences?.notifications ?: true,
        biometricLogin = preferences?.biometricLogin ?: false,
        blurBalance = preferences?.blurBalance ?: false,
        autoLockMinutes = preferences?.autoLockMinutes ?: 5,
        currency = preferences?.currency
            ?.let { wire -> runCatching { Currency.valueOf(wire) }.getOrNull() }
            ?: Currency.COP,
        language = preferences?.language
            ?.let { wire -> runCatching { AppLanguage.valueOf(wire.uppercase()) }.getOrNull() }
            ?: AppLanguage.ES,
        guidesSeen = preferences?.guidesSeen?.toSet() ?: emptySet(),
        guidesOff = preferences?.guidesOff ?: false
    ),
    principalCurrency = principalCurrency,
    onboardingCompleted = preferences?.onboardingCompleted ?: true
)
