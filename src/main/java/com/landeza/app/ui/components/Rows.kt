/*
 * Shared Compose building blocks for pages and lists: a top bar with a back button and title, a
 * dashed-outline row for adding an item, pulsing placeholder rows shown while loading, and a row
 * for one movement. Each reads its colours from LandezaColors and MaterialTheme, and its texts
 * from rememberStrings, while composing, so they follow theme and language changes. Clicks are
 * handed back through the callbacks. The skeleton's infinite animation is the only state any of
 * them keeps.
 */
package com.landeza.app.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.landeza.app.data.formatMoney
import com.landeza.app.data.model.Transaction
import com.landeza.app.data.model.TransactionStatus
import com.landeza.app.data.model.TransactionType
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType

/** A page's top bar: the back button, the title and the page's own [actions] at the end. */
@Composable
fun PageTopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    // One string serves as both the click label and the content description, so screen readers
    // announce the back button in the current language.
    val back = rememberStrings()(StringKey.COMMON_BACK)
    Row(Modifier.padding(start = 4.dp, top = 4.dp, end = 12.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The 48.dp box gives a full touch target around the 24.dp glyph; clipping before
        // clickable keeps the press indication circular.
        Box(
            Modifier.size(48.dp).clip(CircleShape)
                .clickable(role = Role.Button, onClickLabel = back, onClick = onBack)
                .semantics { contentDescription = back },
            contentAlignment = Alignment.Center,
        ) { V2Icon(V2Icons.back, MaterialTheme.colorScheme.onBackground, 24.dp) }
        // weight(1f) gives the title whatever width is left, so the actions stay at the end; a
        // long title ellipsizes on one line instead of pushing them out. heading() marks it as the
        // page heading for accessibility navigation.
        Text(
            title, Modifier.weight(1f).padding(start = 4.dp).semantics { heading() },
            color = MaterialTheme.colorScheme.onBackground, style = LandezaType.title, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Actions run in this Row's RowScope, so callers can use weight or alignment on their own
        // items.
        actions()
    }
}

/** Dashed-outline "+ New …" row at the top of a list. */
@Composable
fun DashedNewRow(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val color = LandezaColors.current.link
    val outline = MaterialTheme.colorScheme.outline
    // Modifier order matters: the clip rounds the row, and clickable comes before padding so the
    // padded area is tappable too.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .drawBehind {
                // The dash pattern is 8.dp on and 6.dp off with a 1.5.dp stroke, converted to
                // pixels at draw time so it scales with screen density.
                drawRoundRect(
                    outline,
                    cornerRadius = CornerRadius(16.dp.toPx()),
                    style = Stroke(1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 6.dp.toPx()))),
                )
            }
            .clickable(onClick = onClick)
            .padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        V2Icon(V2Icons.plus, color, 18.dp)
        Text(text, style = LandezaType.label, color = color)
    }
}

/** Pulsing placeholder rows shown while a list loads. */
@Composable
fun LandezaSkeletonRows(rows: Int, modifier: Modifier = Modifier) {
    val loading = rememberStrings()(StringKey.COMMON_LOADING)
    // Alpha runs from 0.45 to 1 over 900 ms and back for as long as the rows are composed; every
    // placeholder shares this value, so they pulse together.
    val pulse by rememberInfiniteTransition(label = "skeleton")
        .animateFloat(0.45f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "pulse")
    // The column carries one loading description, so the placeholders are announced once rather
    // than as a series of empty boxes.
    Column(modifier.fillMaxWidth().semantics { contentDescription = loading }, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A rows value of zero or less draws no placeholders.
        repeat(rows) {
            Box(
                Modifier.fillMaxWidth().height(56.dp).alpha(pulse)
                    .clip(RoundedCornerShape(16.dp)).background(LandezaColors.current.surfaceSunken),
            )
        }
    }
}

/** Movement row: category icon, title, [subtitle] and the signed amount. */
@Composable
fun TransactionRow(txn: Transaction, subtitle: String, onClick: () -> Unit) {
    val c = LandezaColors.current
    val onSurface = MaterialTheme.colorScheme.onSurface
    // Planned movements are drawn at 70% opacity, and this applies to the icon, texts and amount
    // alike.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp)
            .alpha(if (txn.status == TransactionStatus.PLANNED) 0.7f else 1f),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CategoryIcon(txn.category, size = CategoryIconSize.ROW)
        Column(Modifier.weight(1f)) {
            // A blank description falls back to the category's name.
            Text(
                txn.description.ifBlank { categoryName(txn.category) },
                style = LandezaType.label, color = onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The subtitle line is left out when it is blank, so the title sits alone.
            if (subtitle.isNotBlank()) {
                Text(subtitle, style = LandezaType.caption, color = c.textDim, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Transfers get no sign. Expenses use the "−" minus sign character, not a hyphen, so an
        // expense of 5000 shows "−" followed by formatMoney's text.
        val sign = when (txn.type) {
            TransactionType.INCOME -> "+"
            TransactionType.EXPENSE -> "−"
            TransactionType.TRANSFER -> ""
        }
        // Only income uses the positive colour; expenses and transfers share onSurface.
        Text(
            sign + formatMoney(txn.amount, txn.currency),
            style = LandezaType.amount,
            color = if (txn.type == TransactionType.INCOME) c.positive else onSurface,
            maxLines = 1,
        )
    }
}
