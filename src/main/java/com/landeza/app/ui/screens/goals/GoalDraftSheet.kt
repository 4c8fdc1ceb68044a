/*
 * Goal editing: GoalDraft holds a goal's editable text state, and GoalDraftSheet walks it through
 * a wizard one step at a time. The sheet never keeps its own copy of the draft. Each edit builds a
 * copy and passes it to onDraftChange, and the parent feeds the new draft back in. The step list
 * is rebuilt on each composition: three steps always, plus three plan steps while planDraft is not
 * null, so choosing manual contributions shortens the wizard. GoalDraft.plan turns the form into a
 * GoalPlan for saving, and GoalDraft.from rebuilds a draft from a saved Goal.
 */
package com.landeza.app.ui.screens.goals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landeza.app.data.AppContainer
import com.landeza.app.data.Taxonomy
import com.landeza.app.data.fmtDate
import com.landeza.app.data.model.Goal
import com.landeza.app.data.model.GoalPlan
import com.landeza.app.data.model.GoalPlanEnd
import com.landeza.app.data.model.RecurrenceInterval
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.AmountHeroField
import com.landeza.app.ui.components.ChoiceCard
import com.landeza.app.ui.components.DateOptionRow
import com.landeza.app.ui.components.FieldNote
import com.landeza.app.ui.components.NameField
import com.landeza.app.ui.components.PlanIconPicker
import com.landeza.app.ui.components.PlanMark
import com.landeza.app.ui.components.ScrollPillRow
import com.landeza.app.ui.components.SheetLabel
import com.landeza.app.ui.components.StepChoiceRow
import com.landeza.app.ui.components.StepDeleteButton
import com.landeza.app.ui.components.StepNote
import com.landeza.app.ui.components.StepOptionGroup
import com.landeza.app.ui.components.StepOptionRow
import com.landeza.app.ui.components.StepQuestion
import com.landeza.app.ui.components.StepSheet
import com.landeza.app.ui.components.StepSpacer
import com.landeza.app.ui.components.StepSubPage
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.components.V2Pill
import com.landeza.app.ui.components.shortWalletName
import com.landeza.app.ui.screens.addtransaction.AmountPad
import com.landeza.app.ui.screens.addtransaction.Freq
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.tr
import java.time.LocalDate

/** Editable state of [GoalDraftSheet]; [planDraft] null means contributions by hand. */
internal data class GoalDraft(
    val id: String? = null,
    val name: String = "",
    val icon: String = "other",
    val iconAuto: Boolean = true,
    val target: String = "",
    val initial: String = "",
    val hasDue: Boolean = false,
    val due: String = "",
    val planDraft: PlanDraft? = null,
    val planChanged: Boolean = false,
    val planNext: String? = null,     // next contribution of the saved plan
) {
    /** The contribution plan to save: null without one, or while its amount or wallet is missing. */
    val plan: GoalPlan?
        get() {
            // No plan draft means contributions by hand, so there is nothing to build.
            val p = planDraft ?: return null
            // An empty amount or one that evaluates to zero or less yields no plan.
            val amount = AmountPad.eval(p.amount).takeIf { it > 0.0 } ?: return null
            // A plan without a wallet is also left unbuilt; planValid then fails, so the draft
            // cannot be saved.
            val walletId = p.walletId ?: return null
            // Frequency is mapped by enum name, and a Freq with no same-named RecurrenceInterval
            // becomes MONTHLY. maxOf compares date strings, which matches date order for ISO
            // strings like LocalDate.toString, so a start that has already passed yields today.
            // Only the end field that applies is set, so for a GOAL end both count and until are
            // null.
            return GoalPlan(
                frequency = RecurrenceInterval.entries.firstOrNull { it.name == p.freq.name } ?: RecurrenceInterval.MONTHLY,
                amount = amount,
                walletId = walletId,
                autoConfirm = p.auto,
                // An untouched plan keeps its schedule; a new or changed one starts on its start
                // date, or today when that has passed.
                nextDate = planNext?.takeIf { !planChanged } ?: maxOf(p.start, LocalDate.now().toString()),
                startDate = p.start,
                end = p.end,
                count = p.count.takeIf { p.end == GoalPlanEnd.COUNT },
                until = p.until.takeIf { p.end == GoalPlanEnd.DATE },
            )
        }

    /**
     * With no plan draft this is true. With one, the plan must build and its end condition must
     * hold.
     */
    private val planValid: Boolean
        get() = planDraft == null || (plan != null && when (planDraft.end) {
            // Ending when the goal is reached needs no extra data.
            GoalPlanEnd.GOAL -> true
            // The count comes from the preset pills, or from the saved plan, where a missing count
            // becomes 12.
            GoalPlanEnd.COUNT -> planDraft.count > 0
            // Compared as strings, so an until equal to the start passes and a blank until fails.
            GoalPlanEnd.DATE -> planDraft.until.isNotBlank() && planDraft.until >= planDraft.start
        })

    /**
     * The initial amount is not checked, so it may be empty; a due date is required only while
     * hasDue is set.
     */
    val valid: Boolean
        get() = name.isNotBlank() && AmountPad.eval(target) > 0.0 && (!hasDue || due.isNotBlank()) && planValid

    /**
     * Rebuilds a draft from a saved Goal for editing.
     */
    companion object {
        /**
         * iconAuto is false so typing a new name never replaces the saved icon. planNext keeps the
         * saved schedule until the plan is edited.
         */
        fun from(goal: Goal): GoalDraft = GoalDraft(
            id = goal.id,
            name = goal.name,
            icon = goal.icon,
            iconAuto = false,
            target = AmountPad.numStr(goal.targetAmount),
            initial = AmountPad.numStr(goal.currentAmount),
            // hasDue is set only for a non-blank date, matching how the card shows a due line.
            hasDue = goal.targetDate?.isNotBlank() == true,
            due = goal.targetDate ?: "",
            planDraft = goal.plan?.let { p ->
                PlanDraft(
                    amount = AmountPad.numStr(p.amount),
                    freq = Freq.entries.firstOrNull { it.name == p.frequency.name } ?: Freq.MONTHLY,
                    walletId = p.walletId,
                    start = p.startDate,
                    end = p.end,
                    count = p.count ?: 12,
                    until = p.until.orEmpty(),
                    auto = p.autoConfirm,
                )
            },
            planNext = goal.plan?.nextDate,
        )
    }
}

// Steps: name + icon, amounts + date, manual or plan, then for a plan its amount + wallet, its
// frequency + start, and how it ends (+ how contributions are registered).
private const val NAME = 0
/**
 * The steps list is built in this same order, so each id equals its index in both the short and
 * the long list; the sheet relies on this when it compares position with NAME.
 */
private const val AMOUNT = 1
private const val PLAN = 2
private const val CONTRIB = 3
private const val SCHEDULE = 4
private const val END = 5

// Frequencies a plan offers; planText words these three.
private val planFreqs = listOf(Freq.DAILY, Freq.WEEKLY, Freq.MONTHLY)

/**
 * Any Freq not named here, including MONTHLY, gets the monthly label.
 */
private fun freqLabel(f: Freq): String = tr(
    when (f) {
        Freq.DAILY -> StringKey.NM_FREQ_DAILY
        Freq.WEEKLY -> StringKey.NM_FREQ_WEEKLY
        Freq.YEARLY -> StringKey.NM_FREQ_YEARLY
        else -> StringKey.NM_FREQ_MONTHLY
    },
)

/** New/edit goal wizard: name and icon, target, saved so far and date, then an optional contribution plan. */
@Composable
internal fun GoalDraftSheet(
    draft: GoalDraft,
    onDraftChange: (GoalDraft) -> Unit,
    onDismiss: () -> Unit,
    onSave: (GoalDraft) -> Unit,
    onDelete: () -> Unit,
) {
    val colors = LandezaColors.current
    val wallets = AppContainer.walletRepository.wallets.value
    val principal = AppContainer.currencyRepository.principal
    // A draft with an id is an existing goal; a new goal has no id.
    val editing = draft.id != null
    val plan = draft.planDraft
    // Without a plan the steps are [0,1,2]; with one they are [0,1,2,3,4,5].
    val steps = buildList {
        add(NAME); add(AMOUNT); add(PLAN)
        if (plan != null) { add(CONTRIB); add(SCHEDULE); add(END) }
    }
    // Editing opens on the last step, like the other plan sheets; the index is clamped because
    // the step list shrinks when the plan is dropped.
    var step by remember { mutableStateOf(if (editing) Int.MAX_VALUE else 0) }
    // step may hold Int.MAX_VALUE or point past the list; clamping turns an edit into index 5
    // (END) with a plan, or 2 (PLAN) without one.
    val position = step.coerceAtMost(steps.lastIndex)
    // current is the step id at that index, which drives the validity check below.
    val current = steps[position]
    val isLast = position == steps.lastIndex
    // next advances from the clamped position, so a step that starts at Int.MAX_VALUE becomes
    // position + 1 and does not overflow.
    val next = remember(position) { { step = position + 1 } }
    // Any plan edit sets planChanged, so GoalDraft.plan recomputes nextDate instead of keeping
    // planNext.
    val setPlan: (PlanDraft?) -> Unit = { onDraftChange(draft.copy(planDraft = it, planChanged = true)) }
    // Validity gates the main button for the shown step only.
    val valid = when (current) {
        NAME -> draft.name.isNotBlank()
        AMOUNT -> AmountPad.eval(draft.target) > 0.0
        // With a plan, this step just continues; without one it is the last step, so the whole
        // draft must be valid.
        PLAN -> plan != null || draft.valid
        // Repeats the checks that GoalDraft.plan uses to build a plan.
        CONTRIB -> plan != null && AmountPad.eval(plan.amount) > 0.0 && plan.walletId != null
        SCHEDULE -> plan?.start?.isNotBlank() == true
        else -> draft.valid
    }

    // Null shows the step itself; "wallet" opens the wallet picker, which is built only while a
    // plan exists.
    var subPage by remember { mutableStateOf<String?>(null) }
    val subPageSpec = if (subPage == "wallet" && plan != null) {
        StepSubPage("wallet", tr(StringKey.GOAL_FROM_WALLET)) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                for (w in wallets) StepChoiceRow(
                    "${shortWalletName(w.name)} · ${w.currency}",
                    w.id == plan.walletId,
                    {
                        // Choosing a wallet also closes the picker.
                        setPlan(plan.copy(walletId = w.id))
                        subPage = null
                    },
                )
            }
        }
    } else null

    // The back action moves to the clamped position minus one, so an edit opened at Int.MAX_VALUE
    // goes back one step from the last.
    StepSheet(
        tr(if (editing) StringKey.GOAL_EDIT else StringKey.GOAL_NEW),
        position,
        steps.size,
        { step = position - 1 },
        onDismiss,
        tr(when {
            // Every step but the last shows Continue; the last one saves, worded differently for
            // an edit and for a new goal.
            !isLast -> StringKey.STEP_CONTINUE
            editing -> StringKey.STEP_SAVE_CHANGES
            else -> StringKey.GOAL_SAVE
        }),
        valid,
        { if (isLast) onSave(draft) else next() },
        // Delete sits on the final step when editing.
        if (editing && isLast) {
            { StepDeleteButton(tr(StringKey.GOAL_DELETE), onDelete) }
        } else null,
        true,
        position > 0,
        draft.name.takeIf { position > NAME },
        subPageSpec,
        { subPage = null },
    ) { shown ->
        when (steps[shown.coerceAtMost(steps.lastIndex)]) {
            // While iconAuto is on, each name change also replaces the icon with Taxonomy's guess,
            // or "other" when there is no guess.
            NAME -> {
                StepQuestion(tr(StringKey.GOAL_Q_NAME))
                // While the icon is automatic, it follows the guess for the typed name.
                NameField(
                    tr(StringKey.PLAN_NAME),
                    draft.name,
                    { name ->
                        onDraftChange(draft.copy(
                            name = name,
                            icon = if (draft.iconAuto) Taxonomy.guessPlanIcon(name) ?: "other" else draft.icon,
                        ))
                    },
                    tr(StringKey.GOAL_NAME_PH),
                ) {
                    PlanMark(draft.icon, 44.dp)
                }
                // The note says the icon was guessed only when it is automatic and a guess exists;
                // otherwise it asks the user to pick one.
                FieldNote(
                    tr(
                        if (draft.iconAuto && Taxonomy.guessPlanIcon(draft.name) != null) StringKey.PLAN_ICON_GUESS
                        else StringKey.GOAL_ICON_PICK,
                    ),
                    Modifier.padding(start = 4.dp, top = 8.dp),
                )
                StepSpacer()
                SheetLabel(tr(StringKey.PLAN_ICON))
                // Picking an icon turns iconAuto off, so later name edits keep this choice.
                PlanIconPicker(draft.icon) { onDraftChange(draft.copy(icon = it, iconAuto = false)) }
            }
            AMOUNT -> {
                StepQuestion(tr(StringKey.GOAL_Q_AMOUNT), tr(StringKey.GOAL_Q_AMOUNT_HINT))
                AmountHeroField(tr(StringKey.GOAL_TARGET), draft.target, { onDraftChange(draft.copy(target = it)) }, principal)
                Spacer(Modifier.height(12.dp))
                AmountHeroField(tr(StringKey.GOAL_INITIAL), draft.initial, { onDraftChange(draft.copy(initial = it)) }, principal, "0")
                Spacer(Modifier.height(12.dp))
                // The target date is optional; clearing it stores none.
                StepOptionGroup {
                    // A blank due date is passed as null, which shows the optional hint.
                    DateOptionRow(tr(StringKey.GOAL_DATE), draft.due.ifBlank { null }, tr(StringKey.NM_OPTIONAL), true) {
                        // A cleared date stores an empty string and sets hasDue false, so valid no
                        // longer asks for a date.
                        onDraftChange(draft.copy(due = it.orEmpty(), hasDue = it != null))
                    }
                }
            }
            PLAN -> {
                StepQuestion(tr(StringKey.GOAL_Q_PLAN), tr(StringKey.GOAL_Q_PLAN_HINT))
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    ChoiceCard(
                        V2Icons.plus,
                        colors.link,
                        tr(StringKey.GOAL_CHOICE_MANUAL),
                        tr(StringKey.GOAL_CHOICE_MANUAL_DETAIL),
                        plan == null,
                        { if (plan != null) setPlan(null) },
                    )
                    // A new plan is created only if none exists, and the sheet then advances
                    // either way. step becomes 3 and lands on CONTRIB once the parent passes back
                    // the draft with the plan steps.
                    ChoiceCard(
                        V2Icons.repeat,
                        colors.link,
                        tr(StringKey.GOAL_PLAN),
                        tr(StringKey.GOAL_CHOICE_PLAN_DETAIL),
                        plan != null,
                        {
                            // A new plan starts today from the first wallet; it ends when the goal is met.
                            if (plan == null) setPlan(PlanDraft(walletId = wallets.firstOrNull()?.id))
                            next()
                        },
                    )
                }
            }
            CONTRIB -> {
                // Leaves the content lambda without drawing anything if the plan was removed while
                // this step was shown.
                val p = plan ?: return@StepSheet
                StepQuestion(tr(StringKey.GOAL_Q_CONTRIB))
                AmountHeroField(tr(StringKey.GOAL_PLAN_AMOUNT), p.amount, { setPlan(p.copy(amount = it)) }, principal)
                Spacer(Modifier.height(12.dp))
                StepOptionGroup {
                    // Shows the chosen wallet's short name, or a pick prompt when the id matches
                    // no wallet; tapping opens the wallet sub-page.
                    StepOptionRow(
                        V2Icons.wallet,
                        tr(StringKey.GOAL_FROM_WALLET),
                        wallets.firstOrNull { it.id == p.walletId }?.let { shortWalletName(it.name) }
                            ?: tr(StringKey.NM_PICK_WALLET),
                        { subPage = "wallet" },
                    )
                }
            }
            SCHEDULE -> {
                val p = plan ?: return@StepSheet
                StepQuestion(tr(StringKey.GOAL_Q_SCHEDULE))
                SheetLabel(tr(StringKey.GOAL_FREQ))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only daily, weekly and monthly rows are offered.
                    for (f in planFreqs) StepChoiceRow(freqLabel(f), p.freq == f, { setPlan(p.copy(freq = f)) })
                }
                Spacer(Modifier.height(12.dp))
                StepOptionGroup {
                    DateOptionRow(tr(StringKey.GOAL_STARTS), p.start, "", false) {
                        // Clearing the start date falls back to today rather than leaving it
                        // blank.
                        setPlan(p.copy(start = it ?: LocalDate.now().toString()))
                    }
                }
            }
            END -> {
                val p = plan ?: return@StepSheet
                StepQuestion(tr(StringKey.GOAL_Q_END))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    StepChoiceRow(tr(StringKey.GOAL_ENDS_GOAL), p.end == GoalPlanEnd.GOAL, { setPlan(p.copy(end = GoalPlanEnd.GOAL)) })
                    // The label shows the current count, such as 12 for a plan opened without a
                    // saved count.
                    StepChoiceRow(
                        tr(StringKey.GOAL_N_CONTRIBUTIONS, p.count),
                        p.end == GoalPlanEnd.COUNT,
                        { setPlan(p.copy(end = GoalPlanEnd.COUNT)) },
                    )
                    if (p.end == GoalPlanEnd.COUNT) {
                        // These preset counts are the only choices; indexOf returns -1 for a count
                        // that is not a preset.
                        val counts = listOf(3, 6, 12, 18, 24, 36)
                        ScrollPillRow(counts.indexOf(p.count)) {
                            for (n in counts) V2Pill(n.toString(), p.count == n, { setPlan(p.copy(count = n)) })
                        }
                    }
                    StepChoiceRow(
                        tr(StringKey.NM_ENDS_UNTIL),
                        p.end == GoalPlanEnd.DATE,
                        // Until defaults to the goal's date, else a year after the start.
                        {
                            // until keeps any value already set; otherwise it takes the goal's due
                            // date, and otherwise the start plus one year, which needs the start
                            // to parse as an ISO date.
                            setPlan(p.copy(
                                end = GoalPlanEnd.DATE,
                                until = p.until.ifBlank { draft.due.ifBlank { LocalDate.parse(p.start).plusYears(1).toString() } },
                            ))
                        },
                    )
                    // The until date picker appears only for a date end; clearing it leaves a
                    // blank until, which planValid rejects.
                    if (p.end == GoalPlanEnd.DATE) StepOptionGroup {
                        DateOptionRow(tr(StringKey.NM_ENDS_UNTIL), p.until.ifBlank { null }, "", false) {
                            setPlan(p.copy(until = it.orEmpty()))
                        }
                    }
                }
                StepSpacer()
                // Each contribution is either confirmed by the user or registered on its own.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Ask means each contribution waits for the user to confirm; auto registers it
                    // without asking.
                    ChoiceCard(V2Icons.clock, colors.link, tr(StringKey.NM_ASK), tr(StringKey.GOAL_ASK_DETAIL), !p.auto, { setPlan(p.copy(auto = false)) })
                    ChoiceCard(V2Icons.sparkle, colors.link, tr(StringKey.GOAL_AUTO), tr(StringKey.GOAL_AUTO_DETAIL), p.auto, { setPlan(p.copy(auto = true)) })
                }
                // Summary of the plan as the goal card will show it, plus how it ends.
                draft.plan?.let { gp ->
                    StepSpacer()
                    // An empty name is used when the plan's wallet is not in the list.
                    val walletName = wallets.firstOrNull { it.id == gp.walletId }?.let { shortWalletName(it.name) }.orEmpty()
                    StepNote(
                        planText(gp, walletName, principal) + " · " + when (p.end) {
                            GoalPlanEnd.GOAL -> tr(StringKey.GOAL_SUM_GOAL)
                            GoalPlanEnd.COUNT -> tr(StringKey.GOAL_SUM_COUNT, p.count)
                            // fmtDate receives null when until is blank.
                            GoalPlanEnd.DATE -> tr(StringKey.GOAL_SUM_DATE, fmtDate(p.until.ifBlank { null }))
                        },
                    )
                }
            }
        }
    }
}
