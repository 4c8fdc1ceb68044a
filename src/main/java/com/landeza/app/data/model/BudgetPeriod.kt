package com.landeza.app.data.model

enum class BudgetPeriod { MONTHLY, CUSTOM }
