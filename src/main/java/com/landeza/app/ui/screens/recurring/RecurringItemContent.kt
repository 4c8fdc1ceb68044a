package com.landeza.app.ui.screens.recurring

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.landeza.app.data.model.AppLanguage
import com.landeza.app.data.model.RecurringSeries
import com.landeza.app.data.model.TransactionType
import com.landeza.app.ui.CurrencyFormatter
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.shortDateLabel
import com.landeza.app.ui.components.CategoryIcon
import com.landeza.app.ui.components.CategoryIconSize
import com.landeza.app.ui.components.V2Icon
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.theme.LandezaExtraColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.theme.landezaItem
import com.landeza.app.ui.theme.cardAurora

import kotlinx.coroutines.CoroutineScope

import kotlin.math.abs

private class RecurringItemContent(
    private val items: List<RecurringSeries>,
    private val today: String,
    private val t: (StringKey) -> String,
    private val language: AppLanguage,
    private val colors: LandezaExtraColors,
    private val format: CurrencyFormatter,
    private val coroutineScope: CoroutineScope,
    private val onEdit: (RecurringSeries) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items.
        val s = items[index]
        // A paused series never counts as due, so it gets no warning border, clock icon or overdue
        // label.
        val isDue = s.active && s.isDue()
        // Dates are compared as plain strings, so today and nextOccurrenceDate must share one
        // fixed-width, most-significant-first format (such as yyyy-MM-dd) for this to order
        // correctly.
        val isOverdue = isDue && s.nextOccurrenceDate < today
        // Paused is checked first, so a paused series whose date has passed still reads as paused.
        val sub = when {
            !s.active -> t(StringKey.RECURRING_PAUSED)
            !isDue -> "${intervalLabel(s.interval, t)} · ${t(StringKey.RECURRING_NEXT_DUE)} ${shortDateLabel(s.nextOccurrenceDate, language)}"
            isOverdue -> "${intervalLabel(s.interval, t)} · ${t(StringKey.RECURRING_OVERDUE_SINCE)} ${shortDateLabel(s.nextOccurrenceDate, language)}"
            else -> "${intervalLabel(s.interval, t)} · ${t(StringKey.RECURRING_DUE_TODAY)}"
        }
        val isIncome = s.type == TransactionType.INCOME
        val borderColor = if (isDue) colors.warning else MaterialTheme.colorScheme.outline
        Column(
            modifier = landezaItem(scope).fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surface)
                .cardAurora()
                .border(1.dp, borderColor, RoundedCornerShape(16.dp))
                .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CategoryIcon(category = s.category, size = CategoryIconSize.ROW)
                // The weighted column takes the leftover width, so a long name is cut with an
                // ellipsis while the single-line amount keeps its full width.
                Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(s.name, style = LandezaType.titleSm, color = MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        if (isDue) V2Icon(V2Icons.clock, colors.warning, 14.dp)
                        val color = if (isOverdue) colors.warning else if (isDue) colors.warning else MaterialTheme.colorScheme.onSurfaceVariant
                        Text(sub, style = LandezaType.bodySm, color = color, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
                val amountColor = when {
                    // A paused series shows a dim amount whatever its type.
                    !s.active -> colors.textDim
                    isIncome -> colors.positive
                    else -> colors.negative
                }
                // The sign comes from the type and the stored sign is dropped: an expense of -12.5
                // or 12.5 both show "−" plus format(12.5). The minus is U+2212, not a hyphen.
                val altText = (if (isIncome) "+" else "−") + format(abs(s.amount))
                Text(altText, style = LandezaType.amount, color = amountColor, maxLines = 1, softWrap = false, modifier = Modifier.padding(start = 12.dp))
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.padding(top = 4.dp).offset(x = (-8).dp)
            ) {
                RecurringSeriesActions(s, t, colors, coroutineScope, onEdit, isDue)
            }
        }
    }
}
