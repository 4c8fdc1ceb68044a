package com.landeza.app.ui.screens.loans

import com.landeza.app.data.model.LoanKind

/**
 * The amount stays as the raw entered text; id, walletId and dueDate may be null.
 */
private data class LoanDraft(
    val id: String?,
    val side: LoanKind,
    val counterparty: String,
    val amountText: String,
    val walletId: String?,
    val dueDate: String?,
)
