package com.landeza.app.ui.screens.goals

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.landeza.app.data.model.Goal
import com.landeza.app.data.model.Wallet

// This file is an excerpt of the top-level functions in GoalsScreenKt. It holds the small
// state readers and state writers used by the goals tab, the delete sheet and the pay sheet.

private fun goalsTabGoals(state: State<List<Goal>>): List<Goal> = state.value

/**
 * Reading value during composition makes the caller recompose whenever the wallet list changes.
 */
private fun goalsTabWallets(state: State<List<Wallet>>): List<Wallet> = state.value

/**
 * The draft parameter is non-null, so this can only set a draft and never clears the nullable
 * state.
 */
fun setGoalsTabDraft(state: MutableState<GoalDraft?>, draft: GoalDraft) { state.value = draft }

fun setGoalsTabGoal(state: MutableState<Goal?>, goal: Goal) { state.value = goal }

fun setGoalsTabPendingGoal(state: MutableState<Goal?>, goal: Goal) { state.value = goal }

private fun setGoalDeleteDestination(state: MutableState<GoalDestination>, destination: GoalDestination) {
    state.value = destination
}

private fun setGoalPayAmount(state: MutableState<String>, s: String) { state.value = s }

private fun setGoalPayDescription(state: MutableState<String>, s: String) { state.value = s }

private fun setGoalPayLabel(state: MutableState<String>, s: String) { state.value = s }

/**
 * Nothing here keeps this number in step with the amount text, because each state is written
 * separately.
 */
private fun setGoalPayValue(state: MutableState<Double>, d: Double) { state.value = d }
