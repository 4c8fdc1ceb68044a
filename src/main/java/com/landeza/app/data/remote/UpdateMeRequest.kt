/*
 * Body of PATCH me, where null fields are not encoded.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMeRequest(val name: String? = null, val preferences: PreferencesDto? = null)
