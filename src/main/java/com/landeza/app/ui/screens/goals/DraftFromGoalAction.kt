package com.landeza.app.ui.screens.goals

import androidx.compose.runtime.MutableState
import com.landeza.app.data.model.Goal

/** Action de brouillon pour un objectif : `setDraft(GoalDraft.from(it))`. */
private fun draftFromGoalAction(
    goal: Goal,
    draftState: MutableState<GoalDraft?>,
): () -> Unit {
    // The draft is built each time the action runs, not when it's created.
    return { draftState.value = GoalDraft.from(goal) }
}
