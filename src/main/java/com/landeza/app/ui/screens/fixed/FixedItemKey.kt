/*
 * Adapts a key function that takes an index and an item to the index-only form.
 */
package com.landeza.app.ui.screens.fixed

import com.landeza.app.data.remote.FixedItemDto

class FixedItemKey(
    private val key: (Int, FixedItemDto) -> Any, private val items: List<FixedItemDto>,
) : (Int) -> Any {
    /**
     * For index 2, key receives (2, items[2]).
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
