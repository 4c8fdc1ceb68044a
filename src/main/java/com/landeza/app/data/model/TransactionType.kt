package com.landeza.app.data.model

enum class TransactionType { EXPENSE, INCOME, TRANSFER }
