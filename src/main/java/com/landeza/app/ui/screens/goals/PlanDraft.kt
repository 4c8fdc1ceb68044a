package com.landeza.app.ui.screens.goals

import com.landeza.app.data.model.GoalPlanEnd
import com.landeza.app.ui.screens.addtransaction.Freq
import java.time.LocalDate

// Borrador del aporte fijo a un objetivo: importe, frecuencia, cartera de
// origen, fecha de inicio y cómo termina (número de aportes o fecha límite).
internal data class PlanDraft(
    val amount: String = "",
    val freq: Freq = Freq.MONTHLY,
    val walletId: String? = null,
    val start: String = LocalDate.now().toString(),
    val end: GoalPlanEnd = GoalPlanEnd.GOAL,
    val count: Int = 12,
    val until: String = "",
    val auto: Boolean = false,
)
