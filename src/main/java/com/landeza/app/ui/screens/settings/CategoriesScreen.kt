/*
 * Lists the expense or income category tree and drives a step sheet for creating, renaming, hiding
 * and deleting categories. Repository flows feed the list. A single nullable draft both opens the
 * sheet and holds its edits, while editing, step, wantSub and fixed decide which pages the sheet
 * shows. openSheet resets all of those before it sets the draft, and every edit replaces the draft
 * with a copy. Saving checks for duplicate names among siblings before handing off to
 * CategorySaveTask; deleting goes through a confirm dialog and then CategoryDeleteTask.
 */
package com.landeza.app.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.landeza.app.data.AppContainer
import com.landeza.app.data.Taxonomy
import com.landeza.app.data.model.CategoryNode
import com.landeza.app.ui.Confirm
import com.landeza.app.ui.ConfirmRequest
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.CatMark
import com.landeza.app.ui.components.ChoiceCard
import com.landeza.app.ui.components.DashedNewRow
import com.landeza.app.ui.components.FieldNote
import com.landeza.app.ui.components.LandezaCard
import com.landeza.app.ui.components.NameField
import com.landeza.app.ui.components.PlanIconPicker
import com.landeza.app.ui.components.PlanMark
import com.landeza.app.ui.components.SheetLabel
import com.landeza.app.ui.components.StepChoiceRow
import com.landeza.app.ui.components.StepDeleteButton
import com.landeza.app.ui.components.StepQuestion
import com.landeza.app.ui.components.StepSheet
import com.landeza.app.ui.components.StepSpacer
import com.landeza.app.ui.components.V2Icon
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.components.V2Pill
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.tr
import kotlinx.coroutines.launch

/**
 * Categorías: pestañas gastos/ingresos; cada categoría con sus subcategorías. Crear (asistente
 * por pasos: dónde, dentro de cuál, nombre), renombrar, ocultar/mostrar las incluidas y eliminar
 * las propias.
 */
@Composable
fun CategoriesScreen(initialIncome: Boolean, onBack: () -> Unit) {
    val t = rememberStrings()
    val c = LandezaColors.current
    val scope = rememberCoroutineScope()
    val repo = AppContainer.categoryRepository
    val nodes by repo.nodes.collectAsStateWithLifecycle()
    // The selected tab. It is remembered, so initialIncome only seeds it on first composition and
    // the pills change it after that.
    val incomeState = remember { mutableStateOf(initialIncome) }
    val income = incomeState.value
    // A non-null value means the sheet is open, and setting it to null anywhere closes the sheet.
    // Every edit stores a copy instead of changing the draft in place.
    val draftState = remember { mutableStateOf<CatDraft?>(null) }
    // The node being edited, or null when creating. It picks the title, the save label, the delete
    // footer and the show toggle.
    val editing = remember { mutableStateOf<CategoryNode?>(null) }
    // Index into the steps list built below; each openSheet call sets it back to 0.
    val step = remember { mutableStateOf(0) }
    // The wizard's first answer: a subcategory (true) or a main category.
    val wantSub = remember { mutableStateOf(false) }
    // The parent is already known (add-sub row or editing), so the sheet is only the name page.
    val fixed = remember { mutableStateOf(false) }
    // Ids of the parents whose subcategories are expanded; tapping a parent row adds or removes
    // its id.
    val expanded = remember { mutableStateOf(setOf<String>()) }

    // Loads once when the screen enters. A failure is swallowed, and the list keeps whatever nodes
    // already holds.
    LaunchedEffect(Unit) { runCatching { repo.refresh() } }

    // Recomputed when nodes or the tab change. Called with true, it is the full list of parents
    // drawn here and offered on the parent step.
    val parents = remember(nodes, income) { repo.parents(income, true) }
    val hiddenIds by repo.hiddenIds.collectAsStateWithLifecycle()
    // Ids returned with false. Any parent that is in parents but not here is labelled hidden, and
    // a built-in one starts its edit draft with hidden set.
    val shown = remember(nodes, income, hiddenIds) { repo.parents(income, false).map { it.id }.toSet() }

    // Resets every wizard flag and returns to step 0 before it stores the draft, so reopening
    // never resumes an earlier wizard's page or mode.
    fun openSheet(draft: CatDraft, node: CategoryNode?, sub: Boolean, known: Boolean) {
        editing.value = node; wantSub.value = sub; fixed.value = known; step.value = 0
        draftState.value = draft
    }

    SettingsPage(t(StringKey.CAT_TITLE), onBack) {
        Text(t(StringKey.CAT_SUBTITLE), style = LandezaType.bodySm, color = c.textDim)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            V2Pill(t(StringKey.CAT_TAB_EXPENSES), !income, onClick = { incomeState.value = false })
            V2Pill(t(StringKey.CAT_TAB_INCOME), income, onClick = { incomeState.value = true })
        }
        for (p in parents) {
            // Direct children of this parent, filtered from all nodes.
            val subs = nodes.filter { it.parentId == p.id }
            val isOpen = p.id in expanded.value
            LandezaCard(Modifier.fillMaxWidth()) {
                Column {
                    // The detail joins the sub count, the hidden tag and the own tag with " · ". A
                    // shown built-in parent with no subs joins nothing, so the empty string
                    // becomes null and no detail line appears. Example: three subs and hidden give
                    // the many-subs text, then the hidden text.
                    CatRow(
                        p, 40.dp, repo.displayName(p),
                        listOfNotNull(
                            when (subs.size) { 0 -> null; 1 -> t(StringKey.CAT_SUB_ONE); else -> t(StringKey.CAT_SUB_MANY, subs.size) },
                            if (p.id !in shown) t(StringKey.CAT_HIDDEN) else null,
                            if (p.custom) t(StringKey.CAT_YOURS) else null,
                        ).joinToString(" · ").ifEmpty { null },
                    ) { expanded.value = if (isOpen) expanded.value - p.id else expanded.value + p.id }
                    if (isOpen) {
                        for (s in subs) {
                            RowDivider()
                            CatRow(s, 32.dp, repo.displayName(s), if (s.custom) t(StringKey.CAT_YOURS) else null) {
                                // Tapping a subcategory edits it on the name page alone, keeping
                                // its parent and its icon value.
                                openSheet(CatDraft(s.id, repo.displayName(s), s.parentId, s.vis), s, sub = true, known = true)
                            }
                        }
                        RowDivider()
                        // Only built-in parents carry the hidden flag into the draft; custom ones
                        // are always drafted as shown.
                        SettingsRow(t(StringKey.CAT_EDIT), onClick = {
                            val hidden = !p.custom && p.id !in shown
                            openSheet(CatDraft(p.id, repo.displayName(p), null, p.vis, hidden), p, sub = false, known = true)
                        })
                        RowDivider()
                        // Adds a sub under this parent. The new id is null and the parent is
                        // preset, so the sheet shows only the name page.
                        SettingsRow(t(StringKey.CAT_ADD_SUB), onClick = {
                            openSheet(CatDraft(null, "", p.id, "auto"), null, sub = true, known = true)
                        })
                    }
                }
            }
        }
        // The only entry that runs the full wizard, starting with the where question.
        DashedNewRow(t(StringKey.CAT_NEW), onClick = { openSheet(CatDraft(null, "", null, "auto"), null, sub = false, known = false) })
    }

    // Nothing below composes while no draft exists.
    val d = draftState.value ?: return
    val ed = editing.value
    // Example: a new main category gives two pages (where, name). Choosing sub on the first page
    // turns wantSub on, so the list grows to three and stepCount follows on the next composition.
    val steps = when {
        fixed.value -> listOf("name")
        wantSub.value -> listOf("where", "parent", "name")
        else -> listOf("where", "name")
    }
    // Resolved from the draft on each composition, so picking a parent updates the title and the
    // name label at once.
    val parentNode = d.parentId?.let { repo.node(it) }
    val isSub = wantSub.value
    // Back steps one page down and closes from page 0. Save compares the trimmed name with the
    // siblings on the same level: the tab's parents (hidden ones included) or the chosen parent's
    // children. The check ignores case and skips the draft's own id, so renaming "Food" to "food"
    // passes, while copying a sibling's name sets the taken error. The save task runs on this
    // screen's scope, which Compose cancels when the screen leaves composition.
    StepSheet(
        title = when {
            // The edit titles depend on whether the edited node has a parent. The new-sub-in title
            // names the preset parent only when the sheet opened straight on the name page.
            ed != null -> t(if (ed.parentId != null) StringKey.CAT_EDIT_SUB else StringKey.CAT_EDIT)
            fixed.value && parentNode != null -> t(StringKey.CAT_NEW_SUB_IN, repo.displayName(parentNode))
            isSub -> t(StringKey.CAT_NEW_SUB)
            else -> t(StringKey.CAT_NEW)
        },
        step = step.value,
        stepCount = steps.size,
        onBack = { if (step.value > 0) step.value -= 1 else draftState.value = null },
        onClose = { draftState.value = null },
        saveLabel = t(if (ed != null) StringKey.CAT_SAVE else StringKey.CAT_CREATE),
        saveEnabled = d.name.isNotBlank(),
        onSave = {
            val name = d.name.trim()
            val siblings = if (d.parentId == null) repo.parents(income, true) else repo.children(d.parentId)
            when {
                name.isEmpty() -> draftState.value = d.copy(err = t(StringKey.CAT_ERR_NAME))
                siblings.any { it.id != d.id && repo.displayName(it).equals(name, ignoreCase = true) } ->
                    draftState.value = d.copy(err = t(StringKey.CAT_ERR_TAKEN))
                else -> scope.launch { CategorySaveTask(ed, repo, name, d, incomeState, draftState).run() }
            }
        },
        footer = if (ed != null && ed.custom) {
            { StepDeleteButton(t(if (ed.parentId != null) StringKey.CAT_DELETE_SUB else StringKey.CAT_DELETE)) { askDeleteCategory(ed) { draftState.value = null } } }
        } else null,
        isLast = step.value >= steps.lastIndex,
        crumb = when {
            // When editing, the crumb says custom or built-in; otherwise it names the tab being
            // created into.
            ed != null -> t(if (ed.custom) StringKey.CAT_SUB_CUSTOM else StringKey.CAT_SUB_BUILTIN)
            else -> t(if (income) StringKey.CAT_SUB_NEW_INCOME else StringKey.CAT_SUB_NEW_EXPENSE)
        },
    ) { shownStep ->
        when (steps.getOrElse(shownStep) { "name" }) {
            "where" -> {
                // Main clears any parent picked before and jumps to the name page. Sub keeps that
                // parent and moves to the parent page, where it shows as selected.
                StepQuestion(t(StringKey.CAT_Q_WHERE))
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    ChoiceCard(V2Icons.sparkle, c.link, t(StringKey.CAT_NEW_MAIN), t(StringKey.CAT_CHOICE_MAIN_DETAIL), !isSub) {
                        wantSub.value = false; draftState.value = d.copy(parentId = null); step.value = 1
                    }
                    ChoiceCard(V2Icons.chevronRight, c.accentText, t(StringKey.CAT_CHOICE_SUB), t(StringKey.CAT_CHOICE_SUB_DETAIL), isSub) {
                        wantSub.value = true; step.value = 1
                    }
                }
            }
            "parent" -> {
                // The list includes hidden parents. Picking one stores it and jumps to step 2, the
                // name page.
                StepQuestion(t(StringKey.CAT_Q_PARENT))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (p in parents) {
                        StepChoiceRow(repo.displayName(p), d.parentId == p.id, onClick = {
                            draftState.value = d.copy(parentId = p.id); step.value = 2
                        }, leading = { CatMark(p.id, 32.dp) })
                    }
                }
            }
            else -> {
                // Also the fallback for any step index outside the list.
                StepQuestion(t(StringKey.CAT_Q_NAME))
                // Each keystroke replaces the draft and clears the error shown below.
                NameField(
                    label = if (parentNode != null) t(StringKey.CAT_SUB_OF, repo.displayName(parentNode)) else t(StringKey.CAT_MAIN),
                    value = d.name,
                    onValueChange = { draftState.value = d.copy(name = it, err = "") },
                    placeholder = t(StringKey.CAT_NAME_PH),
                ) {
                    // The preview mark is chosen in this order: the parent's mark for a sub, then
                    // an icon picked by hand, then a built-in's own mark. Otherwise it uses the
                    // icon guessed from the typed name, or "other" when nothing is guessed.
                    when {
                        d.parentId != null -> CatMark(d.parentId, 44.dp)
                        d.vis != "auto" -> PlanMark(d.vis, 44.dp)
                        ed != null && !ed.custom -> CatMark(ed.id, 44.dp)
                        else -> PlanMark(Taxonomy.guessPlanIcon(d.name) ?: "other", 44.dp)
                    }
                }
                if (d.err.isNotEmpty()) Text(d.err, Modifier.padding(top = 8.dp), style = LandezaType.bodySm, color = c.negative)
                // Only main categories choose an icon and colour; a sub shows a note instead.
                if (d.parentId == null) {
                    StepSpacer()
                    SheetLabel(t(StringKey.CAT_ICON_COLOR))
                    PlanIconPicker(d.vis) { draftState.value = d.copy(vis = it) }
                } else {
                    FieldNote(t(StringKey.CAT_PARENT_COLOR), Modifier.padding(top = 8.dp))
                }
                // The show toggle appears only when editing a built-in main category, and the
                // draft stores the inverse of the switch.
                if (ed != null && ed.parentId == null && !ed.custom) {
                    StepSpacer()
                    ToggleRow(t(StringKey.CAT_SHOW), t(StringKey.CAT_SHOW_HINT), !d.hidden) {
                        draftState.value = d.copy(hidden = !it)
                    }
                }
            }
        }
    }
}

/** Asks before deleting a category of the user's own; its movements move to its parent or to "other". */
private fun askDeleteCategory(node: CategoryNode, onDone: () -> Unit) {
    // Counts the movements in the node and its direct subcategories, and names where they will go:
    // the parent for a sub, otherwise the tab's "other" category. Example: an expense main
    // category with two subs and five movements shows the gone line with the two-subs suffix, then
    // the many-moves line naming exp.other. With zero movements that second line is dropped.
    val repo = AppContainer.categoryRepository
    val subs = repo.children(node.id)
    val ids = subs.map { it.id }.toSet() + node.id
    val moves = AppContainer.transactionRepository.transactions.value.count { it.category in ids }
    val target = repo.name(node.parentId ?: if (node.income) "inc.other" else "exp.other")
    // Confirming closes the sheet first, then runs the delete on appScope, so the delete is not
    // tied to this screen's lifetime.
    Confirm.ask(
        ConfirmRequest(
            title = repo.displayName(node),
            lines = listOfNotNull(
                tr(StringKey.CAT_DELETE_GONE) + if (subs.isNotEmpty()) " " + tr(StringKey.CAT_AND_SUBS, subs.size) else "",
                when (moves) {
                    0 -> null
                    1 -> tr(StringKey.CAT_MOVE_ONE, target)
                    else -> tr(StringKey.CAT_MOVE_MANY, moves, target)
                },
            ),
            ack = tr(StringKey.CAT_DELETE_ACK),
            confirmLabel = tr(if (node.parentId != null) StringKey.CAT_DELETE_SUB else StringKey.CAT_DELETE),
            onConfirm = {
                onDone()
                AppContainer.appScope.launch { CategoryDeleteTask(repo, node).run() }
            },
        ),
    )
}

/** Category mark, name and detail; the whole row is tappable. */
@Composable
private fun CatRow(node: CategoryNode, size: Dp, title: String, detail: String?, onClick: () -> Unit) {
    // The whole row is the click target, with a 56 dp minimum height. size scales only the
    // category mark, which lets subs use a smaller one.
    val c = LandezaColors.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CatMark(node.id, size)
        Column(Modifier.weight(1f)) {
            Text(title, style = LandezaType.titleSm, color = MaterialTheme.colorScheme.onSurface)
            if (detail != null) Text(detail, style = LandezaType.bodySm, color = c.textDim)
        }
        V2Icon(V2Icons.chevronRight, c.textDim, 18.dp)
    }
}
