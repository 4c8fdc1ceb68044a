/*
 * The two risky account actions: resetting data and deleting the account.
 */
package com.landeza.app.ui.screens.settings

enum class RiskAction { RESET, DELETE }
