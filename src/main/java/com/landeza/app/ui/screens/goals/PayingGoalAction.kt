package com.landeza.app.ui.screens.goals

import androidx.compose.runtime.MutableState
import com.landeza.app.data.model.Goal

/** Action de versement pour un objectif : `setPaying(it)`. */
private fun payingGoalAction(
    goal: Goal,
    payingState: MutableState<Goal?>,
): () -> Unit {
    // Every call sets the state to this same captured goal.
    return { payingState.value = goal }
}
