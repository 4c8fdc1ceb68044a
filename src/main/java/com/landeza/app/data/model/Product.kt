package com.landeza.app.data.model

/** A scanned product; [category] is a local category id. */
data class Product(val id: String, val name: String, val brand: String, val category: String? = null)
