/*
 * Provides themed input fields that keep no text of their own: each edit goes back to the caller
 * through onValueChange. The amount field shows a currency code before a large decimal input and
 * changes its surface while focused. The name field wraps a leading slot and a SheetInput. The
 * auth field can mask a password and offer a show/hide eye. The only state held here is the amount
 * field's focus flag.
 */
package com.landeza.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.theme.amountSurface

/** Big amount input; [value] is the typed amount expression (see AmountPad), shown after the currency code. */
@Composable
fun AmountHeroField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    currency: String,
    placeholder: String? = null,
    accessibilityLabel: String? = null,
) {
    val c = LandezaColors.current
    // This focus flag is set by onFocusChanged below and read by amountSurface to draw the focused
    // look.
    var focused by remember { mutableStateOf(false) }
    val style = LandezaType.displaySm.copy(color = MaterialTheme.colorScheme.onSurface)
    Column(
        Modifier.fillMaxWidth().amountSurface(RoundedCornerShape(16.dp), focused).padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(label, style = LandezaType.overline, color = c.textDim)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(currency, style = LandezaType.title, color = c.textDim)
            // The field takes the row width left after the currency code, offers a decimal
            // keyboard on a single line, and sets a content description only when an accessibility
            // label is given.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { focused = it.isFocused }
                    .semantics { if (accessibilityLabel != null) contentDescription = accessibilityLabel },
                textStyle = style,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                decorationBox = { inner ->
                    Box {
                        // The placeholder, or "0" when none is given, is drawn in the dim colour
                        // under the inner field only while the value is empty, so it goes away on
                        // the first keystroke.
                        if (value.isEmpty()) Text(placeholder ?: "0", style = style.copy(color = c.textDim))
                        inner()
                    }
                },
            )
        }
    }
}

/** Name input with a leading mark. */
@Composable
fun NameField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    leading: @Composable () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().amountSurface(RoundedCornerShape(16.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Column(Modifier.weight(1f)) {
            Text(label, style = LandezaType.overline, color = LandezaColors.current.textDim)
            // The column's weight lets the input take the width the leading mark leaves, with the
            // label as an overline above it.
            SheetInput(value, onValueChange, placeholder, LandezaType.titleSm)
        }
    }
}

/** Dim helper text under a field. */
@Composable
fun FieldNote(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier, style = LandezaType.caption, color = LandezaColors.current.textDim)

/** Auth text field with an optional show/hide eye for passwords and an error line. */
@Composable
fun LandezaTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    isPassword: Boolean = false,
    passwordVisible: Boolean = false,
    onTogglePassword: (() -> Unit)? = null,
    isError: Boolean = false,
    errorText: String? = null,
) {
    val strings = rememberStrings()
    // The supporting line shows only when errorText is not null, and isError only changes the
    // colours. Masking applies only when isPassword is true and passwordVisible is false. The eye
    // button appears only when a toggle callback is given, so a password field without one always
    // stays masked.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        isError = isError,
        supportingText = if (errorText != null) { { Text(errorText) } } else null,
        keyboardOptions = keyboardOptions,
        visualTransformation = if (isPassword && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None,
        trailingIcon = if (isPassword && onTogglePassword != null) {
            {
                IconButton(onClick = onTogglePassword) {
                    // The icon and its description name the action a tap will take: the crossed
                    // eye with the hide text while the password shows, and the open eye with the
                    // show text while it is masked.
                    Icon(
                        if (passwordVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                        strings(if (passwordVisible) StringKey.PW_HIDE else StringKey.PW_SHOW),
                    )
                }
            }
        } else null,
        shape = RoundedCornerShape(12.dp),
    )
}
