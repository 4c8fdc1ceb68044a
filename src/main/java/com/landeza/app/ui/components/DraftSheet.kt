/*
 * Supplies reusable pieces for bottom-sheet drafts, drawn in the app's theme colours and type
 * styles. LandezaDraftSheet is the container: it opens fully expanded, scrolls its content
 * vertically and draws a header only when a title or subtitle is given, and AddActionsSheet shows
 * it holding action cards. The selection widgets mark themselves selectable with a Tab role and
 * report taps through callbacks without keeping any selection state. ScrollPillRow measures its
 * own children and uses their offsets to bring the chosen pill into view.
 */
package com.landeza.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType

/** Modal bottom sheet for drafts and pickers; a null [title] hides the header (e.g. while a sub page is open). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LandezaDraftSheet(
    onDismiss: () -> Unit,
    title: String? = null,
    subtitle: AnnotatedString? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LandezaColors.current
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping at a
    // half-expanded state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.sheetSurface,
        dragHandle = { BottomSheetDefaults.DragHandle(color = c.sheetGrip) },
    ) {
        // Padding comes after verticalScroll, so it sits inside the scrolled content and the 24dp
        // bottom space scrolls along with the last item.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
            if (title != null) Text(title, style = LandezaType.title, color = MaterialTheme.colorScheme.onSurface)
            if (subtitle != null) Text(subtitle, Modifier.padding(top = 4.dp), style = LandezaType.bodySm, color = c.textDim)
            // The 16dp gap appears only when a header was drawn, so header-less sheets start their
            // content right under the drag handle.
            if (title != null || subtitle != null) Spacer(Modifier.height(16.dp))
            content()
        }
    }
}

/** Back arrow and title of a page shown inside a sheet. */
@Composable
fun SheetPageHeader(title: String, onBack: () -> Unit) {
    val strings = rememberStrings()
    Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            // The content description comes from the current-language strings, so screen readers
            // announce the back action.
            Icon(glyphIcon(V2Icons.back), strings(StringKey.STEP_BACK), Modifier.size(22.dp), tint = MaterialTheme.colorScheme.onSurface)
        }
        Text(title, style = LandezaType.title, color = MaterialTheme.colorScheme.onSurface)
    }
}

/** Full-width call to action at the bottom of a draft sheet. */
@Composable
fun DraftSheetPrimaryButton(text: String, enabled: Boolean, onClick: () -> Unit) =
    LandezaPrimaryButton(text, onClick, Modifier.padding(top = 20.dp), enabled = enabled)

/** Segmented / quick-amount pill. */
@Composable
fun V2Pill(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    // The modifier order matters: clip comes before background and selectable, so the fill and the
    // press ripple stay inside the pill. Padding comes last, so the padded area is part of the
    // touch target.
    Text(
        label,
        modifier
            .clip(CircleShape)
            .background(if (selected) cs.primary else LandezaColors.current.surfaceSunken)
            .selectable(selected, role = Role.Tab, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        style = LandezaType.label,
        color = if (selected) cs.onPrimary else cs.onSurface,
        maxLines = 1,
        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
    )
}

/** Horizontally scrolling row of pills that scrolls the pill at [selectedIndex] (-1 = none) into view. */
@Composable
fun ScrollPillRow(selectedIndex: Int, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val scroll = rememberScrollState()
    // Holds the pill start offsets in pixels from the last measure pass. It is a remembered plain
    // list, so rewriting it during layout causes no recomposition.
    val starts = remember { mutableListOf<Int>() }
    LaunchedEffect(selectedIndex) {
        // Waiting one frame lets layout fill starts before it is read; on the first composition
        // the list would still be empty.
        withFrameNanos { }
        // Scrolls so the chosen pill starts 48px from the left edge, clamped at 0, so a start of
        // 300 scrolls to 252. An index of -1 or one past the end gives null and leaves the scroll
        // where it is.
        starts.getOrNull(selectedIndex)?.let { scroll.animateScrollTo((it - 48).coerceAtLeast(0)) }
    }
    Layout(content, modifier.fillMaxWidth().horizontalScroll(scroll)) { measurables, constraints ->
        val gap = 8.dp.roundToPx()
        // Children are measured with a minimum size of zero, so the row's own minimum constraints
        // do not stretch each pill.
        val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
        starts.clear()
        var x = 0
        // With widths 60 and 80 and an 8px gap, the starts are 0 and 68 and x ends at 156.
        placeables.forEach { starts += x; x += it.width + gap }
        val height = maxOf(placeables.maxOfOrNull { it.height } ?: 0, constraints.minHeight)
        // Subtracting one gap drops the trailing gap after the last pill, so 156 becomes 148. With
        // no children x - gap is negative, and the width falls back to minWidth.
        layout(maxOf(x - gap, constraints.minWidth), height) {
            // Each pill is centred vertically within the height of the tallest pill.
            placeables.forEachIndexed { i, p -> p.place(starts[i], (height - p.height) / 2) }
        }
    }
}

/** Option of a [SegmentedChoice]. */
class SegmentOption<T>(val value: T, val label: String, val icon: List<String>)

/** Segmented toggle with icons. */
@Composable
fun <T> SegmentedChoice(options: List<SegmentOption<T>>, selected: T, onSelect: (T) -> Unit) {
    val c = LandezaColors.current
    val cs = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.surfaceSunken).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        options.forEach { option ->
            val on = option.value == selected
            // Equal weights split the row evenly between the options whatever their label length.
            // Selection compares values with ==, so every option equal to selected is drawn as on.
            Row(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (on) cs.surface else Color.Transparent)
                    .selectable(on, role = Role.Tab) { onSelect(option.value) }
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and label colours switch together, using the link tint and full text
                // colour when on and the dim colour when off.
                V2Icon(option.icon, if (on) c.link else c.textDim, 16.dp)
                Text(option.label, style = LandezaType.label, color = if (on) cs.onSurface else c.textDim)
            }
        }
    }
}

/** Warns that a wallet would go below zero: available, spend and what is left; confirm goes ahead anyway. */
@Composable
fun OverdraftDialog(
    title: String,
    body: String,
    availableLabel: String,
    availableValue: String,
    spendLabel: String,
    spendValue: String,
    leftLabel: String,
    leftValue: String,
    reviewHint: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val c = LandezaColors.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(body, style = LandezaType.bodySm)
                // The three label/value rows keep a fixed order: available, spend, then left.
                listOf(availableLabel to availableValue, spendLabel to spendValue, leftLabel to leftValue)
                    .forEachIndexed { i, (label, value) ->
                        Row(Modifier.fillMaxWidth()) {
                            Text(label, Modifier.weight(1f), style = LandezaType.bodySm, color = c.textDim)
                            // Only index 2, the amount left after the spend, is drawn in the
                            // negative colour.
                            Text(value, style = LandezaType.amount, color = if (i == 2) c.negative else MaterialTheme.colorScheme.onSurface)
                        }
                    }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel, color = c.negative) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(reviewHint) } },
    )
}

/** Sheet opened by the bottom-bar add button: manual entry or scanning a purchase. */
@Composable
fun AddActionsSheet(onDismiss: () -> Unit, onAddTransaction: () -> Unit, onScanProduct: () -> Unit) {
    val strings = rememberStrings()
    // No title or subtitle is passed, so the sheet draws no header and the two action cards start
    // at the top.
    LandezaDraftSheet(onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AddActionRow(glyphIcon(V2Icons.plus), strings(StringKey.ADD_ACTION_MANUAL_TITLE), strings(StringKey.ADD_ACTION_MANUAL_SUBTITLE), onAddTransaction)
            AddActionRow(ScanIcon, strings(StringKey.ADD_ACTION_SCAN_TITLE), strings(StringKey.ADD_ACTION_SCAN_SUBTITLE), onScanProduct)
        }
    }
}

/**
 * The whole card, not only the icon, triggers onClick; the text column takes its weight so a long
 * subtitle wraps instead of pushing the icon off the row.
 */
@Composable
private fun AddActionRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    val c = LandezaColors.current
    LandezaCard(onClick = onClick) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconCircle(icon, c.link)
            Column(Modifier.weight(1f)) {
                Text(title, style = LandezaType.titleSm, color = MaterialTheme.colorScheme.onSurface)
                Text(subtitle, style = LandezaType.bodySm, color = c.textDim)
            }
        }
    }
}
