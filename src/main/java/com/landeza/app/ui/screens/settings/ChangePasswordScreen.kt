/*
 * Changes the user's password, or creates one when the account reports no password, in which case
 * the current-password field is left out. Three text states feed live rule checks that redraw on
 * each keystroke. Pressing submit turns the same checks into errors on each field. Only when no
 * field error is found does it set busy and hand the state holders to submitPasswordChange on the
 * screen's coroutine scope.
 */
package com.landeza.app.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.landeza.app.data.AppContainer
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.LandezaPrimaryButton
import com.landeza.app.ui.components.LandezaTextField
import com.landeza.app.ui.components.V2Icon
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import kotlinx.coroutines.launch

/**
 * Cambiar contraseña; una cuenta sin contraseña (Google) crea una y no escribe la actual. Las
 * reglas (8 caracteres, un número) y la coincidencia se revisan antes de enviar; una contraseña
 * actual incorrecta se marca en su campo.
 */
@Composable
fun ChangePasswordScreen(onBack: () -> Unit) {
    val t = rememberStrings()
    val c = LandezaColors.current
    val scope = rememberCoroutineScope()
    val user = AppContainer.authRepository.currentUser.collectAsStateWithLifecycle().value
    // While no user is loaded, the screen assumes a password exists and asks for the current one.
    val needsCurrent = user?.hasPassword ?: true
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val visible = remember { mutableStateOf(false) }
    // Field errors are set only on submit. The general error below holds text rather than a key.
    val errors = remember { mutableStateOf(PasswordErrors()) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Recomputed on every composition from the typed text. Example: "abcdefg1" meets the length
    // and number rules, while "abcdefgh" meets only the length rule.
    val longEnough = next.value.length >= 8
    val hasNumber = next.value.any { it.isDigit() }
    // An empty new password never counts as matching, even when confirm is also empty.
    val matches = next.value.isNotEmpty() && next.value == confirm.value

    SettingsPage(t(if (needsCurrent) StringKey.SET_PW_TITLE else StringKey.SET_PW_CREATE_TITLE), onBack) {
        Text(t(if (needsCurrent) StringKey.SET_PW_DETAIL else StringKey.SET_PW_CREATE_DETAIL),
            style = LandezaType.bodySm, color = c.textDim)
        // Any keystroke in any field clears all field errors and the general message, so an error
        // never outlives an edit.
        val edited = { errors.value = PasswordErrors(); error.value = null }
        if (needsCurrent) PasswordField(current, t(StringKey.SET_PW_CURRENT), errors.value.current, visible, edited)
        PasswordField(next, t(StringKey.AUTH_RESET_NEW), errors.value.next, visible, edited)
        PasswordField(confirm, t(StringKey.AUTH_RESET_CONFIRM), errors.value.confirm, visible, edited)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for ((rule, met) in listOf(
                StringKey.SET_PW_RULE_LENGTH to longEnough,
                StringKey.SET_PW_RULE_NUMBER to hasNumber,
                StringKey.SET_PW_RULE_MATCH to matches,
            )) {
                // Screen readers hear met or missing as the row's state; on screen, only the
                // colour and icon carry it.
                val state = t(if (met) StringKey.SET_PW_RULE_MET else StringKey.SET_PW_RULE_MISSING)
                Row(
                    Modifier.semantics(mergeDescendants = true) { stateDescription = state },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    V2Icon(if (met) V2Icons.check else V2Icons.close, if (met) c.positive else c.textDim, 16.dp)
                    Text(t(rule), style = LandezaType.bodySm, color = if (met) c.positive else c.textDim)
                }
            }
        }
        error.value?.let { Text(it, style = LandezaType.bodySm, color = c.negative) }
        // The rules are checked before the same-as-current test, so a short password gets the
        // rules error even if it equals the current one. The confirm error is checked on its own,
        // so both errors can show at once. Example: "abcdefg1" confirmed as "abcdefg2" fails only
        // the confirm check.
        LandezaPrimaryButton(
            t(if (needsCurrent) StringKey.SET_PW_TITLE else StringKey.SET_PW_CREATE_SUBMIT),
            onClick = {
                val found = PasswordErrors(
                    current = if (needsCurrent && current.value.isBlank()) StringKey.SET_PW_ERR_CURRENT else null,
                    next = when {
                        !longEnough || !hasNumber -> StringKey.SET_PW_ERR_RULES
                        needsCurrent && next.value == current.value -> StringKey.SET_PW_SAME
                        else -> null
                    },
                    confirm = if (next.value != confirm.value) StringKey.SET_PW_ERR_MATCH else null,
                )
                errors.value = found
                if (found.none) {
                    // busy disables the button and shows its spinner while the request runs.
                    busy.value = true
                    error.value = null
                    scope.launch { submitPasswordChange(current, next, needsCurrent, onBack, errors, error, busy) }
                }
            },
            enabled = !busy.value,
            loading = busy.value,
        )
    }
}

/** Password input sharing one show/hide flag with its siblings; typing clears the errors. */
@Composable
private fun PasswordField(
    state: MutableState<String>,
    label: String,
    err: StringKey?,
    visible: MutableState<Boolean>,
    onEdit: () -> Unit,
) {
    // The eye toggle flips the shared flag, so all the fields show or hide together.
    val t = rememberStrings()
    LandezaTextField(
        value = state.value,
        onValueChange = { state.value = it; onEdit() },
        label = label,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        isPassword = true,
        passwordVisible = visible.value,
        onTogglePassword = { visible.value = !visible.value },
        isError = err != null,
        errorText = err?.let { t(it) },
    )
}
