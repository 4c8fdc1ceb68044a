/*
 * Supplies a content type for each lazy-list index.
 */
package com.landeza.app.ui.screens.fixed

import com.landeza.app.data.remote.FixedItemDto

class FixedItemContentType(private val items: List<FixedItemDto>) : (Int) -> Any? {
    /**
     * Indexing items keeps the bounds check, and every row gets a null type.
     */
    override fun invoke(index: Int): Any? { items[index]; return null }
}
