/*
 * Immutable profile of one account, nesting its preferences; phone and city default to null.
 */
package com.landeza.app.data.model

/**
 * Unless given, principal currency is "COP" and onboarding counts as completed.
 */
data class User(
    val id: String,
    val name: String,
    val email: String,
    val phone: String? = null,
    val city: String? = null,
    val hasPassword: Boolean,
    val avatarInitials: String,
    val memberSince: String,
    val preferences: UserPreferences,
    val principalCurrency: String = "COP",
    val onboardingCompleted: Boolean = true,
)
