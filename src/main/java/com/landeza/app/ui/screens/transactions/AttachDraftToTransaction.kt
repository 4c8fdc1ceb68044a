/*
 * Attaches a staged draft's name, MIME type and bytes to a transaction through the repository,
 * then reports the outcome in a snackbar.
 */
package com.landeza.app.ui.screens.transactions

import com.landeza.app.data.AppContainer
import com.landeza.app.ui.Snack
import com.landeza.app.ui.screens.addtransaction.AttachDraft

/**
 * Uploads a staged receipt draft to an existing transaction.
 */
suspend fun attachDraftToTransaction(
    transactionId: String,
    draft: AttachDraft,
    savedMessage: String,
    uploadFailedMessage: String,
) {
    // A thrown exception selects the failure message instead of propagating to the caller.
    runCatching {
        AppContainer.transactionRepository.attach(
            transactionId,
            draft.name,
            draft.mime,
            draft.bytes,
        )
    }
        .onSuccess { Snack.show(savedMessage) }
        .onFailure { Snack.show(uploadFailedMessage) }
}
