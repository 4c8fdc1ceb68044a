/*
 * Renders the fixed-expenses tab: a monthly free-budget card, a row for creating an entry, the
 * list of fixed items with pay and skip actions, and an edit sheet. FixedTab collects the
 * repository summary and the dataLoaded flag as lifecycle-aware state, refreshes once on entry,
 * and keeps three pieces of local state: the draft being edited, a load-failure flag and the id of
 * the item with a call in flight. Pay, skip, save and delete run as coroutines in the
 * composition's scope; save, pay and skip report through Snack, and any change on screen must come
 * through the collected summary. FreeBudgetCard works out its bar fill and colours from the
 * summary's free, otherSpent and remaining values, while FixedItemCard turns each status string
 * into text, colour, icon and whether action buttons appear.
 */
package com.landeza.app.ui.screens.fixed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.landeza.app.data.AppContainer
import com.landeza.app.data.fmtDate
import com.landeza.app.data.formatMoney
import com.landeza.app.data.remote.FixedItemDto
import com.landeza.app.data.remote.FixedSummaryDto
import com.landeza.app.ui.Confirm
import com.landeza.app.ui.ConfirmRequest
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr
import com.landeza.app.ui.components.LandezaSkeletonRows
import com.landeza.app.ui.components.DashedNewRow
import com.landeza.app.ui.components.V2Icon
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.components.CatMark
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.theme.landezaRise
import com.landeza.app.ui.theme.cardAurora
import com.landeza.app.ui.theme.ctaBrush
import com.landeza.app.ui.theme.rememberIntroProgress
import com.landeza.app.ui.tour.tourTarget
import kotlinx.coroutines.launch

/**
 * Renda / Fixos — cartão do orçamento livre do mês, lista de despesas fixas e folha de edição.
 */
@Composable
fun FixedTab(onAddIncome: () -> Unit) {
    // The repository comes from the shared AppContainer, and FixedItemCard also reads its summary
    // directly to pick a currency.
    val repo = AppContainer.fixedExpenseRepository
    val summaryState = repo.summary.collectAsStateWithLifecycle()
    val dataLoaded = AppContainer.dataLoaded.collectAsStateWithLifecycle()

    val c = LandezaColors.current
    val scope = rememberCoroutineScope()
    // A null value hides the sheet. FixedDraft() opens it for a new entry and FixedDraft.from()
    // opens it for an existing item, so draft.id is what tells the two apart later.
    val editingState = remember { mutableStateOf<FixedDraft?>(null) }
    var editing by editingState
    var loadFailed by remember { mutableStateOf(false) }
    // Only one id is held at a time. Each pay or skip sets it before launching and sets it back to
    // null once its repository call returns or throws.
    val busyId = remember { mutableStateOf<String?>(null) }

    // The Unit key makes this run once each time the tab enters composition. The error is shown
    // only when refresh throws and no summary is cached, so a failed refresh over earlier data
    // leaves that data on screen.
    LaunchedEffect(Unit) {
        loadFailed = runCatching { repo.refresh() }.isFailure && repo.summary.value == null
    }
    val summary = summaryState.value
    val items = summary?.items ?: emptyList()

    LazyColumn(
        contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            // The order of checks matters. A cached summary always wins, a failure with nothing
            // cached shows the retry block, and otherwise skeleton rows stand in while the first
            // load is pending.
            when {
                summary != null -> FreeBudgetCard(summary, onAddIncome)
                loadFailed -> Column(
                    Modifier.fillMaxWidth().padding(vertical = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        tr(StringKey.FIX_LOAD_ERROR),
                        color = c.textDim,
                        textAlign = TextAlign.Center,
                        style = LandezaType.bodySm,
                    )
                    Text(
                        tr(StringKey.FIX_RETRY),
                        color = c.link,
                        style = LandezaType.label,
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(role = Role.Button) {
                                // The retry uses the same rule as the initial effect: the flag
                                // stays set only if the call throws and there is still no summary.
                                scope.launch {
                                    loadFailed = runCatching { repo.refresh() }.isFailure &&
                                        repo.summary.value == null
                                }
                            }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                    )
                }
                else -> LandezaSkeletonRows(rows = 2, modifier = Modifier.padding(vertical = 8.dp))
            }
        }
        item {
            DashedNewRow(
                tr(StringKey.FIX_NEW),
                { editing = FixedDraft() },
                modifier = Modifier.tourTarget("fix.create", 16.dp),
            )
        }
        // The section heading is emitted only when there are items, so an empty month shows no
        // orphan title.
        if (items.isNotEmpty()) item {
            Text(
                tr(StringKey.FIX_LIST_TITLE).uppercase(),
                style = LandezaType.overline,
                color = c.textDim,
                modifier = Modifier
                    .padding(start = 4.dp, top = 4.dp)
                    .semantics { heading() },
            )
        }
        // Chave estável por id.
        val row = FixedItemContent(items, scope, repo, busyId, editingState)
        items(
            items.size,
            key = FixedItemKey({ _, it -> it.id }, items),
            contentType = FixedItemContentType(items),
        ) { i -> row(this, i) }
        // The empty message needs both a summary and dataLoaded, so it does not flash while data
        // is still arriving.
        if (summary != null && items.isEmpty() && dataLoaded.value) item {
            Text(
                tr(StringKey.FIX_EMPTY),
                style = LandezaType.bodySm,
                color = c.textDim,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
            )
        }
        // The trailing spacer adds extra room below the last row on top of the list's bottom
        // padding.
        item {
            Spacer(Modifier.height(24.dp))
        }
    }

    // Every edit replaces the draft through copy(error = null), so a validation error disappears
    // as soon as the user changes something. onSave hands both the draft the sheet opened with and
    // the edited copy to saveFixedDraft, along with the editing state. Delete does nothing for
    // a new draft, because it has no id.
    editing?.let { draft ->
        FixedSheet(
            draft = draft,
            onChange = { editing = it.copy(error = null) },
            onDismiss = { editing = null },
            onSave = { d -> scope.launch { saveFixedDraft(draft, repo, d, editingState) } },
            onDelete = {
                val id = draft.id ?: return@FixedSheet
                Confirm.ask(
                    ConfirmRequest(
                        title = tr(StringKey.FIX_DELETE_TITLE, draft.name),
                        lines = listOf(tr(StringKey.FIX_DELETE_L1), tr(StringKey.FIX_DELETE_L2)),
                        ack = tr(StringKey.FIX_DELETE_ACK),
                        confirmLabel = tr(StringKey.FIX_DELETE),
                        onConfirm = {
                            // The sheet is closed before the removal starts, so the confirmation
                            // callback does not wait for the repository call.
                            editing = null
                            scope.launch { deleteFixedItem(repo, id) }
                        },
                    ),
                )
            },
        )
    }
}

/** Cartão do orçamento livre do mês: livre, restante e o detalhamento renda / fixos / outros. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FreeBudgetCard(s: FixedSummaryDto, onAddIncome: () -> Unit) {
    val c = LandezaColors.current
    // The lambda binds the summary's currency once, so every amount on the card is formatted in
    // that currency.
    val money = { n: Double -> formatMoney(n, s.currency) }
    val shape = RoundedCornerShape(16.dp)
    // The bar fill is the share of free budget already spent on other things, clamped to 0..1. For
    // example, free 1000 and otherSpent 250 gives 0.25. When free is zero or less, the bar is full
    // if anything was spent or free is negative, and empty only when both are zero.
    val pct =
        when {
            s.free > 0 -> (s.otherSpent / s.free).coerceIn(0.0, 1.0)
            s.otherSpent > 0 || s.free < 0 -> 1.0
            else -> 0.0
        }
    // Overspending (remaining below zero) takes priority and shows red. Otherwise a ratio of 0.65
    // or more warns: free 1000 with otherSpent 700 gives 0.7, which is a warning. Below that the
    // colour stays positive.
    val spendColor =
        when {
            s.remaining < 0 -> c.negative
            s.free > 0 && s.otherSpent / s.free >= 0.65 -> c.warning
            else -> c.positive
        }
    // Paid is counted over all items, while the active count leaves out PAUSED and NEXT_MONTH, so
    // the progress reads as paid items out of items due this month.
    val paidFixed = s.items.count { it.status == "PAID" }
    val activeFixed = s.items.count { it.status != "PAUSED" && it.status != "NEXT_MONTH" }

    Column(
        Modifier
            .landezaRise(0)
            .fillMaxWidth()
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .cardAurora()
            .border(1.dp, if (s.remaining < 0) c.negativeBorder else MaterialTheme.colorScheme.outline, shape)
            .padding(16.dp),
    ) {
        // The tour target wraps the figures, bar, breakdown and note, but not the add-income
        // button, which has its own target.
        Column(Modifier.tourTarget("fix.free", 12.dp)) {
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Column {
                    Text(
                        tr(StringKey.FIX_FREE_LABEL).uppercase(),
                        style = LandezaType.overline,
                        color = c.textDim,
                        maxLines = 1,
                        softWrap = false,
                    )
                    // The tnum feature turns on tabular figures so digits keep equal widths as
                    // amounts change.
                    Text(
                        money(s.free),
                        style = LandezaType.headline.copy(fontFeatureSettings = "tnum"),
                        color = if (s.free < 0) c.negative else MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        softWrap = false,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        tr(StringKey.FIX_REMAINING).uppercase(),
                        style = LandezaType.overline,
                        color = c.textDim,
                        maxLines = 1,
                        softWrap = false,
                    )
                    Text(
                        money(s.remaining),
                        style = LandezaType.amount,
                        color = spendColor,
                        maxLines = 1,
                        softWrap = false,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
            // O preenchimento cresce com o progresso de entrada.
            val fraction = rememberIntroProgress()
            // The track is always full width, and the inner box grows to pct times the intro
            // progress. With pct 0.25 and the intro halfway, the fill covers 12.5% of the track.
            Box(
                Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(c.surfaceSunken),
            ) {
                Box(
                    Modifier
                        .fillMaxWidth((pct * fraction).toFloat())
                        .height(8.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(spendColor),
                )
            }
            Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The signs are part of the value strings. Income gets a plus, while fixed and
                // other costs get the Unicode minus sign U+2212 rather than a hyphen.
                BreakdownLine(tr(StringKey.FIX_INCOME), "+${money(s.income)}", c.positive)
                // The paid-of-active suffix is added only when at least one item is active, which
                // avoids a label like 0 of 0.
                BreakdownLine(
                    tr(StringKey.FIX_FIXED) + if (activeFixed > 0) " · ${tr(StringKey.FIX_PAID_PROGRESS, paidFixed.toString(), activeFixed.toString())}" else "",
                    "−${money(s.fixedTotal)}",
                    MaterialTheme.colorScheme.onSurface,
                )
                BreakdownLine(tr(StringKey.FIX_OTHER), "−${money(s.otherSpent)}", MaterialTheme.colorScheme.onSurface)
            }
            // Only one note is shown. A negative free budget comes first, then overspending, then
            // the plain formula. Amounts are negated for display, so free of −200 is formatted as
            // 200.
            Text(
                when {
                    s.free < 0 -> tr(StringKey.FIX_NEG_NOTE, money(-s.free))
                    s.remaining < 0 -> tr(StringKey.FIX_OVER_NOTE, money(-s.remaining))
                    else -> tr(StringKey.FIX_FORMULA)
                },
                style = LandezaType.bodySm,
                color = if (s.remaining < 0) c.negative else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
        // The minimum height of 48dp keeps the whole row a full-size touch target even though its
        // content is one line.
        Row(
            Modifier
                .padding(top = 12.dp)
                .tourTarget("fix.income", 12.dp)
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, c.primaryBorder, RoundedCornerShape(12.dp))
                .clickable(role = Role.Button, onClick = onAddIncome)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            V2Icon(V2Icons.plus, c.link, 18.dp, 2.2f)
            Text(tr(StringKey.FIX_ADD_INCOME), style = LandezaType.label, color = c.link, modifier = Modifier.padding(start = 8.dp))
        }
    }
}

/**
 * The label takes all remaining width and ends in an ellipsis, while the value neither wraps nor
 * shrinks, so space is taken from the label first when the row is tight.
 */
@Composable
private fun BreakdownLine(label: String, value: String, valueColor: Color) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            style = LandezaType.bodySm,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Text(
            value,
            style = LandezaType.bodySm.copy(fontFeatureSettings = "tnum"),
            color = valueColor,
            maxLines = 1,
            softWrap = false,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}

/**
 * PAID shows paidDate and the dated states show nextDate. Any status not listed, including unknown
 * strings, falls through to the paused text.
 */
private fun statusText(dto: FixedItemDto): String =
    when (dto.status) {
        "PAID" -> tr(StringKey.FIX_ST_PAID, fmtDate(dto.paidDate))
        "DUE_TODAY" -> tr(StringKey.FIX_ST_TODAY)
        "OVERDUE" -> tr(StringKey.FIX_ST_OVERDUE, fmtDate(dto.nextDate))
        "PENDING" -> tr(StringKey.FIX_ST_PENDING, fmtDate(dto.nextDate))
        "NEXT_MONTH" -> tr(StringKey.FIX_ST_NEXT, fmtDate(dto.nextDate))
        else -> tr(StringKey.FIX_ST_PAUSED)
    }

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FixedItemCard(
    item: FixedItemDto,
    busy: Boolean,
    onEdit: () -> Unit,
    onPay: () -> Unit,
    onSkip: () -> Unit,
) {
    val c = LandezaColors.current
    val cats = AppContainer.categoryRepository
    // The subcategory mapping is tried first and the category is the fallback, so CatMark can
    // still receive null if neither backend id maps.
    val catId = cats.idForBackendId(item.subcategoryId) ?: cats.idForBackendId(item.categoryId)
    // Pay and skip are offered only for items still owed this month; PAID, PAUSED and NEXT_MONTH
    // items show none.
    val showPay = item.status in setOf("OVERDUE", "DUE_TODAY", "PENDING")
    val statusColor =
        when (item.status) {
            "PAID" -> c.positive
            "OVERDUE" -> c.negative
            "DUE_TODAY" -> c.warning
            else -> MaterialTheme.colorScheme.onSurfaceVariant
        }
    val statusIcon =
        when (item.status) {
            "PAID" -> V2Icons.check
            "OVERDUE" -> V2Icons.alertCircle
            "DUE_TODAY" -> V2Icons.warn
            "PAUSED" -> V2Icons.clock
            else -> V2Icons.cal
        }
    // A paid item shows what was actually paid, and every other status shows the planned amount.
    val displayAmount = if (item.status == "PAID") item.paidAmount else item.amount
    // Pago mostra paidAmount na moeda do resumo; planejado fica na moeda original.
    val displayCurrency =
        if (item.status == "PAID") {
            // When no summary is loaded yet, the item's own currency is used instead.
            AppContainer.fixedExpenseRepository.summary.value?.currency ?: item.currency
        } else {
            item.currency
        }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, if (item.status == "OVERDUE") c.negativeBorder else MaterialTheme.colorScheme.outline, RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClickLabel = tr(StringKey.FIX_EDIT), onClick = onEdit)
            .padding(16.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            CatMark(catId, 40.dp)
            Column(Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(item.name, style = LandezaType.titleSm, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        formatMoney(displayAmount, displayCurrency),
                        style = LandezaType.amount,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        softWrap = false,
                    )
                }
                Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    V2Icon(statusIcon, statusColor, 14.dp)
                    // The auto tag is left off once an item is paid, so it shows only on entries
                    // still waiting.
                    Text(
                        tr(StringKey.FIX_DAY, item.payDay.toString()) + " · " + statusText(item) +
                            if (item.autoConfirm && item.status != "PAID") " · " + tr(StringKey.FIX_AUTO_TAG) else "",
                        style = LandezaType.bodySm,
                        color = statusColor,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // Both buttons are disabled while this item's id is in busyId, which blocks a second tap
        // until the call returns.
        if (showPay) {
            FlowRow(
                Modifier.padding(top = 12.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Box(
                    Modifier
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(ctaBrush())
                        .clickable(enabled = !busy, role = Role.Button, onClick = onPay)
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The text colour is fixed to white rather than taken from the theme, since it
                    // sits on the CTA brush background.
                    Text(tr(StringKey.FIX_PAY), style = LandezaType.label, color = Color.White)
                }
                Box(
                    Modifier
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(enabled = !busy, role = Role.Button, onClick = onSkip)
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(tr(StringKey.FIX_SKIP), style = LandezaType.label, color = c.link)
                }
            }
        }
    }
}
