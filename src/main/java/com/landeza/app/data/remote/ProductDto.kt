/*
 * Serializable product record in which only id, barcode and name are required; the other fields
 * default to null when they are absent.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ProductDto(
    val id: String,
    val barcode: String,
    val name: String,
    val brand: String? = null,
    val categoryId: String? = null,
    val imageUrl: String? = null,
    val source: String? = null,
)
