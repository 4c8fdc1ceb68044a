/*
 * Builds the step-by-step sheet that creates or edits a budget, plus text helpers for its period
 * and scope and a grid of plan icons. The caller owns the BudgetEditDraft: every edit is sent back
 * through onChange as a copy, and the sheet keeps only its own step index, whether a kind was
 * picked and which sub-page is open. The step list is rebuilt on every composition from whether
 * the draft is being edited and whether its category has children, so the stored step is clamped
 * to that list before use. Every step but the last moves the index forward, and the last one hands
 * draft.toSave() to onSave.
 */
package com.landeza.app.ui.screens.budgets

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.landeza.app.data.AppContainer
import com.landeza.app.data.Taxonomy
import com.landeza.app.data.fmtDate
import com.landeza.app.data.model.BudgetKind
import com.landeza.app.data.model.BudgetPeriod
import com.landeza.app.data.repository.BudgetRepository
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.StepSheet
import com.landeza.app.ui.components.StepSubPage
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.components.CatMark
import com.landeza.app.ui.components.ChoiceCard
import com.landeza.app.ui.components.SheetLabel
import com.landeza.app.ui.components.FieldNote
import com.landeza.app.ui.components.PlanIconPicker
import com.landeza.app.ui.components.PlanMark
import com.landeza.app.ui.components.StepChoiceRow
import com.landeza.app.ui.components.StepDeleteButton
import com.landeza.app.ui.components.StepDivider
import com.landeza.app.ui.components.StepNote
import com.landeza.app.ui.components.StepOptionGroup
import com.landeza.app.ui.components.StepOptionRow
import com.landeza.app.ui.components.StepQuestion
import com.landeza.app.ui.components.StepSpacer
import com.landeza.app.ui.components.AmountHeroField
import com.landeza.app.ui.components.NameField
import com.landeza.app.ui.components.V2Icon
import com.landeza.app.ui.components.hexColor
import com.landeza.app.ui.components.noRippleClick
import com.landeza.app.ui.screens.addtransaction.DateBox
import com.landeza.app.ui.screens.addtransaction.GridChip
import com.landeza.app.ui.screens.addtransaction.GridLabel
import com.landeza.app.ui.screens.addtransaction.GridOf
import com.landeza.app.ui.screens.addtransaction.categoryGridColumns
import com.landeza.app.ui.screens.addtransaction.shortWallet
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.tr

// Steps: 0 = plan kind (custom vs category), 1 = target, 2 = sub-focus (only for
// categories that have subs), 3 = details (limit, name, period/wallets).
private const val KIND = 0
/**
 * These values are step identifiers, not positions; the steps list maps a position to one of them,
 * so editing a category without subs gives [CATEGORY, LIMIT] and position 1 means LIMIT.
 */
private const val CATEGORY = 1
private const val SUB = 2
private const val LIMIT = 3

/**
 * Guided budget composer. New plans first pick the kind; a custom plan then asks
 * for a name and icon, a category plan walks category → sub-focus (when the
 * category has subs) → details, with the budget name filled from the chosen
 * step until the user edits it.
 */
@Composable
fun BudgetSheet(
    draft: BudgetEditDraft,
    onChange: (BudgetEditDraft) -> Unit,
    onDismiss: () -> Unit,
    onSave: (BudgetRepository.Draft) -> Unit,
    onDelete: () -> Unit,
) {
    val colors = LandezaColors.current
    val categories = AppContainer.categoryRepository
    val wallets = AppContainer.walletRepository.wallets.value
    // A draft with an id is treated as an existing budget, which drops the KIND step and starts on
    // the last step.
    val editing = draft.id != null
    // Custom plans never get the SUB step, and a category plan gets it only when
    // categories.children returns at least one entry for the chosen category.
    val hasSub = !draft.custom && draft.category?.let { categories.children(it).isNotEmpty() } == true
    // For example, a new category plan whose category has subs gives [KIND, CATEGORY, SUB, LIMIT]
    // (four steps), while editing a custom plan gives [CATEGORY, LIMIT].
    val steps = buildList {
        if (!editing) add(KIND)
        add(CATEGORY)
        if (hasSub) add(SUB)
        add(LIMIT)
    }
    // Editing opens straight on the last step.
    var step by remember { mutableStateOf(if (editing) Int.MAX_VALUE else 0) }
    // The stored step can run past the list: it starts at Int.MAX_VALUE when editing, and the list
    // can shrink when a category without subs replaces one with subs. With step 3 and three steps,
    // position becomes 2, which is LIMIT.
    val position = step.coerceAtMost(steps.lastIndex)
    val current = steps[position]
    // On a new plan, neither kind card shows as selected until one is tapped; when editing this
    // starts true.
    var kindPicked by remember { mutableStateOf(editing) }
    val isLast = current == LIMIT
    // On the CATEGORY step a custom plan only needs a non-blank name and a category plan only
    // needs a category; the KIND, SUB and LIMIT steps all defer to draft.valid.
    val valid = when (current) {
        CATEGORY -> if (draft.custom) draft.name.isNotBlank() else draft.category != null
        else -> draft.valid
    }
    // Advancing is computed from the clamped position rather than the raw step, so moving on from
    // the Int.MAX_VALUE start still lands on a real index.
    val next = remember(position) { { step = position + 1 } }

    // The period / wallet-scope choices open as a sub-page of the sheet.
    var subPage by remember { mutableStateOf<String?>(null) }
    // The subPage string picks which sub-page spec goes to StepSheet; null means none is open, and
    // the close callback passed below resets it to null.
    val subPageSpec = when (subPage) {
        "period" -> StepSubPage("period", tr(StringKey.BUD_Q_PERIOD)) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                StepChoiceRow(
                    tr(StringKey.NM_FREQ_MONTHLY),
                    draft.period == BudgetPeriod.MONTHLY,
                    { onChange(draft.copy(period = BudgetPeriod.MONTHLY)) },
                )
                StepChoiceRow(
                    tr(StringKey.BUD_CUSTOM_RANGE),
                    draft.period == BudgetPeriod.CUSTOM,
                    { onChange(draft.copy(period = BudgetPeriod.CUSTOM)) },
                )
            }
            // The from and until date boxes appear only once the custom period is chosen; a
            // monthly period shows just the two choice rows.
            if (draft.period == BudgetPeriod.CUSTOM) {
                Row(
                    Modifier.padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        SheetLabel(tr(StringKey.NM_WALLET_FROM))
                        DateBox(draft.start) { onChange(draft.copy(start = it)) }
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        SheetLabel(tr(StringKey.BUD_UNTIL))
                        DateBox(draft.end) { onChange(draft.copy(end = it)) }
                    }
                }
            }
        }
        "wallets" -> StepSubPage("wallets", tr(StringKey.BUD_Q_WALLETS)) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                StepChoiceRow(
                    tr(StringKey.BUD_ALL),
                    draft.walletIds.isEmpty(),
                    { onChange(draft.copy(walletIds = emptyList())) },
                )
                // Each wallet row toggles that wallet's id in walletIds, while the All row above
                // empties the list, because an empty list is what stands for every wallet.
                for (w in wallets) StepChoiceRow(
                    shortWallet(w.name),
                    w.id in draft.walletIds,
                    {
                        // Removing the last selected wallet leaves an empty list, so the scope
                        // falls back to all wallets.
                        onChange(draft.copy(
                            walletIds = if (w.id in draft.walletIds) draft.walletIds - w.id
                            else draft.walletIds + w.id,
                        ))
                    },
                    true,
                )
            }
        }
        else -> null
    }

    // Back also works from the clamped position, so it steps to the previous entry of the current
    // list, whatever raw value step holds.
    val back = remember(position) { { step = position - 1 } }
    // The final step saves instead of stepping forward.
    val onNext = remember(current, next, onSave, draft) {
        { if (current != LIMIT) next() else onSave(draft.toSave()) }
    }
    // No header on the KIND step; when editing it is the plan name, and otherwise it is the chosen
    // sub's name, or the category's, for category plans only, so custom plans get null.
    val stepHeader = when {
        current == KIND -> null
        editing -> draft.name
        else -> (draft.sub ?: draft.category)?.takeIf { !draft.custom }?.let { categories.name(it) }
    }

    // The step indicator gets the clamped position and the size of the current step list, and the
    // forward action is onNext.
    StepSheet(
        tr(if (editing) StringKey.BUD_EDIT else StringKey.BUD_NEW),
        position,
        steps.size,
        back,
        onDismiss,
        tr(when {
            // The button reads Continue until the LIMIT step, then save-changes when editing or
            // the new-budget save label otherwise.
            !isLast -> StringKey.STEP_CONTINUE
            editing -> StringKey.STEP_SAVE_CHANGES
            else -> StringKey.BUD_SAVE
        }),
        valid,
        onNext,
        // Delete sits on the final step when editing.
        if (editing && isLast) {
            { StepDeleteButton(tr(StringKey.BUD_DELETE), onDelete) }
        } else null,
        isLast || (current == CATEGORY && draft.custom),
        position > 0,
        stepHeader,
        subPageSpec,
        { subPage = null },
    ) { shown ->
        when (steps[shown.coerceAtMost(steps.lastIndex)]) {
            // The content lambda gets an index from StepSheet, clamped and mapped through steps
            // the same way as position, so it always lands on a valid step.
            KIND -> {
                StepQuestion(tr(StringKey.BUD_Q_KIND))
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    ChoiceCard(
                        V2Icons.target,
                        colors.link,
                        tr(StringKey.BUD_CHOICE_CATEGORY),
                        tr(StringKey.BUD_CHOICE_CATEGORY_DETAIL),
                        kindPicked && !draft.custom,
                        {
                            // Choosing the category kind prefills the name from the chosen sub,
                            // else the category, unless the user has typed a name; with neither
                            // chosen yet it becomes empty. It then advances without waiting for
                            // Continue.
                            kindPicked = true
                            onChange(draft.copy(
                                kind = BudgetKind.CATEGORY,
                                name = if (draft.nameTouched) draft.name
                                else (draft.sub ?: draft.category)?.let { categories.name(it) } ?: "",
                            ))
                            next()
                        },
                    )
                    ChoiceCard(
                        V2Icons.sparkle,
                        colors.link,
                        tr(StringKey.BUD_CHOICE_CUSTOM),
                        tr(StringKey.BUD_CHOICE_CUSTOM_DETAIL),
                        kindPicked && draft.custom,
                        {
                            // Choosing the custom kind clears any auto-filled name but keeps a
                            // name the user typed, then advances.
                            kindPicked = true
                            onChange(draft.copy(
                                kind = BudgetKind.CUSTOM,
                                name = if (draft.nameTouched) draft.name else "",
                            ))
                            next()
                        },
                    )
                }
            }
            CATEGORY -> {
                if (draft.custom) {
                    // The custom branch of the CATEGORY step has no tap that advances it; the user
                    // moves on with the sheet's button once the name is non-blank. Typing marks
                    // the name as touched and, while the icon is automatic, replaces the icon with
                    // the guess or "other".
                    StepQuestion(tr(StringKey.BUD_Q_CUSTOM), tr(StringKey.BUD_KIND_CUSTOM_HINT))
                    // While the icon is automatic, it follows the guess for the typed name.
                    NameField(
                        tr(StringKey.PLAN_NAME),
                        draft.name,
                        { name ->
                            onChange(draft.copy(
                                name = name,
                                icon = if (draft.iconAuto) Taxonomy.guessPlanIcon(name) ?: "other" else draft.icon,
                                nameTouched = true,
                            ))
                        },
                        tr(StringKey.BUD_PH_CUSTOM),
                    ) {
                        PlanMark(draft.icon, 44.dp)
                    }
                    // The note shows the guess text only while the icon is automatic and
                    // guessPlanIcon finds a match for the current name; otherwise it asks the user
                    // to pick one.
                    FieldNote(
                        tr(
                            if (draft.iconAuto && Taxonomy.guessPlanIcon(draft.name) != null) StringKey.PLAN_ICON_GUESS
                            else StringKey.BUD_ICON_PICK,
                        ),
                        Modifier.padding(start = 4.dp, top = 8.dp),
                    )
                    StepSpacer()
                    SheetLabel(tr(StringKey.PLAN_ICON))
                    // Picking an icon by hand sets iconAuto to false, so later name edits leave
                    // the icon alone.
                    PlanIconPicker(draft.icon) { onChange(draft.copy(icon = it, iconAuto = false)) }
                } else {
                    StepQuestion(tr(StringKey.BUD_Q_CATEGORY), tr(StringKey.BUD_CAT_HINT))
                    val parents = categories.parents(false, false)
                    GridOf(
                        parents,
                        categoryGridColumns(parents.map { categories.name(it.id) }),
                        14.dp,
                        6.dp,
                    ) { p ->
                        val selected = draft.category == p.id
                        // Tapping the current category again keeps its sub and names the plan
                        // after that sub; tapping a different one clears the sub and uses the new
                        // category's name. Either way subTouched resets and next() runs against
                        // the rebuilt list, so a category without children skips straight to
                        // LIMIT.
                        Column(
                            Modifier.selectable(
                                selected = selected,
                                role = Role.RadioButton,
                                onClick = {
                                    // Re-picking the same category keeps its chosen sub.
                                    val same = draft.category == p.id
                                    onChange(draft.copy(
                                        name = if (draft.nameTouched) draft.name
                                        else categories.name((if (same) draft.sub else null) ?: p.id),
                                        category = p.id,
                                        sub = if (same) draft.sub else null,
                                        subTouched = false,
                                    ))
                                    next()
                                },
                            ),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            GridChip(categories.glyph(p.id), Color(p.color), selected)
                            GridLabel(categories.name(p.id), selected)
                        }
                    }
                }
            }
            SUB -> {
                // If no category is set, the SUB step renders nothing.
                val category = draft.category ?: return@StepSheet
                StepQuestion(
                    tr(StringKey.BUD_Q_SUB, categories.name(category)),
                    tr(StringKey.BUD_Q_SUB_HINT),
                )
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The all-subs row clears the sub and, unless the name was typed, resets it to
                    // the category's name before advancing.
                    StepChoiceRow(
                        tr(StringKey.BUD_ALL_SUBS),
                        draft.sub == null,
                        {
                            onChange(draft.copy(
                                sub = null,
                                name = if (draft.nameTouched) draft.name else categories.name(category),
                            ))
                            next()
                        },
                    ) {
                        CatMark(category, 32.dp)
                    }
                    for (s in categories.children(category)) {
                        // Each sub row selects that sub and takes its name, keeping a typed name,
                        // then advances to LIMIT.
                        StepChoiceRow(
                            categories.name(s.id),
                            draft.sub == s.id,
                            {
                                onChange(draft.copy(
                                    sub = s.id,
                                    name = if (draft.nameTouched) draft.name else categories.name(s.id),
                                ))
                                next()
                            },
                        ) {
                            CatMark(s.id, 32.dp)
                        }
                    }
                }
            }
            LIMIT -> {
                // Limit first, then the name, then the scope.
                StepQuestion(tr(StringKey.BUD_Q_LIMIT))
                // The limit is entered in the principal currency from the currency repository.
                AmountHeroField(
                    tr(StringKey.BUD_LIMIT),
                    draft.limit,
                    { onChange(draft.copy(limit = it)) },
                    AppContainer.currencyRepository.principal,
                )
                // Below this spacer, editing the name marks it touched only when the text is
                // non-blank, so clearing the field lets a later kind, category or sub choice fill
                // it in again.
                Spacer(Modifier.height(12.dp))
                // Leading mark is the plan icon for custom plans, else the sub/category mark.
                NameField(
                    tr(StringKey.PLAN_NAME),
                    draft.name,
                    { onChange(draft.copy(name = it, nameTouched = it.isNotBlank())) },
                    tr(
                        if (draft.custom) StringKey.BUD_PH_CUSTOM else StringKey.BUD_PH_CATEGORY,
                    ),
                ) {
                    if (draft.custom) PlanMark(draft.icon, 40.dp)
                    else CatMark(draft.sub ?: draft.category, 40.dp)
                }
                Spacer(Modifier.height(12.dp))
                // Period (+ custom range) and, for category plans with more than one
                // wallet, the wallet filter.
                StepOptionGroup {
                    StepOptionRow(
                        V2Icons.cal,
                        tr(StringKey.BUD_PERIOD),
                        if (draft.period == BudgetPeriod.CUSTOM) periodRange(draft)
                        else tr(StringKey.NM_FREQ_MONTHLY),
                        { subPage = "period" },
                    )
                    // The wallet row is offered only for category plans and only when more than
                    // one wallet exists; custom plans never see it.
                    if (!draft.custom && wallets.size > 1) {
                        StepDivider()
                        // The summary lists the short names of the selected wallets in the wallet
                        // list's order, or the All label when none are selected.
                        StepOptionRow(
                            V2Icons.wallet,
                            tr(StringKey.BUD_WALLETS),
                            if (draft.walletIds.isEmpty()) tr(StringKey.BUD_ALL)
                            else wallets.filter { it.id in draft.walletIds }
                                .joinToString(", ") { shortWallet(it.name) },
                            { subPage = "wallets" },
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // These names come from the same filter as the wallet row, so an empty result
                // means the plan counts all wallets.
                val scopedNames = wallets.filter { it.id in draft.walletIds }
                    .map { shortWallet(it.name) }
                StepNote(budgetScopeNote(draft, scopedNames))
                // A draft error, when present, is shown under the scope note in the negative
                // color.
                draft.error?.let {
                    Row(
                        Modifier.padding(top = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        V2Icon(V2Icons.alertCircle, colors.negative, 18.dp)
                        Text(it, style = LandezaType.bodySm, color = colors.negative)
                    }
                }
            }
        }
    }
}

/**
 * Shows the formatted start and end dates joined by an en dash only when both are filled; if
 * either is blank it falls back to the generic custom-range label.
 */
private fun periodRange(d: BudgetEditDraft): String {
    if (d.start.isNotBlank() && d.end.isNotBlank()) {
        return "${fmtDate(d.start)} \u2013 ${fmtDate(d.end)}"
    }
    return tr(StringKey.BUD_CUSTOM_RANGE)
}

// Summary line under the limit step: what the plan counts, from which wallets, and whether it resets.
private fun budgetScopeNote(d: BudgetEditDraft, walletNames: List<String>): String {
    val categories = AppContainer.categoryRepository
    // A custom period takes the no-reset phrase and a monthly one takes the reset phrase; this
    // phrase ends every summary.
    val reset = tr(
        if (d.period == BudgetPeriod.CUSTOM) StringKey.BUD_SCOPE_NO_RESET else StringKey.BUD_SCOPE_RESET,
    )
    if (d.custom) {
        // Custom plans get the custom-kind hint followed by the reset phrase, with its first
        // letter capitalized and a closing full stop.
        return "${tr(StringKey.BUD_KIND_CUSTOM_HINT)} ${reset.replaceFirstChar { it.uppercase() }}."
    }
    // A category plan with no category yet returns only the prompt to pick one.
    val category = d.category ?: return tr(StringKey.BUD_SCOPE_PICK)
    val sub = d.sub
    // The result joins three parts: the only-this-sub text using categories.label, or the
    // all-of-category text using the category name; then the from-wallets text with names joined
    // by commas, or the all-wallets text; then a middle dot and the reset phrase.
    return (if (sub != null) tr(StringKey.BUD_SCOPE_ONLY, categories.label(sub))
    else tr(StringKey.BUD_SCOPE_ALL, categories.name(category))) +
        (if (walletNames.isNotEmpty()) tr(StringKey.BUD_SCOPE_FROM, walletNames.joinToString(", "))
        else tr(StringKey.BUD_SCOPE_ALL_WALLETS)) +
        " \u00b7 $reset."
}

/**
 * Lays out every icon in Taxonomy.planIcons in the given number of columns, with spacing of 4 dp
 * at nine columns and 6 dp otherwise. The selected key gets a 1.5 dp border in its own color, the
 * others a transparent one, and a tap passes the key to onPick without a ripple.
 */
@Composable
fun PlanIconGrid(
    selected: String,
    columns: Int,
    onPick: (String) -> Unit,
) {
    // The 9-column layout uses tighter spacing.
    GridOf(
        Taxonomy.planIcons,
        columns,
        if (columns == 9) 4.dp else 6.dp,
        if (columns == 9) 4.dp else 6.dp,
    ) { p ->
        val tint = hexColor(p.color)
        // The border is drawn even when transparent, so every cell keeps the same size whether or
        // not it is selected.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .border(
                    1.5.dp,
                    if (selected == p.key) tint else Color.Transparent,
                    RoundedCornerShape(12.dp),
                )
                .noRippleClick { onPick(p.key) }
                .padding(vertical = 3.dp),
            contentAlignment = Alignment.Center,
        ) {
            PlanMark(p.key, 30.dp)
        }
    }
}
