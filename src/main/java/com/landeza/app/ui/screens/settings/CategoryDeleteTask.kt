package com.landeza.app.ui.screens.settings

import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.CategoryNode
import com.landeza.app.data.repository.CategoryRepository

// ---------------------------------------------------------------------------
// Delete first, then an explicit refresh of the transactions. Failures of
// either step are swallowed.
// ---------------------------------------------------------------------------

internal class CategoryDeleteTask(
    private val repo: CategoryRepository,
    private val node: CategoryNode,
) {
    suspend fun run() {
        // Deleting and refreshing are caught separately.
        runCatching { repo.delete(node.id) }
        // The refresh runs even if the delete failed, and neither error reaches the caller.
        runCatching { AppContainer.transactionRepository.refresh() }
    }
}
