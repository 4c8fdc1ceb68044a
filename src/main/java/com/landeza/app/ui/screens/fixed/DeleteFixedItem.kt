/*
 * Deletes a fixed expense by id through the repository; any thrown error is caught and reported by
 * passing StringKey.COMMON_SAVE_ERROR through tr to Snack.show.
 */
package com.landeza.app.ui.screens.fixed

import com.landeza.app.data.repository.FixedExpenseRepository
import com.landeza.app.ui.Snack
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr

/** Gideri sil. */
internal suspend fun deleteFixedItem(repository: FixedExpenseRepository, id: String) {
    try { repository.delete(id) } catch (e: Throwable) { Snack.show(tr(StringKey.COMMON_SAVE_ERROR)) }
}
