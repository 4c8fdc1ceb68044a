/*
 * Puts two destructive actions, resetting the data or deleting the account, behind a typed
 * confirmation word, the password and an acknowledgement box. The action value picks every text,
 * and all inputs live in remembered state. The submit button stays disabled until every condition
 * holds. Submitting sets busy and hands the state holders and both callbacks to
 * resetOrDeleteAccount on the screen's scope.
 */
package com.landeza.app.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.landeza.app.data.AppContainer
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.LandezaPrimaryButton
import com.landeza.app.ui.components.LandezaTextField
import com.landeza.app.ui.components.StepNote
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import kotlinx.coroutines.launch

/**
 * Reiniciar los datos o eliminar la cuenta: la palabra de confirmación escrita, la contraseña y
 * el "entiendo". Reiniciar vacía los datos y vuelve; eliminar borra la cuenta y llama a [onDone].
 */
@Composable
fun RiskActionScreen(action: RiskAction, onBack: () -> Unit, onDone: () -> Unit) {
    val t = rememberStrings()
    val c = LandezaColors.current
    val scope = rememberCoroutineScope()
    val reset = action == RiskAction.RESET
    // A null user counts as having a password. An account without one sees a note and can never
    // enable the button.
    val hasPassword = AppContainer.authRepository.currentUser.collectAsStateWithLifecycle().value?.hasPassword ?: true
    // The word comes from the string table. The typed text must equal it after trimming and
    // ignoring case, so extra spaces or lower case still match.
    val word = t(if (reset) StringKey.SET_RESET_WORD else StringKey.SET_DELETE_WORD)
    val typed = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val visible = remember { mutableStateOf(false) }
    val ack = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    SettingsPage(t(if (reset) StringKey.SET_RESET_TITLE else StringKey.SET_DELETE_TITLE), onBack) {
        Text(t(if (reset) StringKey.SET_RESET_DETAIL else StringKey.SET_DELETE_DETAIL),
            style = LandezaType.body, color = c.negative)
        Text(t(StringKey.SET_RISK_HINT), style = LandezaType.bodySm, color = c.textDim)
        if (!hasPassword) StepNote(t(StringKey.SET_RISK_NO_PASSWORD))
        // The capitalization option only suggests upper case; the comparison ignores case either
        // way.
        LandezaTextField(
            value = typed.value,
            onValueChange = { typed.value = it; error.value = null },
            label = t(StringKey.SET_RISK_TYPE, word),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
        )
        // The single error message shows on the password field, and editing either text field
        // clears it.
        LandezaTextField(
            value = password.value,
            onValueChange = { password.value = it; error.value = null },
            label = t(StringKey.AUTH_PASSWORD),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            isPassword = true,
            passwordVisible = visible.value,
            onTogglePassword = { visible.value = !visible.value },
            isError = error.value != null,
            errorText = error.value,
        )
        // The whole row toggles the acknowledgement. The checkbox has no handler of its own, so a
        // tap is handled once, by the row.
        Row(
            Modifier.fillMaxWidth().toggleable(ack.value, role = Role.Checkbox) { ack.value = it },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = ack.value, onCheckedChange = null)
            Text(t(StringKey.SET_RISK_ACK), style = LandezaType.bodySm, color = MaterialTheme.colorScheme.onBackground)
        }
        // The button needs a password on the account, the box ticked, a non-blank password and the
        // matching word. Pressing it clears any old error before the request starts.
        LandezaPrimaryButton(
            t(if (reset) StringKey.SET_RESET_SUBMIT else StringKey.SET_DELETE_SUBMIT),
            onClick = {
                busy.value = true
                error.value = null
                scope.launch { resetOrDeleteAccount(reset, password, onBack, onDone, error, busy) }
            },
            enabled = hasPassword && ack.value && password.value.isNotBlank() &&
                typed.value.trim().equals(word, ignoreCase = true),
            loading = busy.value,
        )
    }
}
