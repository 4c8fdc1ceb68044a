package com.landeza.app.data.model

/** A seeded or custom category; [color] is ARGB, [glyph] 24-unit path data, [backendId] the server id. */
data class CategoryNode(
    val id: String,
    val name: String,
    val nameEn: String = name,
    val parentId: String?,
    val income: Boolean,
    val custom: Boolean,
    val color: Long,
    val glyph: List<String>,
    val vis: String,
    val backendId: String?,
)
