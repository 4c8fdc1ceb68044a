package com.landeza.app.data.model

/** CATEGORY tracks one category; CUSTOM groups several under a name and icon. */
enum class BudgetKind { CATEGORY, CUSTOM }
