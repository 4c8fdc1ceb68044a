/*
 * Provides the shared building blocks for sheet forms: a caption, a bordered container, a
 * single-line text input, a pill and two date fields. SheetDateBox and DateOptionRow each keep
 * their own remembered open flag and show SheetDatePicker while it is true. The picker clears that
 * flag through onDismiss after any of its actions. Dates move between these functions as ISO
 * local-date strings, or null for no date. They become epoch millis only inside the picker, where
 * the Material DatePicker needs them.
 */
package com.landeza.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.landeza.app.data.fmtDate
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.ThousandsGroupingVisualTransformation
import com.landeza.app.ui.longDateLabel
import com.landeza.app.ui.rememberAppLanguage
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaDefaultTextStyle
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Caption placed above a sheet field; the 8dp bottom padding separates it from the field that
 * follows.
 */
@Composable
fun SheetLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(bottom = 8.dp),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Conteneur bordé et arrondi, cliquable si `onClick` est fourni. */
@Composable
fun SheetBox(
    padding: PaddingValues,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The same shape is used for the clip and the border, so the outline and the clipped content
    // share their rounded corners.
    val shape = RoundedCornerShape(14.dp)
    val base = Modifier
        .fillMaxWidth()
        .clip(shape)
        .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
    // The clickable modifier comes after the clip, so the tap ripple stays inside the rounded
    // shape. Padding is applied last, which keeps the padded area tappable as well.
    Box(
        modifier = (if (onClick != null) base.then(Modifier.clickable(onClick = onClick)) else base)
            .padding(padding),
        contentAlignment = Alignment.TopStart,
        content = { content() },
    )
}

/** Champ de saisie sur une ligne, avec placeholder affiché tant que la valeur est vide. */
@Composable
fun SheetInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    style: TextStyle,
    keyboardType: KeyboardType = KeyboardType.Text,
    /** Séparateur de milliers visuel : la valeur stockée reste sans espace. */
    grouped: Boolean = false,
) {
    // The caller's style is merged onto the default text style, but its colour is then always
    // replaced with onBackground.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        textStyle = LandezaDefaultTextStyle.merge(style).copy(color = MaterialTheme.colorScheme.onBackground),
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (grouped) ThousandsGroupingVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The check uses the raw value, not the grouped display text. The placeholder sits
                // in the same Box as the field, so it appears where typing begins.
                if (value.isEmpty()) {
                    Text(placeholder, style = LandezaDefaultTextStyle.merge(style).copy(
                        color = LandezaColors.current.textDim,
                        fontWeight = FontWeight.Medium,
                    ))
                }
                // The inner field must be called here, or the text and cursor are not drawn and no
                // input is taken.
                inner()
            }
        },
    )
}

/** Segmented pill des sheets. */
@Composable
fun SheetPill(label: String, selected: Boolean, onClick: () -> Unit) = V2Pill(label, selected, onClick)

/** Raccourci d'affichage d'un wallet "Type — Bank" → "Type". */
fun shortWalletName(name: String): String = name.substringBefore('—').trim()

/**
 * Champ date : boîte cliquable affichant la date, puis le dialogue calendrier.
 * Avec `allowClear`, la date peut être effacée, sinon elle revient à aujourd'hui.
 */
@Composable
fun SheetDateBox(
    value: String?,
    placeholder: String,
    allowClear: Boolean,
    onValueChange: (String?) -> Unit,
) {
    val strings = rememberStrings()
    val language = rememberAppLanguage()
    // Remembered per instance. Tapping the box sets it, and the picker's onDismiss resets it,
    // which removes the dialog.
    var open by remember { mutableStateOf(false) }
    SheetBox(PaddingValues(horizontal = 14.dp, vertical = 13.dp), onClick = { open = true }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(SheetIcons.calendar, null, modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant)
            // A null value falls back to the placeholder in the dim colour, so an unset date
            // stands apart from a chosen one.
            Text(
                value?.let { longDateLabel(it, language) } ?: placeholder,
                modifier = Modifier.padding(start = 10.dp),
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                color = if (value != null) MaterialTheme.colorScheme.onBackground else LandezaColors.current.textDim,
            )
        }
    }
    if (open) {
        SheetDatePicker(value, allowClear, onValueChange, onDismiss = { open = false })
    }
}

/** Dialogue calendrier : confirmation de la date choisie, ou effacement / aujourd'hui. */
@Composable
fun SheetDatePicker(
    value: String?,
    allowClear: Boolean,
    onValueChange: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    val strings = rememberStrings()
    // With no value, the calendar opens on today. A non-null value must be an ISO local date, or
    // LocalDate.parse throws.
    val fallback = value ?: LocalDate.now().toString()
    // The picker works with millis at UTC midnight, and the confirm path converts back with UTC
    // too. The chosen calendar day therefore round-trips unchanged whatever the device time zone.
    // The state is remembered, so a later change to value does not move the selection while the
    // dialog stays open.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = LocalDate.parse(fallback).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
    )
    // Dismissing by tapping outside or pressing back only closes the dialog and leaves the value
    // as it was. Confirming without a selected day also closes it, without calling onValueChange.
    DatePickerDialog(
        onDismissRequest = { onDismiss() },
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { millis ->
                    onValueChange(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString())
                }
                onDismiss()
            }) { Text(strings(StringKey.DATE_PICKER_USE_DATE)) }
        },
        dismissButton = {
            TextButton(onClick = {
                onValueChange(if (allowClear) null else LocalDate.now().toString())
                onDismiss()
            }) {
                // The button label follows the same allowClear choice as its action: clearing to
                // null, or resetting to today's date.
                Text(strings(if (allowClear) StringKey.DATE_PICKER_NO_DATE else StringKey.DATE_PICKER_TODAY))
            }
        },
    ) {
        DatePicker(state = state)
    }
}

/** Variante ligne d'option : icône calendrier, libellé et date, ouvrant le calendrier. */
@Composable
fun DateOptionRow(
    label: String,
    value: String?,
    placeholder: String,
    allowClear: Boolean,
    onValueChange: (String?) -> Unit,
) {
    // Uses the same open-flag pattern as SheetDateBox, but the row shows the value through fmtDate
    // instead of longDateLabel.
    var open by remember { mutableStateOf(false) }
    StepOptionRow(
        icon = V2Icons.cal,
        label = label,
        value = value?.let { fmtDate(it) } ?: placeholder,
        onClick = { open = true },
    )
    if (open) {
        SheetDatePicker(value, allowClear, onValueChange, onDismiss = { open = false })
    }
}
