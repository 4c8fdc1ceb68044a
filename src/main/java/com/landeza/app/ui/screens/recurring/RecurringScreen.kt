package com.landeza.app.ui.screens.recurring

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.AppLanguage
import com.landeza.app.data.model.RecurrenceInterval
import com.landeza.app.data.model.RecurringSeries
import com.landeza.app.data.model.TransactionType
import com.landeza.app.data.todayISO
import com.landeza.app.ui.CurrencyFormatter
import com.landeza.app.ui.Snack
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.PageTopBar
import com.landeza.app.ui.rememberAppLanguage
import com.landeza.app.ui.rememberCurrencyFormatter
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.shortDateLabel
import com.landeza.app.ui.components.CategoryIcon
import com.landeza.app.ui.components.CategoryIconSize
import com.landeza.app.ui.components.LandezaSkeletonRows
import com.landeza.app.ui.components.V2Icon
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaExtraColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.theme.appCanvas
import com.landeza.app.ui.theme.landezaItem
import com.landeza.app.ui.theme.cardAurora
import com.landeza.app.ui.theme.ctaBrush

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.math.abs

private class RecurringItemContent(
    private val items: List<RecurringSeries>,
    private val today: String,
    private val t: (StringKey) -> String,
    private val language: AppLanguage,
    private val colors: LandezaExtraColors,
    private val format: CurrencyFormatter,
    private val coroutineScope: CoroutineScope,
    private val onEdit: (String) -> Unit,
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
            modifier = with(scope) { landezaItem() }.fillMaxWidth()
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
                val amountText = (if (isIncome) "+" else "−") + format(abs(s.amount))
                Text(amountText, style = LandezaType.amount, color = amountColor, maxLines = 1, softWrap = false, modifier = Modifier.padding(start = 12.dp))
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

/**
 * Programados: barra con volver + título + "+", y una tarjeta por serie (monto, frecuencia y
 * próxima fecha; las vencidas y las del día van marcadas) con sus acciones.
 */
@Composable
fun RecurringScreen(onBack: () -> Unit, onCreate: () -> Unit, onEditSeries: (String) -> Unit) {
    val t = rememberStrings()
    val language = rememberAppLanguage()
    val colors = LandezaColors.current
    val format = rememberCurrencyFormatter()
    val scope = rememberCoroutineScope()
    val series by AppContainer.recurringSeriesRepository.series.collectAsStateWithLifecycle()
    // The skeleton shows only while the first refresh runs with nothing cached.
    val loading = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        runCatching { AppContainer.recurringSeriesRepository.refresh() }
        loading.value = false
    }
    // Active series by next date, paused ones last.
    val list = series.sortedWith(compareBy<RecurringSeries>({ !it.active }, { it.nextOccurrenceDate }))
    val content = RecurringItemContent(list, todayISO(), t, language, colors, format, scope, onEditSeries)
    Column(Modifier.fillMaxSize().appCanvas(MaterialTheme.colorScheme.background)) {
        PageTopBar(t(StringKey.RECURRING_TITLE), onBack) {
            val newLabel = t(StringKey.RECURRING_NEW)
            Box(
                Modifier.size(48.dp).clip(CircleShape).clickable(role = Role.Button, onClick = onCreate)
                    .semantics { contentDescription = newLabel },
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.size(40.dp).clip(CircleShape).background(ctaBrush()), contentAlignment = Alignment.Center) {
                    V2Icon(V2Icons.plus, Color.White, 20.dp, strokeWidth = 2.2f)
                }
            }
        }
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (list.isEmpty() && loading.value) item(content = recurringListSkeleton)
            else if (list.isEmpty()) item {
                Text(
                    t(StringKey.RECURRING_EMPTY), Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
                    color = colors.textDim, textAlign = TextAlign.Center, style = LandezaType.bodySm,
                )
            }
            val keys = ItemKeyLookup({ (it as RecurringSeries).id }, list)
            items(list.size, key = { keys(it)!! }, contentType = ItemContentTypeLookup(NullContentType, list)) { i -> content(this, i) }
        }
    }
}

/**
 * Runs an occurrence write (confirm or skip) in [scope], then refreshes the budgets and fixed
 * expenses it moves; a failure ends in the error snackbar.
 */
internal fun settleOccurrence(scope: CoroutineScope, block: suspend () -> Unit) {
    scope.launch {
        runCatching { block() }
            .onSuccess {
                runCatching { AppContainer.budgetRepository.refresh() }
                runCatching { AppContainer.fixedExpenseRepository.refresh() }
            }
            .onFailure(Snack::showError)
    }
}

/** "Mensual", "Semanal"… for a series' interval. */
internal fun intervalLabel(interval: RecurrenceInterval, t: (StringKey) -> String): String = t(
    when (interval) {
        RecurrenceInterval.DAILY -> StringKey.NM_FREQ_DAILY
        RecurrenceInterval.WEEKLY -> StringKey.RECURRENCE_WEEKLY
        RecurrenceInterval.MONTHLY -> StringKey.RECURRENCE_MONTHLY
        RecurrenceInterval.YEARLY -> StringKey.RECURRENCE_YEARLY
    },
)

/** Text action of a series card; [highlighted] puts it on a tinted pill. Keeps a 48dp touch target. */
@Composable
internal fun FlowRowScope.CardAction(label: String, color: Color, highlighted: Boolean = false, onClick: () -> Unit) {
    Box(
        Modifier.heightIn(min = 48.dp).clip(RoundedCornerShape(10.dp))
            .background(if (highlighted) color.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = color, softWrap = false, maxLines = 1, style = LandezaType.label)
    }
}

internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a position to its item's content type; index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Gives null for every item, so all rows share one content type.
 */
internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

/**
 * Three padded skeleton rows, shown while the first load runs.
 */
internal val recurringListSkeleton: @Composable LazyItemScope.() -> Unit = { LandezaSkeletonRows(rows = 3, modifier = Modifier.padding(vertical = 8.dp)) }
