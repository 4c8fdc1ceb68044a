package com.landeza.app.ui.screens.settings

/**
 * Edit state of a category in the add/edit dialog. `err` holds the message
 * shown after a failed save.
 */
internal data class CatDraft(
    val id: String?,
    val name: String,
    val parentId: String?,
    val vis: String,
    val hidden: Boolean = false,   // top-level seeded only; ignored elsewhere
    val err: String = "",
)
