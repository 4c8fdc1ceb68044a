/*
 * Renders a step-by-step sheet that creates or edits a fixed expense held in a `FixedDraft` that
 * the caller owns. Every edit builds a copy of the draft and hands it to `onChange`, so the caller
 * must feed the new draft back in for the sheet to update. Save passes `draft.toSave()` to
 * `onSave`. The sheet keeps only two pieces of local state: the step index and the key of the open
 * sub-page. `FixedDetails` draws the final step and asks for sub-pages by key through `onAsk`, and
 * `FixedSheet` turns that key into the matching `StepSubPage` content.
 */
package com.landeza.app.ui.screens.fixed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.landeza.app.data.AppContainer
import com.landeza.app.data.repository.FixedExpenseRepository
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr
import com.landeza.app.ui.components.StepChoiceRow
import com.landeza.app.ui.components.StepDeleteButton
import com.landeza.app.ui.components.StepDivider
import com.landeza.app.ui.components.StepNote
import com.landeza.app.ui.components.StepOptionGroup
import com.landeza.app.ui.components.StepOptionRow
import com.landeza.app.ui.components.StepQuestion
import com.landeza.app.ui.components.StepSheet
import com.landeza.app.ui.components.StepSubPage
import com.landeza.app.ui.components.AmountHeroField
import com.landeza.app.ui.components.NameField
import com.landeza.app.ui.components.V2Icon
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.components.V2Pill
import com.landeza.app.ui.components.CatMark
import com.landeza.app.ui.screens.addtransaction.GridChip
import com.landeza.app.ui.screens.addtransaction.GridLabel
import com.landeza.app.ui.screens.addtransaction.GridOf
import com.landeza.app.ui.screens.addtransaction.categoryGridColumns
import com.landeza.app.ui.screens.addtransaction.shortWallet
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType

// Pasos del asistente.
private const val CATEGORY = 0
/**
 * The subcategory step exists only when the chosen category has children, so these constants are
 * entries in the `steps` list, not fixed positions in it.
 */
private const val SUB = 1
private const val DETAILS = 2

/**
 * Nuevo/editar fijo con asistente paso a paso. Primero el **grupo** (categoría).
 * Si el grupo tiene **subcategorías**, se elige la **subcategoría/concepto**.
 * Luego el detalle (importe, nombre, día, cuenta, registro y, solo al editar,
 * el estado).
 */
@Composable
fun FixedSheet(
    draft: FixedDraft,
    onChange: (FixedDraft) -> Unit,
    onDismiss: () -> Unit,
    onSave: (FixedExpenseRepository.Draft) -> Unit,
    onDelete: () -> Unit,
) {
    val colors = LandezaColors.current
    val categoryRepo = AppContainer.categoryRepository
    val wallets = AppContainer.walletRepository.wallets.value
    val editing = draft.id != null
    val cat = draft.category
    // This is recomputed on every composition from the current draft, so picking a category with
    // children inserts the SUB step right away.
    val hasSub = cat != null && categoryRepo.children(cat).isNotEmpty()

    val steps = buildList {
        add(CATEGORY); if (hasSub) add(SUB); add(DETAILS)
    }
    // When editing, the start value `Int.MAX_VALUE` is clamped below to the last index, so the
    // sheet opens on DETAILS. For example, with subcategories `steps` has 3 entries and `idx`
    // becomes 2.
    var step by remember { mutableStateOf(if (editing) Int.MAX_VALUE else 0) }
    // The clamp also covers `steps` shrinking. If `step` is 2 and the user then picks a category
    // without children, `steps` has 2 entries and `idx` becomes 1, which is DETAILS.
    val idx = step.coerceAtMost(steps.lastIndex)
    val current = steps[idx]
    // `sub` holds the key of the open sub-page, and null means no sub-page is shown. `onClearSub`
    // resets it.
    var sub by remember { mutableStateOf<String?>(null) }

    // Advancing and going back both work from the clamped `idx`, not from the raw `step`. So when
    // editing, Back from index 2 sets `step` to 1 rather than to `Int.MAX_VALUE - 1`.
    val advance = remember(idx) { { step = idx + 1 } }
    // This is null when `walletId` matches no wallet. In that case `FixedDetails` falls back to
    // the principal currency and shows an empty wallet name.
    val wallet = wallets.firstOrNull { it.id == draft.walletId }
    // Once the user has typed a non-blank name (`nameTouched`), that name is kept. Otherwise the
    // name follows the picked category or subcategory, so re-picking only renames drafts that were
    // named automatically.
    val nameOf: (String) -> String = remember(draft, categoryRepo) {
        { concept ->
            if (draft.nameTouched) draft.name else categoryRepo.name(concept)
        }
    }
    // The keys here must match the strings that `FixedDetails` passes to `onAsk`. A null or
    // unknown key gives no sub-page.
    val subPage = when (sub) {
        "day" -> StepSubPage("day", tr(StringKey.FIX_Q_PAYDAY)) {
            // The 31 days are laid out in 7 columns, which gives 5 rows, with the last row holding
            // 3 days.
            GridOf((1..31).toList(), 7, 8.dp, 6.dp) { day ->
                V2Pill(
                    day.toString(), draft.payDay == day,
                    onClick = { onChange(draft.copy(payDay = day)) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(16.dp))
            StepNote(tr(StringKey.FIX_PAYDAY_NOTE))
        }
        "wallet" -> StepSubPage("wallet", tr(StringKey.FIX_Q_WALLET)) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The wallet list is read from `.value` when the sheet composes, and every wallet
                // is offered with its short name and currency.
                wallets.forEach { w ->
                    StepChoiceRow(
                        label = "${shortWallet(w.name)} · ${w.currency}",
                        selected = w.id == draft.walletId,
                        onClick = {
                            onChange(draft.copy(walletId = w.id))
                        },
                    )
                }
            }
        }
        "register" -> StepSubPage("register", tr(StringKey.FIX_Q_REGISTER)) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                StepChoiceRow(
                    label = tr(StringKey.FIX_REG_MANUAL),
                    selected = !draft.auto,
                    onClick = { onChange(draft.copy(auto = false)) },
                )
                StepChoiceRow(
                    label = tr(StringKey.FIX_REG_AUTO),
                    selected = draft.auto,
                    onClick = { onChange(draft.copy(auto = true)) },
                )
            }
        }
        "state" -> StepSubPage("state", tr(StringKey.FIX_Q_STATE)) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                StepChoiceRow(
                    label = tr(StringKey.FIX_ACTIVE),
                    selected = draft.active,
                    onClick = { onChange(draft.copy(active = true)) },
                )
                StepChoiceRow(
                    label = tr(StringKey.FIX_PAUSED_OPT),
                    selected = !draft.active,
                    onClick = { onChange(draft.copy(active = false)) },
                )
            }
        }
        else -> null
    }

    // Save is enabled only while `draft.valid` holds. The delete footer appears only when editing
    // and on the DETAILS step.
    StepSheet(
        title = tr(if (editing) StringKey.FIX_EDIT else StringKey.FIX_NEW),
        step = idx,
        stepCount = steps.size,
        onBack = { step = idx - 1 },
        onClose = onDismiss,
        saveLabel = tr(if (editing) StringKey.STEP_SAVE_CHANGES else StringKey.FIX_SAVE),
        saveEnabled = draft.valid,
        onSave = { onSave(draft.toSave()) },
        footer = if (editing && current == DETAILS) {
            { StepDeleteButton(tr(StringKey.FIX_DELETE), onDelete) }
        } else {
            null
        },
        isLast = current == DETAILS,
        showBack = idx > 0,
        crumb = if (editing) {
            // When editing, the breadcrumb shows the draft's name. When creating, it shows the
            // subcategory's name, or else the category's name, or nothing before a pick.
            draft.name
        } else {
            (draft.sub ?: draft.category)?.let { categoryRepo.name(it) }
        },
        subPage = subPage,
        onClearSub = { sub = null },
    ) { i ->
        when (steps[i.coerceAtMost(steps.lastIndex)]) {
            // StepSheet passes a step index `i`, which is clamped the same way as `idx` before it
            // is mapped to a step.
            CATEGORY -> {
                StepQuestion(tr(StringKey.FIX_Q_CATEGORY), tr(StringKey.FIX_Q_CATEGORY_HINT))
                val parents = categoryRepo.parents(false, false)
                GridOf(
                    parents,
                    categoryGridColumns(parents.map { categoryRepo.name(it.id) }),
                    14.dp,
                    6.dp,
                ) { p ->
                    val selected = draft.category == p.id
                    // Re-tapping the category that is already picked keeps its subcategory and
                    // takes the name from that subcategory. Picking a different category clears
                    // the subcategory and takes the name from the new parent. Either way the sheet
                    // then advances one step.
                    Column(
                        modifier = Modifier.selectable(
                            selected = selected,
                            role = Role.RadioButton,
                            onClick = {
                                val same = draft.category == p.id
                                onChange(
                                    draft.copy(
                                        name = nameOf(if (same) draft.sub ?: p.id else p.id),
                                        category = p.id,
                                        sub = if (same) {
                                            draft.sub
                                        } else {
                                            null
                                        },
                                    ),
                                )
                                advance()
                            },
                        ),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        GridChip(categoryRepo.glyph(p.id), Color(p.color), selected)
                        GridLabel(categoryRepo.name(p.id), selected)
                    }
                }
            }
            SUB -> {
                // If no category is set, the content lambda returns early and this step draws
                // nothing.
                val category = draft.category ?: return@StepSheet
                StepQuestion(
                    tr(StringKey.BUD_Q_SUB, categoryRepo.name(category)),
                    tr(StringKey.BUD_Q_SUB_HINT),
                )
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The first row stands for the parent category itself: it sets `sub` to null
                    // and names the draft after the parent.
                    StepChoiceRow(
                        label = categoryRepo.name(category),
                        selected = draft.sub == null,
                        onClick = {
                            onChange(draft.copy(name = nameOf(category), sub = null))
                            advance()
                        },
                    ) {
                        CatMark(catId = category, size = 32.dp)
                    }
                    // Each child row stores the child's id as `sub` and renames the draft through
                    // `nameOf`, unless the user has typed a name.
                    categoryRepo.children(category).forEach { node ->
                        StepChoiceRow(
                            label = categoryRepo.name(node.id),
                            selected = draft.sub == node.id,
                            onClick = {
                                onChange(draft.copy(name = nameOf(node.id), sub = node.id))
                                advance()
                            },
                        ) {
                            CatMark(catId = node.id, size = 32.dp)
                        }
                    }
                }
            }
            else -> FixedDetails(
                draft = draft,
                onChange = onChange,
                walletCurrency = wallet?.currency ?: AppContainer.currencyRepository.principal,
                walletName = wallet?.let { shortWallet(it.name) }.orEmpty(),
                showWallet = wallets.size > 1,
                onAsk = { sub = it },
                editing = editing,
            )
        }
    }
}

/**
 * Draws the DETAILS step. Each option row opens a sub-page by calling `onAsk` with a key. The
 * caller shows the wallet row only when there is more than one wallet.
 */
@Composable
private fun FixedDetails(
    draft: FixedDraft,
    onChange: (FixedDraft) -> Unit,
    walletCurrency: String,
    walletName: String,
    showWallet: Boolean,
    onAsk: (String) -> Unit,
    editing: Boolean,
) {
    val colors = LandezaColors.current
    StepQuestion(tr(StringKey.FIX_Q_DETAILS))
    AmountHeroField(
        label = tr(StringKey.FIX_AMOUNT),
        value = draft.amount,
        onValueChange = { onChange(draft.copy(amount = it)) },
        currency = walletCurrency,
    )
    Spacer(Modifier.height(12.dp))
    // `nameTouched` becomes true only for a non-blank name. Clearing the field therefore lets the
    // next category pick name the draft again.
    NameField(
        label = tr(StringKey.FIX_NAME),
        value = draft.name,
        onValueChange = { onChange(draft.copy(name = it, nameTouched = it.isNotBlank())) },
        placeholder = tr(StringKey.FIX_NAME_PH),
    ) {
        // The mark shows the subcategory when one is set, and otherwise the category.
        CatMark(catId = draft.sub ?: draft.category, size = 40.dp)
    }
    Spacer(Modifier.height(12.dp))

    StepOptionGroup {
        StepOptionRow(
            icon = V2Icons.cal,
            label = tr(StringKey.FIX_PAYDAY),
            value = tr(StringKey.FIX_DAY, draft.payDay.toString()),
            onClick = { onAsk("day") },
        )
        // With one wallet or none there is nothing to choose, so the row and its divider are left
        // out.
        if (showWallet) {
            StepDivider()
            StepOptionRow(
                icon = V2Icons.wallet,
                label = tr(StringKey.FIX_WALLET),
                value = walletName,
                onClick = { onAsk("wallet") },
            )
        }
        StepDivider()
        StepOptionRow(
            icon = V2Icons.repeat,
            label = tr(StringKey.FIX_REGISTER),
            value = tr(
                if (draft.auto) StringKey.FIX_REG_AUTO_SHORT else StringKey.FIX_REG_MANUAL_SHORT,
            ),
            onClick = { onAsk("register") },
        )
        // The active/paused state can be changed only for an existing fixed expense, so new drafts
        // never show this row.
        if (editing) {
            StepDivider()
            StepOptionRow(
                icon = V2Icons.clock,
                label = tr(StringKey.FIX_STATE),
                value = tr(if (draft.active) StringKey.FIX_ACTIVE else StringKey.FIX_ST_PAUSED),
                onClick = { onAsk("state") },
            )
        }
    }

    Spacer(Modifier.height(12.dp))
    // The note text depends on the `auto` register mode, and the pay day is inserted into it.
    StepNote(
        if (draft.auto) {
            tr(StringKey.FIX_NOTE_AUTO, draft.payDay.toString())
        } else {
            tr(StringKey.FIX_NOTE, draft.payDay.toString())
        },
    )
    // The error row appears only when `draft.error` is non-null and shows that text in the
    // negative colour.
    draft.error?.let { err ->
        Row(
            Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            V2Icon(V2Icons.alertCircle, size = 18.dp, tint = colors.negative)
            Text(err, style = LandezaType.bodySm, color = colors.negative)
        }
    }
}
