package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

/** Every key is optional: in a PATCH only the keys sent change. theme is "DARK" or "LIGHT". */
@Serializable
data class PreferencesDto(
    val theme: String? = null,
    val notifications: Boolean? = null,
    val biometricLogin: Boolean? = null,
    val blurBalance: Boolean? = null,
    val autoLockMinutes: Int? = null,
    val currency: String? = null,
    val language: String? = null,
    val guidesSeen: List<String>? = null,
    val guidesOff: Boolean? = null,
    val onboardingCompleted: Boolean? = null,
)
