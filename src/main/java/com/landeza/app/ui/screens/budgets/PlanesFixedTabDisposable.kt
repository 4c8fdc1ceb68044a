/*
 * Clears the Tours.planesFixedTab flag when the owning disposable effect leaves composition.
 */
package com.landeza.app.ui.screens.budgets

import androidx.compose.runtime.DisposableEffectResult
import com.landeza.app.ui.tour.Tours

internal class PlanesFixedTabDisposable : DisposableEffectResult {
    override fun dispose() {
        Tours.planesFixedTab = false
    }
}
