package com.landeza.app.ui.screens.recurring

/**
 * Gives null for every item, so no explicit key is supplied.
 */
internal object ItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
