package com.landeza.app.ui.screens.wallets

import androidx.compose.runtime.MutableState

import com.landeza.app.data.AppContainer
import com.landeza.app.ui.Snack
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.screens.addtransaction.AmountPad
import com.landeza.app.ui.tr

/** Creates a wallet when the draft has no id, otherwise updates its name and type. */
internal suspend fun saveWalletDraft(draft: WalletDraft, draftState: MutableState<WalletDraft?>) {
    // An exception from AmountPad.eval or the repository is captured here, so a bad amount input
    // also ends in the error snack.
    val result = runCatching {
        val repo = AppContainer.walletRepository
        val name = draft.name.trim()
        val type = draft.kind.type
        if (draft.id == null) {
            // Balance and currency apply only on create; an edit never changes them.
            val balance = AmountPad.eval(draft.amount)
            repo.create(name, type, balance, draft.currency)
        } else {
            repo.update(draft.id, name, type)
        }
    }
    // Only close the dialog on success; on failure keep it open and show an error.
    result.onSuccess {
        draftState.value = null
        // Refresh currencies; a failure here is ignored.
        runCatching { AppContainer.currencyRepository.refresh() }
    }
        .onFailure { Snack.show(tr(StringKey.WALLET_ERR_SAVE)) }
}
