/*
 * Account registration form: name, email, password and terms acceptance live in remembered local
 * state, and the screen sends them to the auth repository. Any field edit clears errorMessage, so
 * a server error disappears once the user changes input. The create button is enabled only when
 * the name and email are not blank, the password meets the rule and the terms are accepted. While
 * the request runs, busy drives the button's loading state. On success the screen calls
 * AppContainer.refreshUserData and then onRegistered; on failure it shows a translated message.
 */
package com.landeza.app.ui.screens.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import com.landeza.app.data.AppContainer
import com.landeza.app.data.remote.toUserMessage
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.LandezaPrimaryButton
import com.landeza.app.ui.components.LandezaTextField
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.tr
import kotlinx.coroutines.launch

/** New account: name, email, password (with its rules) and the terms; then the session starts. */
@Composable
fun RegisterScreen(onRegistered: () -> Unit, onBack: () -> Unit) {
    // remember keeps these values across recomposition only, not across a configuration change or
    // process death.
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var accepted by remember { mutableStateOf(false) }
    // Null hides the error line; only a failed register call sets it.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // True from the button tap until the repository result arrives, on both the success and
    // failure paths.
    var busy by remember { mutableStateOf(false) }
    // This scope is tied to the composition, so leaving the screen cancels a register call that is
    // still running.
    val scope = rememberCoroutineScope()
    val c = LandezaColors.current
    // The same rules as a reset password: at least 8 characters and one digit.
    val strong = password.length >= 8 && password.any { it.isDigit() }

    AuthLayout(title = tr(StringKey.AUTH_CREATE), subtitle = tr(StringKey.AUTH_REGISTER_SUB)) {
        LandezaTextField(
            value = name, onValueChange = { name = it; errorMessage = null }, label = tr(StringKey.AUTH_NAME),
        )
        LandezaTextField(
            value = email, onValueChange = { email = it; errorMessage = null }, label = tr(StringKey.AUTH_EMAIL_FULL),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        LandezaTextField(
            value = password, onValueChange = { password = it; errorMessage = null }, label = tr(StringKey.AUTH_PASSWORD),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            isPassword = true,
            passwordVisible = passwordVisible,
            onTogglePassword = { passwordVisible = !passwordVisible },
        )
        // For example, "password1" has 9 characters and a digit, so it shows PW_STRONG in the
        // positive colour; "password" has no digit and shows PW_RULES in the dim colour.
        Text(
            text = tr(if (strong) StringKey.PW_STRONG else StringKey.PW_RULES),
            style = LandezaType.bodySm,
            color = if (strong) c.positive else c.textDim,
        )
        // The whole row is toggleable, so tapping the terms text also flips acceptance, and the
        // Checkbox role describes the row to accessibility services.
        Row(
            Modifier.fillMaxWidth().toggleable(value = accepted, role = Role.Checkbox, onValueChange = { accepted = it }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null onCheckedChange keeps the checkbox from handling taps itself, leaving the row
            // as the only click target.
            Checkbox(checked = accepted, onCheckedChange = null)
            Text(
                buildAnnotatedString {
                    // The sentence is built from four translated pieces with spaces between them;
                    // the two link spans change only the colour.
                    append(tr(StringKey.TERMS_ACCEPT) + " ")
                    withStyle(SpanStyle(color = c.link)) { append(tr(StringKey.TERMS_TERMS)) }
                    append(" " + tr(StringKey.TERMS_AND) + " ")
                    withStyle(SpanStyle(color = c.link)) { append(tr(StringKey.TERMS_PRIVACY)) }
                },
                style = LandezaType.bodySm,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Shown only while errorMessage is not null, between the terms row and the button.
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // isNotBlank treats whitespace-only input as empty; name and email are trimmed before
        // sending, while the password is sent exactly as typed.
        LandezaPrimaryButton(
            text = tr(StringKey.AUTH_CREATE),
            loading = busy,
            enabled = name.isNotBlank() && email.isNotBlank() && strong && accepted,
            onClick = {
                busy = true
                scope.launch {
                    // A taken email comes back as API_EMAIL_TAKEN through toUserMessage.
                    AppContainer.authRepository.register(name.trim(), email.trim(), password)
                        .onSuccess {
                            // Runs before busy is cleared and before onRegistered, so navigation
                            // happens after this call.
                            AppContainer.refreshUserData()
                            busy = false
                            onRegistered()
                        }
                        .onFailure {
                            // busy is reset here too, so a failed attempt returns the button to
                            // its normal state and allows a retry.
                            busy = false
                            // The generic register message is passed as the fallback argument of
                            // toUserMessage.
                            errorMessage = it.toUserMessage(tr(StringKey.AUTH_REGISTER_ERR))
                        }
                }
            },
        )
        // Leads back to the previous screen through onBack.
        TextLink(tr(StringKey.AUTH_HAVE_ACCOUNT), onBack)
    }
}
