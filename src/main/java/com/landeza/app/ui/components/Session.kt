package com.landeza.app.ui.components

import android.content.Context
import android.content.ContextWrapper
import android.os.SystemClock
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.landeza.app.R
import com.landeza.app.data.AppContainer
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.theme.LandezaType
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/** Time of the last user interaction; MainActivity.onUserInteraction() calls [touch]. */
object IdleTracker {
    @Volatile
    var lastTouch: Long = SystemClock.elapsedRealtime()
        private set

    fun touch() {
        lastTouch = SystemClock.elapsedRealtime()
    }
}

/** Logs the user out after preferences.autoLockMinutes without interaction (0 or less = never). */
@Composable
fun IdleLogoutEffect() {
    val user by AppContainer.authRepository.currentUser.collectAsState()
    val minutes = user?.preferences?.autoLockMinutes ?: 0
    LaunchedEffect(user != null, minutes) {
        if (user == null || minutes <= 0) return@LaunchedEffect
        IdleTracker.touch()
        val limit = minutes * 60_000L
        while (true) {
            val idle = SystemClock.elapsedRealtime() - IdleTracker.lastTouch
            if (idle >= limit) break
            delay(limit - idle)
        }
        AppContainer.authRepository.logoutForIdle()
    }
}

/** "Continue with Google" button (R.drawable.ic_google_logo); shows a spinner while [busy]. */
@Composable
fun GoogleSignInButton(onClick: () -> Unit, enabled: Boolean = true, busy: Boolean = false) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled = enabled && !busy,
        shape = RoundedCornerShape(12.dp),
    ) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Image(painterResource(R.drawable.ic_google_logo), null, Modifier.size(18.dp))
            Text(
                rememberStrings()(StringKey.AUTH_GOOGLE),
                Modifier.padding(start = 10.dp),
                style = LandezaType.label,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

fun biometricsAvailable(context: Context): Boolean =
    BiometricManager.from(context).canAuthenticate(BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

/** The FragmentActivity behind [context], unwrapping ContextWrappers. */
fun findFragmentActivity(context: Context): FragmentActivity? {
    var current: Context? = context
    while (current is ContextWrapper) {
        if (current is FragmentActivity) return current
        current = current.baseContext
    }
    return null
}

/** Shows the biometric prompt bound to [cipher]; returns the unlocked cipher, or null when cancelled or failed. */
suspend fun confirmBiometric(
    activity: FragmentActivity,
    title: String,
    subtitle: String,
    negativeButton: String,
    cipher: Cipher,
): Cipher? = suspendCancellableCoroutine { cont ->
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                if (cont.isActive) cont.resume(result.cryptoObject?.cipher)
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                if (cont.isActive) cont.resume(null)
            }
        },
    )
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setSubtitle(subtitle)
        .setNegativeButtonText(negativeButton)
        .setAllowedAuthenticators(BIOMETRIC_STRONG)
        .build()
    prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
    cont.invokeOnCancellation { prompt.cancelAuthentication() }
}
