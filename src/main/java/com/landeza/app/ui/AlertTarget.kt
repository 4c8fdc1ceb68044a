package com.landeza.app.ui

/** Where an alert leads when it is opened. */
enum class AlertTarget { MOVIMIENTOS, PROGRAMADOS, PLANES_BUDGETS, PLANES_GOALS, PLANES_LOANS_LENT, PLANES_LOANS_BORROWED }
