/*
 * Builds the planning screen: one scrollable tab row over Budgets, Fixed, Goals and Loans, with
 * only the chosen section composed below it. The selected tab is held as a tab id, not a position.
 * A fixed order list maps between the id and where the tab sits in the row. The Budgets section
 * collects budget progress, sorts it, sums it into an overview card, and lists one row per budget.
 * One nullable draft state opens the edit sheet, and deleting goes through a confirmation request.
 * BudgetCard, BudgetBar and budgetStateNote turn a single BudgetProgress into a card, a tinted bar
 * and a status line, with thresholds at 65% and 90%.
 */
package com.landeza.app.ui.screens.budgets

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.landeza.app.data.AppContainer
import com.landeza.app.data.fmtDate
import com.landeza.app.data.formatMoney
import com.landeza.app.data.model.BudgetKind
import com.landeza.app.data.model.BudgetPeriod
import com.landeza.app.data.model.BudgetProgress
import com.landeza.app.data.model.LoanKind
import com.landeza.app.ui.Confirm
import com.landeza.app.ui.ConfirmRequest
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.rememberCurrencyFormatter
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.tr
import com.landeza.app.ui.components.CatMark
import com.landeza.app.ui.components.DashedNewRow
import com.landeza.app.ui.components.SheetIcons
import com.landeza.app.ui.components.PlanMark
import com.landeza.app.ui.components.V2Icon
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.components.categoryName
import com.landeza.app.ui.screens.addtransaction.shortWallet
import com.landeza.app.ui.screens.fixed.FixedTab
import com.landeza.app.ui.screens.goals.GoalsTab
import com.landeza.app.ui.screens.home.BudgetTone
import com.landeza.app.ui.screens.home.budgetTone
import com.landeza.app.ui.screens.home.toneColor
import com.landeza.app.ui.screens.loans.LoansTab
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaMotion
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.theme.appCanvas
import com.landeza.app.ui.theme.landezaRise
import com.landeza.app.ui.theme.cardAurora
import com.landeza.app.ui.theme.rememberIntroProgress
import com.landeza.app.ui.tour.Tours
import com.landeza.app.ui.tour.tourTarget
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.util.Locale

/**
 * Planes — the planning sections Budgets / Fixed / Goals / Loans behind one
 * tab row. Only the active section's content mounts; this screen owns just
 * the selection and the tab row.
 */
@Composable
fun PlanesScreen(
    initialTab: Int? = null,
    initialSide: LoanKind = LoanKind.LENT,
    onAddTransaction: () -> Unit = {},
) {
    val s = rememberStrings()
    val context = LocalContext.current
    // Keyed on both arguments, so a caller passing a different initialTab or side resets the
    // selection. A null initialTab falls back to PlanesPrefs.tab(context). For example, initialTab
    // = 2 opens Loans whatever was stored.
    var tab by remember(initialTab, initialSide) {
        mutableStateOf(initialTab ?: PlanesPrefs.tab(context))
    }
    // This runs on the first composition as well as on every change. An explicit initialTab is
    // therefore written back at once; initialTab = 3 stores 3 before the user taps anything.
    LaunchedEffect(tab) { PlanesPrefs.setTab(context, tab) }
    // Lets the tour know whether the fixed tab is the one showing.
    DisposableEffect(tab) {
        // Tab id 3 is the Fixed section, as the when below shows. The effect reruns on each tab
        // change, and PlanesFixedTabDisposable() is handed back as the effect's dispose result.
        Tours.planesFixedTab = tab == 3
        PlanesFixedTabDisposable()
    }
    // Remembered once for the screen and passed only to GoalsTab, so snackbars from that section
    // show in this Scaffold's host.
    val snack = remember { SnackbarHostState() }
    // The container is transparent and insets are zero, so the background comes from appCanvas and
    // the Scaffold adds no system-bar padding of its own.
    Scaffold(
        modifier = Modifier.appCanvas(MaterialTheme.colorScheme.background),
        snackbarHost = { SnackbarHost(snack) },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // Title + tabs.
            Column(Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp)) {
                Text(
                    s(StringKey.TITLE_PLANS),
                    style = LandezaType.headline,
                    color = MaterialTheme.colorScheme.onBackground,
                    modifier = Modifier.semantics { heading() },
                )
                // Registers the whole tab row as the "planes.tabs" anchor for the tour, with no
                // extra margin.
                Box(
                    modifier = Modifier.tourTarget("planes.tabs", 0.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Display order of the tab ids: budgets, fixed, goals, loans.
                    val order = listOf(0, 3, 1, 2)
                    // Labels are keyed by tab id, not position, so reordering the order list moves
                    // a label without changing which section it opens.
                    val names = mapOf(
                        0 to s(StringKey.TITLE_BUDGETS),
                        1 to s(StringKey.GOALS_TITLE),
                        2 to s(StringKey.PLANS_TAB),
                        3 to s(StringKey.FIX_TAB),
                    )
                    // Positions and ids are converted both ways. indexOf(3) gives position 1 for
                    // Fixed. An id not in the order list gives -1, which is coerced to 0. Tapping
                    // position 1 stores order[1] = 3.
                    PlanesTabs(
                        labels = order.map { names.getValue(it) },
                        selected = order.indexOf(tab).coerceAtLeast(0),
                        onSelect = { tab = order[it] },
                    )
                }
            }

            // Id 2 and any id other than 0, 1 or 3 reach the else branch and show LoansTab with
            // the requested side.
            when (tab) {
                0 -> BudgetsTab()
                1 -> GoalsTab(snack)
                3 -> FixedTab(onAddTransaction)
                else -> LoansTab(initialSide)
            }
        }
    }
}

/** The planning sections as one horizontally scrollable, underlined tab row. */
@Composable
private fun PlanesTabs(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // Hairline under the whole row; the active tab adds a brand gradient
    // underline on top of it.
    val divider = MaterialTheme.colorScheme.outline
    // Read once per composition and captured by every tab's underline drawer below.
    val ctaBrush = com.landeza.app.ui.theme.ctaBrush()
    // Shared by horizontalScroll and the edge-fade drawer, which reads canScrollForward and
    // canScrollBackward on each draw.
    val scrollState = rememberScrollState()
    val fadeColor = MaterialTheme.colorScheme.background
    // The drawBehind and drawWithContent modifiers come before horizontalScroll, so the hairline
    // and fades are drawn over the visible viewport and stay put while the labels scroll.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            .drawBehind {
                // A 1dp line across the row's bottom edge, drawn behind the tabs so a selected
                // tab's 3dp underline covers it.
                val h = 1.dp.toPx()
                drawRect(color = divider, topLeft = Offset(0f, size.height - h), size = Size(size.width, h))
            }
            .drawWithContent {
                // Content is drawn first so the fades sit on top of the labels.
                drawContent()
                // Each fade is 32dp wide.
                val fadeWidth = 32.dp.toPx()
                // Fade the edges that still have tabs to scroll to, stopping
                // above the hairline.
                if (scrollState.canScrollForward) {
                    // Right fade: the background color rises from alpha 0 to opaque over the last
                    // 32dp. Its height stops 1dp short of the bottom so the hairline stays visible
                    // under it.
                    drawRect(
                        brush = Brush.horizontalGradient(
                            listOf(fadeColor.copy(alpha = 0f), fadeColor),
                            startX = size.width - fadeWidth,
                            endX = size.width,
                        ),
                        topLeft = Offset(size.width - fadeWidth, 0f),
                        size = Size(fadeWidth, size.height - 1.dp.toPx()),
                    )
                }
                // Left fade mirrors the right one, opaque at x = 0. Its topLeft is left at the
                // default origin.
                if (scrollState.canScrollBackward) {
                    drawRect(
                        brush = Brush.horizontalGradient(
                            listOf(fadeColor, fadeColor.copy(alpha = 0f)),
                            startX = 0f,
                            endX = fadeWidth,
                        ),
                        size = Size(fadeWidth, size.height - 1.dp.toPx()),
                    )
                }
            }
            .horizontalScroll(scrollState)
            .selectableGroup(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each label gets its own animateFloatAsState, tied to its position in the row. Changing
        // the selection animates two tabs at once: the new one grows over 260ms and the old one
        // shrinks over 160ms.
        labels.forEachIndexed { index, label ->
            val isSelected = index == selected
            // Underline reveal: 0 → 1 when the tab becomes selected, back to 0
            // (faster) when it loses the selection.
            val progress by animateFloatAsState(
                targetValue = if (isSelected) 1f else 0f,
                animationSpec = tween(
                    durationMillis = if (isSelected) 260 else 160,
                    easing = LandezaMotion.EmphasizedDecelerate,
                ),
                label = "tabLine",
            )
            // The minimum height of 48dp sets the touch target. Horizontal padding comes after
            // drawBehind, so the underline spans the padded width of the tab.
            Box(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .selectable(selected = isSelected, onClick = { onSelect(index) }, role = Role.Tab)
                    .drawBehind {
                        // Unselected tabs that have finished animating draw nothing.
                        if (progress <= 0f) return@drawBehind
                        // Center-out fill: full tab width scaled by [progress]
                        // around the tab's center, not a left-to-right wipe.
                        val h = 3.dp.toPx()
                        // For example, a tab 100px wide at progress 0.5 gets a 50px line starting
                        // at x = 25, so the line grows out from the centre.
                        val visibleW = size.width * progress
                        drawRoundRect(
                            brush = ctaBrush,
                            topLeft = Offset((size.width - visibleW) / 2f, size.height - h),
                            size = Size(visibleW, h),
                            cornerRadius = CornerRadius(h / 2f, h / 2f),
                        )
                    }
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A single line without wrapping keeps every tab one row high. Long labels widen
                // the tab and rely on scrolling.
                Text(
                    label,
                    color = if (isSelected) {
                        MaterialTheme.colorScheme.onBackground
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = LandezaType.label,
                    fontWeight = FontWeight.SemiBold,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}

// === Budgets tab =============================================================

@Composable
private fun BudgetsTab() {
    // The list recomposes on every new progress emission, and collection stops while the lifecycle
    // is below STARTED.
    val progresses by AppContainer.budgetRepository.budgetProgress
        .collectAsStateWithLifecycle()
    val ext = LandezaColors.current
    val fmt = rememberCurrencyFormatter()
    val s = rememberStrings()
    val scope = rememberCoroutineScope()
    // Refresh budgets each time the tab opens; failures are ignored.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once each time BudgetsTab enters composition. runCatching
        // keeps a thrown error from leaving this effect.
        runCatching { AppContainer.budgetRepository.refresh() }
    }
    // Sorted from the highest percentage down, for example 120, 80, 30. sortedWith is stable, so
    // equal percentages keep the repository's order. Later lookups by id use this same list.
    val displayed = progresses.sortedWith { a, b -> b.percentage.compareTo(a.percentage) }
    // Used only to tell "still loading" apart from "really empty" further down.
    val dataReady by AppContainer.dataLoaded.collectAsStateWithLifecycle()
    // The totals cover every displayed budget, whatever its period or kind.
    val totalLimit = displayed.sumOf { it.budget.limit }
    val totalSpent = displayed.sumOf { it.spent }
    // Integer truncation applies: spent 450 of limit 600 gives 75, and 449 gives 74. A zero total
    // limit gives 0 instead of dividing by zero. Overspending gives values above 100, which
    // BudgetBar clamps when drawing.
    val overallPercentage =
        if (totalLimit > 0.0) ((totalSpent / totalLimit) * 100).toInt() else 0
    // Kept as a MutableState object so the list items and saveBudgetDraft can receive it. The
    // editing delegate reads and writes the same state.
    val editingState = remember { mutableStateOf<BudgetEditDraft?>(null) }
    var editing by editingState

    LazyColumn(
        contentPadding = PaddingValues(
            start = 16.dp, top = 16.dp, end = 16.dp, bottom = 20.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Overall budget card: spent / total limit, one overall progress bar,
        // and a "days left" note for the month.
        item {
            // Read while the item composes. In a 31-day month, day 20 gives 11 days left, and day
            // 31 gives 0, which selects the last-day note.
            val today = LocalDate.now()
            val daysLeft = today.lengthOfMonth() - today.dayOfMonth
            // When spending passes the limit, remaining is clamped at 0 rather than going
            // negative.
            val remaining = (totalLimit - totalSpent).coerceAtLeast(0.0)
            val shape = RoundedCornerShape(16.dp)
            Column(
                modifier = Modifier
                    .landezaRise(0)
                    .fillMaxWidth()
                    .clip(shape)
                    .background(MaterialTheme.colorScheme.surface)
                    .cardAurora()
                    .border(1.dp, MaterialTheme.colorScheme.outline, shape)
                    .padding(16.dp),
            ) {
                // SpaceBetween keeps spent on the left and limit on the right. If both amounts
                // don't fit on one line, the limit column wraps below with 8dp between them.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Column {
                        Text(
                            text = s(StringKey.BUDGETS_SPENT_LABEL).uppercase(Locale.ROOT),
                            color = ext.textDim,
                            style = LandezaType.overline,
                            softWrap = false,
                            maxLines = 1,
                        )
                        Text(
                            text = fmt(totalSpent),
                            style = LandezaType.headline
                                .copy(fontFeatureSettings = "tnum"),
                            color = MaterialTheme.colorScheme.onSurface,
                            softWrap = false,
                            maxLines = 1,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                    Column {
                        Text(
                            text = s(StringKey.BUDGETS_LIMIT_TOTAL).uppercase(Locale.ROOT),
                            color = ext.textDim,
                            style = LandezaType.overline,
                            softWrap = false,
                            maxLines = 1,
                        )
                        Text(
                            text = fmt(totalLimit),
                            style = LandezaType.amount,
                            color = MaterialTheme.colorScheme.onSurface,
                            softWrap = false,
                            maxLines = 1,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                }
                // Uses the truncated overall percentage computed above.
                BudgetBar(overallPercentage, Modifier.padding(top = 12.dp))
                Text(
                    text = if (daysLeft == 0) {
                        tr(StringKey.BUDGETS_LAST_DAY_NOTE, fmt(remaining))
                    } else {
                        // The days-left string is used as a format pattern, filled with the day
                        // count and the formatted remaining amount, using the default locale.
                        String.format(
                            s(StringKey.BUDGETS_DAYS_LEFT_NOTE),
                            daysLeft,
                            fmt(remaining),
                        )
                    },
                    style = LandezaType.bodySm
                        .copy(fontFeatureSettings = "tnum"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }

        // Sets a blank BudgetEditDraft, which makes editing non-null and opens the sheet below.
        // The row is also the "planes.create" tour anchor.
        item {
            DashedNewRow(
                s(StringKey.BUDGETS_NEW),
                { editing = BudgetEditDraft() },
                Modifier.tourTarget("planes.create", 16.dp),
            )
        }

        // Rows are keyed by budget id, so they keep their identity and state when the sort order
        // changes. Each row gets the list and editingState so it can open the sheet itself.
        items(
            displayed.size,
            BudgetsTabItemKey({ _, it -> it.budget.id }, displayed),
            BudgetsTabItemContentType(displayed),
        ) { i -> BudgetsTabItem(this, i, displayed, editingState) }

        // While nothing is loaded yet, an empty item stands in for the empty-state text, so that
        // text doesn't flash before the first data arrives.
        if (displayed.isEmpty() && !dataReady) {
            item { }
        } else if (displayed.isEmpty()) {
            item {
                Text(
                    s(StringKey.BUDGETS_EMPTY),
                    color = ext.textDim,
                    style = LandezaType.bodySm,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
                )
            }
        }

        // An empty trailing item always ends the list.
        item { }
    }

    // The sheet is composed only while a draft exists. Its callbacks, in order: replace the draft
    // with its error cleared, close it, save it, and delete it. Save runs in the screen's scope
    // and gets editingState itself, not just the captured draft.
    editing?.let { draft ->
        BudgetSheet(
            draft,
            { editing = it.copy(error = null) },
            { editing = null },
            { save ->
                scope.launch { saveBudgetDraft(draft, save, s, editingState) }
            },
            {
                // Delete asks for confirmation first, showing what the budget
                // has spent so far in its period.
                val target = displayed.firstOrNull { it.budget.id == draft.id }
                if (target != null) {
                    // The amounts in the confirmation are formatted in the principal currency, as
                    // on the cards.
                    val principal = AppContainer.currencyRepository.principal
                    // An unnamed budget is titled by its category's name.
                    val name = target.budget.name ?: categoryName(target.budget.category)
                    // A CUSTOM period shows its start and end dates. Any other period gets the
                    // this-month note.
                    val periodNote = if (target.budget.period == BudgetPeriod.CUSTOM) {
                        " · " + fmtDate(target.budget.startDate) + " – " + fmtDate(target.budget.endDate)
                    } else {
                        " " + tr(StringKey.BUD_THIS_MONTH)
                    }
                    // The lines, in order: spent of limit plus the period note, then the history
                    // line, then the keep line. These are followed by the acknowledgement text,
                    // the delete button label and the action to run on confirm.
                    Confirm.ask(
                        ConfirmRequest(
                            tr(StringKey.BUD_DELETE_TITLE, name),
                            listOf(
                                tr(
                                    StringKey.BUD_DELETE_SPENT,
                                    formatMoney(target.spent, principal),
                                    formatMoney(target.budget.limit, principal),
                                ) + periodNote,
                                tr(StringKey.BUD_DELETE_HISTORY),
                                tr(StringKey.BUD_DELETE_KEEP),
                            ),
                            tr(StringKey.BUD_DELETE_ACK),
                            tr(StringKey.BUD_DELETE),
                            {
                                // The sheet closes before the delete starts. The launch uses the
                                // remembered scope, so it is not tied to the sheet's composition.
                                editing = null
                                scope.launch { deleteBudget(target) }
                            },
                        ),
                    )
                }
            },
        )
    }
}

@Composable
internal fun BudgetCard(progress: BudgetProgress, onEdit: () -> Unit) {
    val ext = LandezaColors.current
    // Both the visible amounts and the spoken description use this currency.
    val homeCurrency = AppContainer.currencyRepository.principal
    val budget = progress.budget
    val tone = toneColor(budgetTone(progress.percentage), ext)
    val shape = RoundedCornerShape(16.dp)
    // Meta line: the budget's scope (category, "all" for a top-level
    // category, limited wallets) or the count of a custom budget's categories.
    val catRepo = AppContainer.categoryRepository
    // Keeps only the wallets whose ids are in budget.walletIds, shortened by shortWallet. An empty
    // walletIds list yields no names and no wallet suffix.
    val walletNames = AppContainer.walletRepository.wallets.value
        .filter { it.id in budget.walletIds }
        .map { shortWallet(it.name) }
    // A CUSTOM budget shows only its assigned-category count. A category budget shows its label,
    // then " · " plus the all-note when the category has no parent or isn't found, then the wallet
    // list when one exists.
    val meta = if (budget.kind == BudgetKind.CUSTOM) {
        tr(StringKey.BUD_SCOPE_CUSTOM, budget.assignedCount)
    } else {
        catRepo.label(budget.category) +
            (if (catRepo.node(budget.category)?.parentId != null) "" else " · " + tr(StringKey.BUD_ALL)) +
            (if (walletNames.isNotEmpty()) tr(StringKey.BUD_SCOPE_ONLY_WALLETS, walletNames.joinToString(", ")) else "")
    }
    // A CUSTOM period reads as "start – end · no-reset note". Every other period reads as monthly.
    val freq = if (budget.period == BudgetPeriod.CUSTOM) {
        fmtDate(budget.startDate) + " – " + fmtDate(budget.endDate) + " · " +
            tr(StringKey.BUD_SCOPE_NO_RESET)
    } else {
        tr(StringKey.NM_FREQ_MONTHLY)
    }
    // This title fallback uses catRepo.name, while the delete dialog uses categoryName.
    val titleName = budget.name ?: catRepo.name(budget.category)
    val spentLabel = formatMoney(progress.spent, homeCurrency)
    val limitLabel = formatMoney(budget.limit, homeCurrency)
    // Computed once and reused for both the footer text and the spoken description.
    val stateLabel = budgetStateNote(progress, homeCurrency)
    val a11yEditBudget = tr(StringKey.BUD_EDIT)
    // The border turns to the negative color at 90% or more. Below that it uses the outline color.
    Column(
        // Whole card clickable to edit and read back as one Button with a
        // single label instead of one a11y node per Text composable.
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .cardAurora()
            .border(
                1.dp,
                if (progress.percentage >= 90) ext.negativeBorder
                else MaterialTheme.colorScheme.outline,
                shape,
            )
            .clickable(role = Role.Button, onClickLabel = a11yEditBudget, onClick = onEdit)
            .clearAndSetSemantics {
                // One description carries the title, percentage, state note, spent, limit and
                // period, replacing the separate texts.
                contentDescription = tr(
                    StringKey.PLAN_STATE_A11Y,
                    titleName, progress.percentage, stateLabel, spentLabel, limitLabel, freq,
                )
                role = Role.Button
                // Returning true reports the accessibility click as handled.
                onClick(label = a11yEditBudget) { onEdit(); true }
            }
            .padding(16.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A custom budget shows its own icon; a category budget its
            // category's tile.
            if (budget.kind == BudgetKind.CUSTOM) {
                // Both marks are drawn at 40dp so the title column lines up across both kinds of
                // card.
                PlanMark(budget.icon, 40.dp)
            } else {
                CatMark(budget.category, 40.dp)
            }
            Column(Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The title takes the remaining width with weight and ends in an ellipsis, so
                    // the percent tag and pencil stay visible.
                    Text(
                        titleName,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = LandezaType.titleSm,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.weight(1f),
                    )
                    // Shows the raw percentage, which can exceed 100.
                    BudgetPercent(progress.percentage)
                    // Edit affordance; the whole card is the tap target.
                    Icon(
                        imageVector = SheetIcons.pencil,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    // Scope + period joined in one line.
                    "$meta · $freq",
                    color = ext.textDim,
                    style = LandezaType.bodySm,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // Spending vs limit: a slim tone bar, then the totals and a state
        // note underneath.
        BudgetBar(progress.percentage, Modifier.padding(top = 12.dp))
        // SpaceBetween puts the totals at the start and the state note at the end. On narrow cards
        // the note wraps to its own line.
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                tr(StringKey.NM_X_OF_Y, spentLabel, limitLabel),
                color = MaterialTheme.colorScheme.onSurface,
                style = LandezaType.bodySm.copy(fontFeatureSettings = "tnum"),
                softWrap = false,
                maxLines = 1,
            )
            // The 65% threshold matches the point where budgetStateNote switches from OK to WATCH.
            Text(
                stateLabel,
                // The state note takes the tone color once the budget is at
                // 65% or more.
                color = if (progress.percentage >= 65) {
                    tone
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = LandezaType.bodySm.copy(fontFeatureSettings = "tnum"),
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/** Percent tag echoed by a state icon, so the state reads without color alone. */
@Composable
private fun BudgetPercent(percentage: Int) {
    // One tone sets both the text color and the icon. The when over BudgetTone lists all three
    // values with no else branch.
    val tone = budgetTone(percentage)
    val tColor = toneColor(tone, LandezaColors.current)
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "$percentage%",
            color = tColor,
            style = LandezaType.label.copy(fontFeatureSettings = "tnum"),
            softWrap = false,
            maxLines = 1,
        )
        // The icon repeats the state so it doesn't depend on color alone.
        V2Icon(
            when (tone) {
                BudgetTone.NEGATIVE -> V2Icons.alertCircle
                BudgetTone.WARNING -> V2Icons.warn
                BudgetTone.POSITIVE -> V2Icons.check
            },
            tColor,
            16.dp,
        )
    }
}

/**
 * Slim spent-vs-limit progress bar tinted by the budget tone. The fill grows
 * in from the start edge with [rememberIntroProgress].
 */
@Composable
private fun BudgetBar(percentage: Int, modifier: Modifier = Modifier) {
    val ext = LandezaColors.current
    // Applied only as a horizontal scale on the fill, so it animates drawing without changing
    // layout.
    val intro = rememberIntroProgress()
    // The track is a fully rounded 8dp pill on the sunken surface color, and the fill is clipped
    // to the same shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(ext.surfaceSunken),
    ) {
        // The fill keeps its target width in layout; only its drawing is
        // scaled by the intro progress.
        Box(
            modifier = Modifier
                .fillMaxWidth(percentage.coerceIn(0, 100) / 100f)
                .graphicsLayer {
                    // The scale originates at the left edge, vertically centred, so the fill grows
                    // from the start. A 40% budget lays out at 0.4 of the width. Values above 100
                    // or below 0 are clamped to a full or empty bar.
                    scaleX = intro
                    transformOrigin = TransformOrigin(0f, 0.5f)
                }
                .height(8.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(toneColor(budgetTone(percentage), ext)),
        )
    }
}

/** Budget status wording for the card footer. */
private fun budgetStateNote(progress: BudgetProgress, currency: String): String {
    // Checks run in order and the first match wins: not started, over, near, watch, ok.
    val budget = progress.budget
    val start = budget.startDate
    if (budget.period == BudgetPeriod.CUSTOM && budget.kind == BudgetKind.CATEGORY && start != null) {
        // Only CUSTOM-period CATEGORY budgets with a start date are checked. The string comparison
        // orders correctly only when startDate uses the same yyyy-MM-dd form that
        // LocalDate.toString produces.
        if (start > LocalDate.now().toString()) return tr(StringKey.PLAN_STATE_NOT_STARTED)
    }
    // Spent must be strictly above the limit. Spending exactly the limit falls through to the
    // percentage checks. Over states the excess, so spent 120 of 100 reports 20.
    if (progress.spent > budget.limit) {
        return tr(StringKey.PLAN_STATE_OVER,
            formatMoney(progress.spent - budget.limit, currency))
    }
    // For example, 92 gives near, 70 gives watch and 40 gives ok.
    if (progress.percentage >= 90) return tr(StringKey.PLAN_STATE_NEAR)
    if (progress.percentage >= 65) return tr(StringKey.PLAN_STATE_WATCH)
    return tr(StringKey.PLAN_STATE_OK)
}
