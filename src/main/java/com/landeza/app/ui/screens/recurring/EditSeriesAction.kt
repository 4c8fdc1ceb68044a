/*
 * Click handler that passes the series id to the supplied edit callback.
 */
package com.landeza.app.ui.screens.recurring

import com.landeza.app.data.model.RecurringSeries

internal class EditSeriesAction(
    private val onEdit: (String) -> Unit,
    private val item: RecurringSeries,
) : () -> Unit {
    override fun invoke() {
        onEdit(item.id)
    }
}
