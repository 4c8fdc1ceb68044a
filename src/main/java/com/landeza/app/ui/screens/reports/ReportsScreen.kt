/*
 * Fetches a spending report for the last 3, 6 or 12 months and renders it as a scrolling list of
 * cards. ReportsScreen holds the selected range, the loaded report, a failure flag, the tapped
 * month and a retry counter. A LaunchedEffect keyed on range and retry clears the old data and
 * calls loadReport, which delegates to load. load makes three API calls and either stores a new
 * Report or raises the failure flag. The list then shows the cards, an error with retry, or a
 * skeleton. The card composables are stateless: they read only the Report passed in, and
 * MonthsCard reports taps back through its onPick callback.
 */
package com.landeza.app.ui.screens.reports

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.AppLanguage
import com.landeza.app.data.model.Report
import com.landeza.app.data.model.ReportChange
import com.landeza.app.data.model.ReportChanges
import com.landeza.app.data.model.ReportTotals
import com.landeza.app.data.remote.ApiClient
import com.landeza.app.ui.CurrencyFormatter
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.Strings
import com.landeza.app.ui.components.CategoryIcon
import com.landeza.app.ui.components.CategoryIconSize
import com.landeza.app.ui.components.DonutSlice
import com.landeza.app.ui.components.LandezaCard
import com.landeza.app.ui.components.LandezaPrimaryButton
import com.landeza.app.ui.components.LandezaSkeletonRows
import com.landeza.app.ui.components.V2Pill
import com.landeza.app.ui.components.categoryColor
import com.landeza.app.ui.components.categoryLabel
import com.landeza.app.ui.components.categoryTone
import com.landeza.app.ui.rememberAppLanguage
import com.landeza.app.ui.rememberCurrencyFormatter
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.theme.appCanvas
import com.landeza.app.ui.theme.rememberIntroProgress
import com.landeza.app.ui.tour.tourTarget
import kotlinx.coroutines.CancellationException
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Display text with two flags; nothing here ties flat to good.
 */
private data class Delta(val text: String, val good: Boolean, val flat: Boolean)

/** Espaço no fim da lista de relatórios. */
internal val reportsListBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(58.dp))
}

/**
 * Passes all three states to load unchanged and adds no handling.
 */
private suspend fun loadReport(
    range: MutableIntState,
    report: MutableState<Report?>,
    failed: MutableState<Boolean>,
) {
    // load reads range itself, so the current selected value is used when this call runs.
    load(range, report, failed)
}

/**
 * Fetches the totals, months and changes of the last [range] months and builds the [Report];
 * a failure sets [failed] and leaves [report] as it was.
 */
private suspend fun load(range: MutableIntState, report: MutableState<Report?>, failed: MutableState<Boolean>) {
    // The month count is read once, before any request, so all three calls below use the same
    // range.
    val months = range.intValue
    // Clearing the flag first lets a retry show the skeleton instead of the old error while the
    // requests run.
    failed.value = false
    // The three requests run one after another. Any throw ends the block, so a Report is built
    // only when totals, changes and months all arrive.
    runCatching {
        val api = ApiClient.api
        val totals = api.getReportTotals(months)
        val changes = api.getReportChanges(months)
        // The API names categories by backend id, the app by local id.
        val categories = changes.categories.map {
            // When the category repository knows no local id for a backend id, the backend id is
            // kept as is, so the category still appears under that id.
            ReportChange(AppContainer.categoryRepository.idForBackendId(it.categoryId) ?: it.categoryId, it.current, it.previous)
        }
        // byCategory keeps only categories with positive current spending, biggest first. For
        // example, current values 0, 40 and 90 give [(c, 90), (b, 40)].
        Report(
            totals = ReportTotals(totals.income, totals.expenses, totals.savings, totals.savingsRate),
            months = api.getReportMonths(months),
            changes = ReportChanges(changes.current, changes.previous, categories),
            byCategory = categories.filter { it.current > 0 }.sortedByDescending { it.current }.map { it.category to it.current },
        )
    }.onSuccess { report.value = it }
        .onFailure { if (it is CancellationException) throw it; failed.value = true }
}

/**
 * Each entry is a month count with its pill label and subtitle. range is only ever set from this
 * list or to the initial 3, so lookups by month count always find an entry.
 */
private val RANGES = listOf(
    Triple(3, StringKey.REPORTS_RANGE_3M, StringKey.REPORTS_SUBTITLE_3M),
    Triple(6, StringKey.REPORTS_RANGE_6M, StringKey.REPORTS_SUBTITLE_6M),
    Triple(12, StringKey.REPORTS_RANGE_12M, StringKey.REPORTS_SUBTITLE_12M),
)

/**
 * Reportes: periodo de 3/6/12 meses, totales con tasa de ahorro, ingresos vs. gastos por mes
 * (tocar un mes muestra ese mes), gasto por categoría en dona y qué cambió frente al periodo
 * anterior.
 */
@Composable
fun ReportsScreen() {
    val t = rememberStrings()
    val language = rememberAppLanguage()
    val c = LandezaColors.current
    val format = rememberCurrencyFormatter()
    // The screen opens on the 3-month range.
    val range = remember { mutableIntStateOf(3) }
    val report = remember { mutableStateOf<Report?>(null) }
    val failed = remember { mutableStateOf(false) }
    // Tapped month (index into months); null = the latest one.
    val picked = remember { mutableStateOf<Int?>(null) }
    // Incrementing retry reruns the effect below even though the range has not changed.
    val retry = remember { mutableIntStateOf(0) }
    // A change of either key cancels the running load before starting a new one. load rethrows the
    // CancellationException, so a cancelled request never sets the failure flag.
    LaunchedEffect(range.intValue, retry.intValue) {
        // The old range's figures are dropped, so what shows always matches the selected pill.
        report.value = null
        picked.value = null
        // picked is reset along with the report, so an index from the old range never points into
        // the new months list.
        loadReport(range, report, failed)
    }
    val r = report.value
    LazyColumn(
        Modifier.fillMaxSize().appCanvas(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column {
                Text(t(StringKey.TITLE_REPORTS), Modifier.semantics { heading() }, color = MaterialTheme.colorScheme.onBackground, style = LandezaType.headline)
                // The subtitle comes from the third element of the RANGES entry matching the
                // selected month count.
                Text(t(RANGES.first { it.first == range.intValue }.third), color = c.textDim, style = LandezaType.bodySm)
            }
        }
        item {
            Row(Modifier.tourTarget("rep.range", 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping the already selected pill writes the same value, so the effect does not
                // restart.
                for ((months, label, _) in RANGES) V2Pill(t(label), range.intValue == months, onClick = { range.intValue = months })
            }
        }
        // Loaded data takes priority, then the error state. With neither, a 4-row skeleton shows,
        // which is also the state while a retry runs.
        if (r != null) {
            item { TotalsCard(r, t, format) }
            // When no month has been tapped, the last index is passed, so the latest month is
            // shown in figures.
            item { MonthsCard(r, picked.value ?: r.months.lastIndex, { picked.value = it }, t, language, format) }
            item { CategoryCard(r, t, format) }
            item { ChangesCard(r, t, format) }
        } else if (failed.value) item {
            Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(t(StringKey.API_OFFLINE), color = c.textDim, style = LandezaType.bodySm, textAlign = TextAlign.Center)
                // Bumping the counter restarts the LaunchedEffect, which clears the failure flag
                // and fetches again.
                LandezaPrimaryButton(t(StringKey.COMMON_RETRY), onClick = { retry.intValue++ })
            }
        } else item { LandezaSkeletonRows(4) }
        // The bottom spacer is the last item in every state.
        item(content = reportsListBottomSpacer)
    }
}

@Composable
private fun TotalsCard(r: Report, t: Strings, format: CurrencyFormatter) {
    val c = LandezaColors.current
    val ch = r.changes
    // Expenses against the previous period, in percent; nothing to compare without a previous.
    val delta = if (ch.previous > 0) {
        // Example: previous 100 and current 120 give +20. Previous 100 and current 80 give −20.
        // The value is rounded to the nearest whole percent.
        val pct = ((ch.current - ch.previous) / ch.previous * 100).roundToInt()
        // A rise shows "+20%", a fall shows "−20%" with U+2212, and anything that rounds to 0
        // shows "0%" as flat. Only a fall counts as good.
        Delta(if (pct > 0) "+$pct%" else if (pct < 0) "−${-pct}%" else "0%", good = pct < 0, flat = pct == 0)
    } else null
    LandezaCard(Modifier.fillMaxWidth().tourTarget("rep.totals", 16.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(t(StringKey.REPORTS_PERIOD_TOTALS).uppercase(), color = c.textDim, style = LandezaType.overline)
            AmountRow(t(StringKey.HOME_INCOME), format(r.totals.income), c.positive)
            AmountRow(t(StringKey.HOME_EXPENSES), format(r.totals.expenses), c.negative)
            AmountRow(t(StringKey.HOME_SAVINGS), format(r.totals.savings), MaterialTheme.colorScheme.onSurface)
            // The savings rate is printed as received with a percent sign appended. It is not
            // formatted or rounded here.
            AmountRow(t(StringKey.REPORTS_SAVINGS_RATE), "${r.totals.savingsRate}%", MaterialTheme.colorScheme.onSurface)
            if (delta != null) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DeltaBadge(delta)
                Text("${t(StringKey.HOME_EXPENSES)} ${t(StringKey.REPORTS_VS_PREVIOUS)}", color = c.textDim, style = LandezaType.caption)
            }
        }
    }
}

@Composable
private fun MonthsCard(r: Report, selected: Int, onPick: (Int) -> Unit, t: Strings, language: AppLanguage, format: CurrencyFormatter) {
    val c = LandezaColors.current
    val months = r.months
    LandezaCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(t(StringKey.REPORTS_INCOME_VS_EXPENSES), color = MaterialTheme.colorScheme.onSurface, style = LandezaType.titleSm)
            // An empty months list also passes this check, so the else branch always has at least
            // one month. That keeps maxOf and the index clamp below safe.
            if (months.all { it.income == 0.0 && it.expenses == 0.0 }) {
                EmptyNote(t(StringKey.REPORTS_EMPTY_FLOW_TITLE), t(StringKey.REPORTS_EMPTY_FLOW_BODY))
            } else {
                Text(t(StringKey.REPORTS_TAP_MONTH), color = c.textDim, style = LandezaType.caption)
                // Every bar is scaled against the single largest income or expense value in the
                // period. The floor of 1.0 keeps the division defined.
                val top = months.maxOf { maxOf(it.income, it.expenses) }.coerceAtLeast(1.0)
                // grow runs the intro animation, scaling every bar height up together.
                val grow = rememberIntroProgress()
                Row(Modifier.fillMaxWidth().height(150.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    months.forEachIndexed { i, m ->
                        Column(
                            Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(8.dp))
                                .background(if (i == selected) c.surfaceSunken else Color.Transparent)
                                .selectable(i == selected, role = Role.Tab) { onPick(i) }
                                .padding(vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Row(Modifier.weight(1f), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                for ((v, color) in listOf(m.income to c.positive, m.expenses to c.negative)) Box(
                                    Modifier.width(8.dp).fillMaxHeight((v / top * grow).toFloat().coerceIn(0.02f, 1f))
                                        .clip(RoundedCornerShape(3.dp)).background(color),
                                )
                            }
                            Text(
                                monthName(m.month, language, TextStyle.SHORT), Modifier.padding(top = 4.dp),
                                color = if (i == selected) MaterialTheme.colorScheme.onSurface else c.textDim,
                                style = LandezaType.caption, maxLines = 1, softWrap = false,
                            )
                        }
                    }
                }
                // The tapped (or latest) month in figures.
                val m = months[selected.coerceIn(0, months.lastIndex)]
                // This is the full month name for the figures below. Its short form labels the
                // bars.
                val name = monthName(m.month, language, TextStyle.FULL)
                // A month matching the current year-month, which YearMonth prints as yyyy-MM,
                // reads as "this month". Any other month shows its name with the first letter
                // capitalised, since Spanish month names are lowercase.
                Text(
                    if (m.month.take(7) == YearMonth.now().toString()) t(StringKey.REPORTS_THIS_MONTH) else name.replaceFirstChar { it.titlecase() },
                    color = MaterialTheme.colorScheme.onSurface, style = LandezaType.label,
                )
                AmountRow(t(StringKey.HOME_INCOME), format(m.income), c.positive)
                // The spend label embeds the uncapitalised month name.
                AmountRow(t(StringKey.REPORTS_SPEND_IN, name), format(m.expenses), c.negative)
                AmountRow(t(StringKey.HOME_SAVINGS), format(m.net), MaterialTheme.colorScheme.onSurface)
            }
        }
    }
}

@Composable
private fun CategoryCard(r: Report, t: Strings, format: CurrencyFormatter) {
    val c = LandezaColors.current
    LandezaCard(Modifier.fillMaxWidth().tourTarget("rep.breakdown", 16.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(t(StringKey.REPORTS_SPEND_BY_CATEGORY), color = MaterialTheme.colorScheme.onSurface, style = LandezaType.titleSm)
            if (r.byCategory.isEmpty()) {
                EmptyNote(t(StringKey.REPORTS_EMPTY_CATEGORY_TITLE), t(StringKey.REPORTS_EMPTY_CATEGORY_BODY))
            } else {
                // byCategory holds only positive values and is non-empty here, so total is greater
                // than zero.
                val total = r.byCategory.sumOf { it.second }
                // The slices keep the order of byCategory, so slices[i] is the colour of legend
                // row i.
                val slices = r.byCategory.map { (id, v) -> DonutSlice(v, categoryTone(categoryColor(id))) }
                Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                    Donut(slices, Modifier.size(168.dp))
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(format(total), color = MaterialTheme.colorScheme.onSurface, style = LandezaType.amount, maxLines = 1)
                        Text(t(StringKey.HOME_EXPENSES), color = c.textDim, style = LandezaType.caption)
                    }
                }
                // Each legend row repeats its slice's colour dot, label, share and amount.
                r.byCategory.forEachIndexed { i, (id, v) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(10.dp).clip(CircleShape).background(slices[i].color))
                        Text(
                            categoryLabel(id), Modifier.weight(1f).padding(start = 10.dp),
                            color = MaterialTheme.colorScheme.onSurface, style = LandezaType.bodySm, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        // Each share is rounded on its own, so the shares need not add up to
                        // exactly 100. For example, three equal categories each show 33%.
                        Text("${(v / total * 100).roundToInt()}%", Modifier.padding(horizontal = 8.dp), color = c.textDim, style = LandezaType.caption)
                        Text(format(v), color = MaterialTheme.colorScheme.onSurface, style = LandezaType.amount, maxLines = 1)
                    }
                }
            }
        }
    }
}

@Composable
private fun ChangesCard(r: Report, t: Strings, format: CurrencyFormatter) {
    val c = LandezaColors.current
    // Biggest moves first; categories with nothing in either period are left out.
    val rows = r.changes.categories.filter { it.current != 0.0 || it.previous != 0.0 }.sortedByDescending { abs(it.delta) }
    // rows is already sorted by the absolute size of each category's delta, so the largest changes
    // in either direction come first.
    LandezaCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(t(StringKey.REPORTS_CHANGES_TITLE), color = MaterialTheme.colorScheme.onSurface, style = LandezaType.titleSm)
            Text(t(StringKey.REPORTS_VS_PREVIOUS), color = c.textDim, style = LandezaType.caption)
            // Changes are listed only when the previous period's total is non-zero and at least
            // one category had spending in either period.
            if (rows.isEmpty() || r.changes.previous == 0.0) {
                Text(t(StringKey.REPORTS_CHANGES_EMPTY), color = c.textDim, style = LandezaType.bodySm)
            } else for (ch in rows) Row(verticalAlignment = Alignment.CenterVertically) {
                CategoryIcon(ch.category, size = CategoryIconSize.SM)
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(categoryLabel(ch.category), color = MaterialTheme.colorScheme.onSurface, style = LandezaType.bodySm, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(format(ch.current), color = c.textDim, style = LandezaType.caption, maxLines = 1)
                }
                // Spending less is the good direction.
                val d = ch.delta
                DeltaBadge(
                    when {
                        // Any delta under 0.005 in size counts as unchanged, so tiny floating
                        // leftovers show as "same" rather than as a tiny move.
                        abs(d) < 0.005 -> Delta(t(StringKey.REPORTS_CHANGES_SAME), good = false, flat = true)
                        // An increase gets the negative style, and a decrease is shown with its
                        // positive amount, format(-d), in the good style.
                        d > 0 -> Delta(t(StringKey.REPORTS_CHANGES_MORE, format(d)), good = false, flat = false)
                        else -> Delta(t(StringKey.REPORTS_CHANGES_LESS, format(-d)), good = true, flat = false)
                    },
                )
            }
        }
    }
}

@Composable
private fun DeltaBadge(d: Delta) {
    val c = LandezaColors.current
    // flat is checked first, so a flat delta gets the dim style whatever its good flag says.
    val (fg, bg) = when {
        d.flat -> c.textDim to c.surfaceSunken
        d.good -> c.positive to c.positiveBg
        else -> c.negative to c.negativeBg
    }
    Text(
        d.text, Modifier.clip(CircleShape).background(bg).padding(horizontal = 8.dp, vertical = 2.dp),
        color = fg, style = LandezaType.caption, maxLines = 1, softWrap = false,
    )
}

@Composable
private fun AmountRow(label: String, value: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label takes the leftover width and is cut with an ellipsis, while the value never
        // wraps or shrinks.
        Text(label, Modifier.weight(1f), color = LandezaColors.current.textDim, style = LandezaType.bodySm, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(value, Modifier.padding(start = 12.dp), color = color, style = LandezaType.amount, maxLines = 1, softWrap = false)
    }
}

@Composable
private fun EmptyNote(title: String, body: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = MaterialTheme.colorScheme.onSurface, style = LandezaType.label, textAlign = TextAlign.Center)
        Text(body, Modifier.padding(top = 4.dp), color = LandezaColors.current.textDim, style = LandezaType.bodySm, textAlign = TextAlign.Center)
    }
}

/** Ring of [slices] clockwise from the top, growing in with the intro progress. */
@Composable
private fun Donut(slices: List<DonutSlice>, modifier: Modifier) {
    val grow = rememberIntroProgress()
    Canvas(modifier) {
        // total is the sum of all slice values, and each slice's sweep is its share of 360
        // degrees.
        val total = slices.sumOf { it.value }
        // With a zero or negative total nothing is drawn, so the empty ring never divides by zero.
        if (total <= 0) return@Canvas
        // The stroke width is converted to pixels here for the current density.
        val stroke = 22.dp.toPx()
        // drawArc measures angles clockwise from three o'clock, so starting at −90 places the
        // first slice at the top.
        var start = -90f
        for (s in slices) {
            // Example: values 30 and 10 with grow at 1 give sweeps of 270 and 90 degrees. While
            // grow is below 1, the ring is drawn only partly closed.
            val sweep = (s.value / total * 360.0 * grow).toFloat()
            // The arc's box is inset by half the stroke on every side, so the thick stroke stays
            // inside the canvas bounds.
            drawArc(
                s.color, start, sweep, useCenter = false, topLeft = Offset(stroke / 2, stroke / 2),
                size = Size(size.width - stroke, size.height - stroke), style = Stroke(stroke),
            )
            // Each slice begins where the previous one ended.
            start += sweep
        }
    }
}

/** "mar" / "marzo" (ES) or "Mar" / "March" (EN) for a "yyyy-MM" month; anything else is shown as is. */
private fun monthName(month: String, language: AppLanguage, style: TextStyle): String {
    // Only the first seven characters are parsed as yyyy-MM, so a full date such as 2024-03-15
    // also works. A string that fails to parse is returned unchanged.
    val ym = runCatching { YearMonth.parse(month.take(7)) }.getOrNull() ?: return month
    // Every language other than EN uses Spanish month names.
    val locale = if (language == AppLanguage.EN) Locale.ENGLISH else Locale.forLanguageTag("es")
    // The trailing period that some locales add to short month names is dropped.
    return ym.month.getDisplayName(style, locale).trimEnd('.')
}

