package com.landeza.app.ui.screens.wallets

import com.landeza.app.ui.WalletKind

/** Holds the create/edit dialog state. */
internal data class WalletDraft(
    val id: String?,       // null = create, non-null = edit
    val name: String,
    val kind: WalletKind,
    val amount: String,    // initial balance input (create only)
    val currency: String,  // create only
    val auto: Boolean,
)
