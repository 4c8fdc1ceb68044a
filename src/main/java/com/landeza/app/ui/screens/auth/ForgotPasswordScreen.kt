package com.landeza.app.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.landeza.app.data.AppContainer
import com.landeza.app.ui.Snack
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr
import com.landeza.app.ui.components.LandezaPrimaryButton
import com.landeza.app.ui.components.LandezaTextField
import com.landeza.app.ui.theme.LandezaColors

import kotlinx.coroutines.launch

/**
 * Forgot password: asks for an email and requests a reset code for it. Once the request
 * succeeds, the user can continue to the reset step with the code or go back to login.
 * A "have a code" link is also offered before sending, for the user who already has one.
 */
@Composable
fun ForgotPasswordScreen(
    onBack: () -> Unit,
    onHaveCode: () -> Unit = {},
) {
    var email by remember { mutableStateOf("") }
    // Only a successful request sets this and nothing clears it, so the screen stays on the sent
    // view until it leaves composition. Held with remember, not rememberSaveable, so all three
    // values start over if the screen is recreated.
    var submitted by remember { mutableStateOf(false) }
    // True from tap until the request returns; it disables the send button so a second tap cannot
    // start a second request.
    var busy by remember { mutableStateOf(false) }
    // Tied to this composition: leaving the screen cancels a request still in flight.
    val scope = rememberCoroutineScope()

    AuthLayout(
        title = tr(if (submitted) StringKey.AUTH_CHECK_EMAIL else StringKey.AUTH_FORGOT),
        subtitle = if (submitted) tr(StringKey.AUTH_FORGOT_SENT) else tr(StringKey.AUTH_FORGOT_HINT),
    ) {
        if (submitted) {
            Column(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    Icons.Filled.CheckCircle, null,
                    tint = LandezaColors.current.positive,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
                // Continue to the reset step with the code from the email.
                LandezaPrimaryButton(tr(StringKey.AUTH_HAVE_CODE), onHaveCode)
                BackToLogin(onBack)
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                LandezaTextField(
                    value = email, onValueChange = { email = it }, label = tr(StringKey.AUTH_EMAIL),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                // A whitespace-only email keeps the button disabled.
                LandezaPrimaryButton(
                    text = tr(StringKey.AUTH_SEND),
                    loading = busy,
                    enabled = email.isNotBlank() && !busy,
                    onClick = {
                        busy = true
                        scope.launch {
                            val r = AppContainer.authRepository.forgotPassword(email)
                            if (r.isSuccess) submitted = true
                            // Any failure is reported as the API being offline.
                            r.exceptionOrNull()?.let { Snack.show(tr(StringKey.API_OFFLINE)) }
                            // Runs after success and failure alike, so a failed request leaves the
                            // button usable for a retry.
                            busy = false
                        }
                    },
                )
                // For the user who already has a code.
                TextLink(tr(StringKey.AUTH_HAVE_CODE), onHaveCode)
                BackToLogin(onBack)
            }
        }
    }
}

/**
 * Public wrapper so other auth screens can reuse the private link with the same look and touch
 * target.
 */
@Composable
fun BackToLoginLink(onClick: () -> Unit) {
    BackToLogin(onClick)
}

@Composable
private fun BackToLogin(onClick: () -> Unit) {
    TextLink(tr(StringKey.AUTH_BACK_TO_LOGIN), onClick)
}
