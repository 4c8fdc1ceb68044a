package com.landeza.app.ui.screens.goals

import com.landeza.app.data.AppContainer
import com.landeza.app.data.fmtDate
import com.landeza.app.ui.Snack
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr

/** Crée ou met à jour l'objectif — affiche le toast d'épargne si un plan est configuré. */
private suspend fun saveGoalDraft(
    draft: GoalDraft,
    targetAmount: Double?,
    currentAmount: Double,
    currentDate: String,
) {
    val saved = runCatching {
        AppContainer.goalRepository.apply {
            val nm = draft.name.trim()
            val ic = draft.icon
            // A null target throws here inside runCatching, so nothing is saved and no toast
            // shows.
            val target = targetAmount!!
            val plan = draft.plan
            // A null id creates a new goal; otherwise the existing one is updated.
            if (draft.id == null) {
                create(nm, ic, target, currentAmount, currentDate, plan)
            } else {
                update(
                    id = draft.id,
                    name = nm,
                    icon = ic,
                    target = target,
                    current = currentAmount,
                    date = currentDate,
                    plan = plan,
                    planChanged = draft.planChanged,
                )
            }
        }
    }
    // Toast only after a successful save, and only if the draft has a plan.
    if (saved.isSuccess) {
        draft.plan?.let { plan -> Snack.show(tr(StringKey.GOAL_SAVED_NEXT, fmtDate(plan.nextDate))) }
    }
}
