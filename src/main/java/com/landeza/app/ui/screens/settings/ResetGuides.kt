package com.landeza.app.ui.screens.settings

import com.landeza.app.data.AppContainer

/**
 * Replaces the stored guide state wholesale; no guide stays marked seen.
 */
internal suspend fun resetGuides() {
    // Clear the seen guides and the launcher-decorated flag.
    AppContainer.authRepository.updateGuides(emptySet(), false)
}
