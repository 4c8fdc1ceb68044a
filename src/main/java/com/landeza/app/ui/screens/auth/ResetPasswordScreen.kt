/*
 * Lets the user submit a reset code with a new password, then replaces the form with a single
 * return-to-login button once the request succeeds. All state is remembered inside this one
 * composable. Each edit clears the current error, and the derived valid flag plus busy decide
 * whether submit is enabled. The coroutine launched on submit writes done or errorMessage back,
 * which drives the next recomposition.
 */
package com.landeza.app.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landeza.app.data.AppContainer
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.LandezaPrimaryButton
import com.landeza.app.ui.components.LandezaTextField
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.tr
import kotlinx.coroutines.launch
import retrofit2.HttpException

/** Écran « nouveau mot de passe » : code de réinitialisation + nouveau mot de passe. */
@Composable
fun ResetPasswordScreen(onResetDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // One flag is shared by both password fields, so toggling either field reveals or hides both.
    var passwordVisible by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    // The rule needs at least 8 characters, at least one digit and an exact match with confirm.
    // For example, "abcdefg1" typed twice passes, while "abcdefgh" fails for lack of a digit.
    val valid = password.length >= 8 && password.any { it.isDigit() } && password == confirm

    AuthLayout(
        title = tr(StringKey.AUTH_RESET_TITLE),
        subtitle = if (done) tr(StringKey.AUTH_RESET_DONE) else tr(StringKey.AUTH_RESET_HINT),
    ) {
        // The done state comes only from a successful reset.
        if (done) {
            LandezaPrimaryButton(
                text = tr(StringKey.AUTH_BACK_TO_LOGIN),
                onClick = onResetDone,
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                LandezaTextField(
                    value = code,
                    onValueChange = { code = it; errorMessage = null },
                    label = tr(StringKey.AUTH_RESET_CODE),
                )
                LandezaTextField(
                    value = password,
                    onValueChange = { password = it; errorMessage = null },
                    label = tr(StringKey.AUTH_RESET_NEW),
                    isPassword = true,
                    passwordVisible = passwordVisible,
                    onTogglePassword = { passwordVisible = !passwordVisible },
                )
                // The error text is shown under this field only, even when the server rejected the
                // code rather than the password.
                LandezaTextField(
                    value = confirm,
                    onValueChange = { confirm = it; errorMessage = null },
                    label = tr(StringKey.AUTH_RESET_CONFIRM),
                    isPassword = true,
                    passwordVisible = passwordVisible,
                    onTogglePassword = { passwordVisible = !passwordVisible },
                    isError = errorMessage != null,
                    errorText = errorMessage,
                )
                Text(
                    text = tr(StringKey.AUTH_PW_RULES),
                    style = LandezaType.bodySm,
                    color = LandezaColors.current.textDim,
                    modifier = Modifier.fillMaxWidth().padding(top = 0.dp),
                )
                LandezaPrimaryButton(
                    text = tr(StringKey.AUTH_RESET_SUBMIT),
                    onClick = {
                        busy = true
                        scope.launch {
                            val result = AppContainer.authRepository.resetPassword(code, password)
                            result.onSuccess { done = true }
                            result.onFailure { error ->
                                errorMessage = tr(
                                    if (error is HttpException && error.code() == 400) StringKey.AUTH_RESET_INVALID
                                    else StringKey.API_OFFLINE,
                                )
                            }
                            // This runs after either outcome, so a failed attempt re-enables the
                            // button for a retry.
                            busy = false
                        }
                    },
                    enabled = code.isNotBlank() && valid && !busy,
                    loading = busy,
                )
                // The link reuses onResetDone, so it leaves the screen the same way a finished
                // reset does.
                BackToLoginLink(onResetDone)
            }
        }
    }
}
