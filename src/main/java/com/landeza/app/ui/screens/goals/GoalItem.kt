package com.landeza.app.ui.screens.goals

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landeza.app.data.model.Goal
import com.landeza.app.ui.theme.landezaRise
import com.landeza.app.ui.tour.tourTarget

@Composable
internal fun LazyItemScope.GoalItem(
    index: Int,
    goal: Goal,
    planDraftState: MutableState<PlanDraft?>,
    payingGoalState: MutableState<Goal?>,
) {
    Box(
        modifier = Modifier
            .landezaRise(index)
            .then(
                if (index == 0) Modifier.tourTarget("planes.card", 20.dp)
                else Modifier,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        GoalCard(
            goal = goal,
            onPlanClick = remember(goal) { goalDraftAction(goal, planDraftState) },
            onPayClick = remember(goal) { goalPayAction(goal, payingGoalState) },
        )
    }
}
