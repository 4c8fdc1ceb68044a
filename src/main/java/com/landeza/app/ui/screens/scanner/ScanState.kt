package com.landeza.app.ui.screens.scanner

import com.landeza.app.data.model.Product

/**
 * States of one scan: Found carries the product, NotFound keeps the code.
 */
private sealed interface ScanState {
    data object Scanning : ScanState
    data object Looking : ScanState
    data class Found(val product: Product) : ScanState
    data class NotFound(val code: String) : ScanState
}
