package com.landeza.app.ui.screens.settings

import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.CategoryNode
import com.landeza.app.data.repository.CategoryRepository
import com.landeza.app.ui.Snack

// ---------------------------------------------------------------------------
// Delete first, then an explicit refresh of the transactions. Failures of
// the delete show the error snack; those of the refresh are swallowed.
// ---------------------------------------------------------------------------

internal class CategoryDeleteTask(
    private val repo: CategoryRepository,
    private val node: CategoryNode,
) {
    suspend fun run() {
        // Deleting and refreshing are caught separately.
        runCatching { repo.delete(node.id) }.onFailure(Snack::showError)
        // The refresh runs even if the delete failed.
        runCatching { AppContainer.transactionRepository.refresh() }
    }
}
