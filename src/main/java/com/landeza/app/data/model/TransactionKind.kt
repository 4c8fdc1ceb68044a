package com.landeza.app.data.model

enum class TransactionKind { NORMAL, LOAN, REPAYMENT, GOAL }
