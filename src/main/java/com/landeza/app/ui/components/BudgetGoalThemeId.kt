/*
 * Theme keys whose name strings are what gets compared and selected.
 */
package com.landeza.app.ui.components

enum class BudgetGoalThemeId {
    FLAG, STAR, HOME, TROPHY, FLIGHT, BEACH, FITNESS, CELEBRATION,
    GIFT, DIAMOND, SAVINGS, TRENDING_UP, PETS, FAMILY
}
