/*
 * Lists every transaction from the repository flow, narrowed by a saved text query, a type filter
 * and a top-level category filter. The results are sorted, grouped by date and shown as headed day
 * sections in a LazyColumn. Transactions and series are refreshed once on entry. The skeleton
 * shows only while the list is empty and the container has not reported the data as loaded. The
 * filter sheet edits the same saveable state the list reads, so the count and results update while
 * it is open. cardBorder draws each day's joined card border one row at a time.
 */
package com.landeza.app.ui.screens.transactions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.TransactionStatus
import com.landeza.app.data.model.TransactionType
import com.landeza.app.data.todayISO
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.DraftSheetPrimaryButton
import com.landeza.app.ui.components.LandezaDraftSheet
import com.landeza.app.ui.components.LandezaSkeletonRows
import com.landeza.app.ui.components.ScrollPillRow
import com.landeza.app.ui.components.SheetBox
import com.landeza.app.ui.components.SheetInput
import com.landeza.app.ui.components.SheetLabel
import com.landeza.app.ui.components.V2Icon
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.components.V2Pill
import com.landeza.app.ui.longDateLabel
import com.landeza.app.ui.rememberAppLanguage
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.theme.appCanvas
import com.landeza.app.ui.tour.tourTarget
import kotlinx.coroutines.delay
import java.time.LocalDate

/** Border of a row stacked into one rounded card: sides always, top only on the first row, bottom only on the last. */
fun Modifier.cardBorder(color: Color, isFirst: Boolean, isLast: Boolean): Modifier = drawBehind {
    // One stroked rounded rectangle is drawn per row. The left offset of w/2 and the width
    // size.width - w keep the stroke inside the row on both sides. The corner radius r - w/2 puts
    // the stroke's outer edge on a 20dp curve. For example, with w = 1px and r = 20px, a
    // first-but-not-last row of height 56 spans from 0.5 to 77, so its bottom corners fall below
    // the row.
    val w = 1.dp.toPx()
    val r = 20.dp.toPx()
    // Edges that must not show are pushed outside the (clipped) bounds.
    val top = if (isFirst) w / 2 else -r - w
    val bottom = if (isLast) size.height - w / 2 else size.height + r + w
    drawRoundRect(color, Offset(w / 2, top), Size(size.width - w, bottom - top), CornerRadius(r - w / 2), style = Stroke(w))
}

/**
 * Movimientos: search, type/category filters, link to the scheduled items, and the history
 * grouped by day (today / yesterday / date), each day one rounded card of rows.
 */
@Composable
fun TransactionsScreen(onOpenScheduled: () -> Unit, onOpenDetail: (String) -> Unit) {
    val t = rememberStrings()
    val language = rememberAppLanguage()
    val c = LandezaColors.current
    val txns by AppContainer.transactionRepository.transactions.collectAsStateWithLifecycle()
    // This is kept as a State object instead of being read through `by`, and
    // TransactionItemContent receives the State itself.
    val wallets = AppContainer.walletRepository.wallets.collectAsStateWithLifecycle()
    val series by AppContainer.recurringSeriesRepository.series.collectAsStateWithLifecycle()
    val loaded by AppContainer.dataLoaded.collectAsStateWithLifecycle()
    val cats = AppContainer.categoryRepository
    // The query and both filters survive configuration changes and returning to this screen. The
    // sheet's visibility uses plain remember and is not restored.
    var query by rememberSaveable { mutableStateOf("") }
    var type by rememberSaveable { mutableStateOf(TypeFilter.ALL) }
    var category by rememberSaveable { mutableStateOf<String?>(null) }
    var showFilters by remember { mutableStateOf(false) }
    // The rows rise in once; after that (and when coming back) they just appear.
    val introPlayed = rememberSaveable { mutableStateOf(false) }
    // Each refresh is wrapped on its own, so a failed transaction refresh does not stop the series
    // refresh.
    LaunchedEffect(Unit) {
        runCatching { AppContainer.transactionRepository.refresh() }
        runCatching { AppContainer.recurringSeriesRepository.refresh() }
    }
    // The delay starts on first composition, and the saved true value stays set when the screen
    // comes back.
    LaunchedEffect(Unit) { delay(800); introPlayed.value = true }

    // This maps a category to its parent, or to itself when it has no parent or is unknown.
    // Filtering by parent P therefore matches P and every child of P.
    fun parentOf(id: String) = cats.node(id)?.parentId ?: id
    // The query is trimmed and lowercased, and a blank query passes everything. The match is a
    // substring test against the description, merchant, counterparty and category label, each
    // lowercased the same way.
    val q = query.trim().lowercase()
    val filtered = txns.filter { tx ->
        val typeOk = when (type) {
            TypeFilter.ALL -> true
            TypeFilter.EXPENSE -> tx.type == TransactionType.EXPENSE
            TypeFilter.INCOME -> tx.type == TransactionType.INCOME
            // PENDING tests status, not type, so planned incomes, expenses and transfers all pass.
            TypeFilter.PENDING -> tx.status == TransactionStatus.PLANNED
        }
        typeOk && (category == null || parentOf(tx.category) == category) && (q.isEmpty() ||
            listOfNotNull(tx.description, tx.merchant, tx.counterpartyName, cats.label(tx.category)).any { it.lowercase().contains(q) })
    }.sortedWith(if (type == TypeFilter.PENDING) DateTimeAscendingComparator() else DateTimeDescendingComparator())
    // groupBy keeps keys in first-seen order, so the sort above also sets the order of the day
    // sections.
    val groups = filtered.groupBy { it.date }.toList()
    // These are running row offsets. Group sizes [3, 2] give [0, 3, 5], so starts[gi] is the first
    // row's index across all of filtered. The final total is not read.
    val starts = groups.runningFold(0) { acc, g -> acc + g.second.size }
    // Only the type and category filters count; the search text does not. INCOME plus a category
    // gives 2.
    val activeFilters = (if (type != TypeFilter.ALL) 1 else 0) + (if (category != null) 1 else 0)
    val today = todayISO()
    // Parsing requires todayISO to return an ISO date. A section is labelled today or yesterday
    // only when tx.date uses that same string form.
    val yesterday = LocalDate.parse(today).minusDays(1).toString()
    // Only active series are counted.
    val scheduled = series.count { it.active }

    Column(Modifier.fillMaxSize().appCanvas(MaterialTheme.colorScheme.background)) {
        Column(Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                t(StringKey.TITLE_TRANSACTIONS),
                style = LandezaType.headline,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.semantics { heading() },
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1f).tourTarget("mov.search", 14.dp)) {
                    SheetBox(PaddingValues(horizontal = 12.dp, vertical = 10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Icon(Icons.Filled.Search, null, tint = c.textDim, modifier = Modifier.size(20.dp))
                            Box(Modifier.weight(1f)) {
                                SheetInput(query, { query = it }, t(StringKey.MV_SEARCH), LandezaType.body)
                            }
                            if (query.isNotEmpty()) {
                                Icon(
                                    Icons.Filled.Close, t(StringKey.MV_SEARCH_CLEAR), tint = c.textDim,
                                    modifier = Modifier.size(20.dp).clip(CircleShape).clickable { query = "" },
                                )
                            }
                        }
                    }
                }
                // With active filters, the label becomes the filters text, " · ", and the
                // formatted count, and the pill shows as selected.
                V2Pill(
                    if (activeFilters > 0) t(StringKey.MV_FILTERS) + " · " + t(StringKey.MV_FILTERS_ACTIVE, activeFilters)
                    else t(StringKey.MV_FILTERS),
                    selected = activeFilters > 0,
                    onClick = { showFilters = true },
                    modifier = Modifier.tourTarget("mov.filters", 20.dp),
                )
            }
            Row(
                Modifier.tourTarget("mov.scheduled", 12.dp).clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onOpenScheduled).padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                V2Icon(V2Icons.repeat, c.link, 18.dp)
                Text(
                    if (scheduled == 1) t(StringKey.MV_SCHEDULED_ONE) else t(StringKey.MV_SCHEDULED, scheduled),
                    style = LandezaType.label, color = c.link,
                )
                V2Icon(V2Icons.chevronRight, c.link, 16.dp)
            }
        }
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 20.dp),
        ) {
            // At most one placeholder item is emitted. In both branches filtered is empty, so
            // groups adds nothing after it.
            when {
                txns.isEmpty() && !loaded -> item { LandezaSkeletonRows(4) }
                filtered.isEmpty() -> item {
                    Column(Modifier.fillMaxWidth().padding(vertical = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // MV_EMPTY means there are no transactions at all. MV_NO_RESULTS means the
                        // filters removed everything, and only that case offers a reset of query,
                        // type and category.
                        Text(
                            t(if (txns.isEmpty()) StringKey.MV_EMPTY else StringKey.MV_NO_RESULTS),
                            style = LandezaType.body, color = c.textDim, textAlign = TextAlign.Center,
                        )
                        if (txns.isNotEmpty()) {
                            TextButton(onClick = { query = ""; type = TypeFilter.ALL; category = null }) {
                                Text(t(StringKey.MV_CLEAR_FILTERS))
                            }
                        }
                    }
                }
            }
            groups.forEachIndexed { gi, (date, group) ->
                item(key = "day-$date") {
                    Text(
                        when (date) {
                            today -> t(StringKey.TXN_LIST_TODAY)
                            yesterday -> t(StringKey.TXN_LIST_YESTERDAY)
                            else -> longDateLabel(date, language)
                        }.uppercase(),
                        style = LandezaType.overline, color = c.textDim,
                        modifier = Modifier.padding(start = 4.dp, top = if (gi == 0) 8.dp else 20.dp, bottom = 8.dp),
                    )
                }
                // seq and gi pass each row's overall position and its group index to the item
                // content.
                val seq = starts[gi]
                items(
                    group.size,
                    key = TransactionItemKey({ _, tx -> tx.id }, group),
                    contentType = TransactionItemContentType(group),
                ) { i ->
                    TransactionItemContent(group, group, seq, gi, wallets, introPlayed, onOpenDetail, c, i)
                }
            }
        }
    }

    if (showFilters) {
        // The options come from all transactions, not the filtered ones, so picking a category
        // does not shrink the choices. Empty parent ids are dropped, and distinct keeps first-seen
        // order.
        val options = txns.map { parentOf(it.category) }.filter { it.isNotEmpty() }.distinct()
        LandezaDraftSheet(onDismiss = { showFilters = false }, title = t(StringKey.MV_FILTERS)) {
            SheetLabel(t(StringKey.MV_TYPE))
            // The selected index lets the pill row scroll to the current choice.
            ScrollPillRow(TypeFilter.entries.indexOf(type)) {
                TypeFilter.entries.forEach { f -> V2Pill(t(f.key), type == f, { type = f }) }
            }
            Spacer(Modifier.height(20.dp))
            SheetLabel(t(StringKey.NM_CATEGORY))
            // The +1 skips the leading "all" pill. A saved category missing from options gives
            // indexOf -1, which maps to 0.
            ScrollPillRow(if (category == null) 0 else options.indexOf(category) + 1) {
                V2Pill(t(StringKey.MV_ALL_CATEGORIES), category == null, { category = null })
                options.forEach { id -> V2Pill(cats.name(id), category == id, { category = id }) }
            }
            if (activeFilters > 0) {
                // This reset leaves the search text alone, matching what activeFilters counts.
                TextButton(onClick = { type = TypeFilter.ALL; category = null }, modifier = Modifier.padding(top = 12.dp)) {
                    Text(t(StringKey.MV_CLEAR_FILTERS))
                }
            }
            // The button only closes the sheet, since the filters already apply live; its label
            // shows the current result count.
            DraftSheetPrimaryButton(t(StringKey.MV_SHOW_RESULTS, filtered.size), enabled = true) { showFilters = false }
        }
    }
}
