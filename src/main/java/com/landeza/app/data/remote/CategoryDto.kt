package com.landeza.app.data.remote

import com.landeza.app.data.model.TransactionType
import kotlinx.serialization.Serializable

/**
 * A backend category (type EXPENSE or INCOME). Seeded ones carry the taxonomy id as [key]; custom
 * ones have custom = true and key null.
 */
@Serializable
data class CategoryDto(
    val id: String,
    val name: String,
    val type: TransactionType = TransactionType.EXPENSE,
    val parentId: String? = null,
    val key: String? = null,
    val custom: Boolean = false,
    val vis: String? = null,
    val showInPriority: Boolean? = null,
)

@Serializable
data class CreateCategoryRequest(
    val name: String,
    val type: TransactionType,
    val parentId: String? = null,
    val vis: String? = null,
)

@Serializable
data class UpdateCategoryRequest(val name: String? = null, val vis: String? = null, val showInPriority: Boolean? = null)
