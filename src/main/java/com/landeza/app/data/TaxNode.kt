/*
 * Serializable node record that refers to its parent by id, or null when absent.
 */
package com.landeza.app.data

import kotlinx.serialization.Serializable

/**
 * When nameEn is omitted, it takes the value of name, both on construction and when decoding.
 */
@Serializable
data class TaxNode(
    val id: String,
    val type: String,
    val parentId: String? = null,
    val name: String,
    val nameEn: String = name,
    val vis: String,
    val color: String,
    val glyph: List<String>
)
