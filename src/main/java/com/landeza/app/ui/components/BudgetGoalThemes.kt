/*
 * Holds the fixed, ordered catalog of goal themes, maps a string id back to its catalog entry, and
 * draws a row of chips for choosing one. Themes travel as the enum constant's name string, not the
 * enum itself, so budgetGoalThemeFor and the picker both compare against id.name. The picker keeps
 * no selection state: the caller passes the current id in and gets the new id, or null, through
 * onSelect. The caller must then pass that id back as selected for the highlight to move.
 */
package com.landeza.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.BeachAccess
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** Selectable goal themes, in the order the picker shows them. */
val budgetGoalThemes: List<BudgetGoalTheme> = listOf(
    BudgetGoalTheme(id = BudgetGoalThemeId.FLAG, icon = Icons.Filled.Flag, color = 0xFFE85D6B),
    BudgetGoalTheme(id = BudgetGoalThemeId.STAR, icon = Icons.Filled.Star, color = 0xFFE8A23D),
    BudgetGoalTheme(id = BudgetGoalThemeId.HOME, icon = Icons.Filled.Home, color = 0xFF3D8BE8),
    BudgetGoalTheme(id = BudgetGoalThemeId.TROPHY, icon = Icons.Filled.EmojiEvents, color = 0xFFD9A441),
    BudgetGoalTheme(id = BudgetGoalThemeId.FLIGHT, icon = Icons.Filled.Flight, color = 0xFF5D6BE8),
    BudgetGoalTheme(id = BudgetGoalThemeId.BEACH, icon = Icons.Filled.BeachAccess, color = 0xFF3DBBA8),
    BudgetGoalTheme(id = BudgetGoalThemeId.FITNESS, icon = Icons.Filled.FitnessCenter, color = 0xFFB25DE8),
    BudgetGoalTheme(id = BudgetGoalThemeId.CELEBRATION, icon = Icons.Filled.Celebration, color = 0xFFD95DB2),
    BudgetGoalTheme(id = BudgetGoalThemeId.GIFT, icon = Icons.Filled.CardGiftcard, color = 0xFF22A06B),
    BudgetGoalTheme(id = BudgetGoalThemeId.DIAMOND, icon = Icons.Filled.Diamond, color = 0xFF6657E8),
    BudgetGoalTheme(id = BudgetGoalThemeId.SAVINGS, icon = Icons.Filled.Savings, color = 0xFF3D8BE8),
    BudgetGoalTheme(id = BudgetGoalThemeId.TRENDING_UP, icon = Icons.AutoMirrored.Filled.TrendingUp, color = 0xFF22A06B),
    BudgetGoalTheme(id = BudgetGoalThemeId.PETS, icon = Icons.Filled.Pets, color = 0xFF9C6B4E),
    BudgetGoalTheme(id = BudgetGoalThemeId.FAMILY, icon = Icons.Filled.FamilyRestroom, color = 0xFFE8A23D),
)

/** Resolve a stored theme id to its definition, or null for no/unknown theme. */
fun budgetGoalThemeFor(id: String?): BudgetGoalTheme? =
    if (id == null) null else budgetGoalThemes.firstOrNull { it.id.name == id }

/** Horizontally scrolling row of theme chips; tapping the selected chip clears
 *  the selection. */
@Composable
fun BudgetGoalThemePicker(
    selected: String?,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The gap is 10dp between chips, with none at the row's ends.
    // The remembered state keeps the scroll offset across recompositions, such as after a
    // selection change.
    val scrollState = rememberScrollState()
    // Chips follow catalog order. Fourteen 40dp chips with thirteen 10dp gaps need 690dp, so on
    // anything narrower the row scrolls instead of wrapping.
    Row(
        modifier = modifier.horizontalScroll(scrollState),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The picker iterates this list, not the enum, so a new enum constant gets no chip and no
        // lookup result until a matching entry is added to budgetGoalThemes.
        for (theme in budgetGoalThemes) {
            // The match is exact and case-sensitive on the enum name, so a null or unrecognized
            // selected leaves every chip unselected. A tap reports this chip's name, or null if it
            // was already selected: tapping STAR while "STAR" is selected clears the choice.
            val isSelected = selected == theme.id.name
            // Color(Long) reads the stored value as 0xAARRGGBB, and this one tint drives the fill,
            // the ring and the icon.
            val tint = Color(theme.color)
            // The clip comes before background and selectable, so both the fill and the touch
            // ripple are confined to the circle rather than the 40dp square.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(tint.copy(alpha = if (isSelected) 0.32f else 0.16f))
                    .then(
                        if (isSelected) {
                            // Only the selected chip gets a 2dp ring, and its fill alpha doubles
                            // from 0.16 to 0.32, so the choice stands out even where two themes
                            // share a color.
                            Modifier.border(2.dp, tint, CircleShape)
                        } else {
                            // The empty Modifier makes then() add nothing for unselected chips, so
                            // the modifier chain keeps the same shape in both cases.
                            Modifier
                        },
                    )
                    .selectable(
                        selected = isSelected,
                        onClick = { onSelect(if (isSelected) null else theme.id.name) },
                        role = Role.RadioButton,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The 20dp icon is centered in the 40dp circle, leaving a 10dp margin on every
                // side.
                Icon(
                    imageVector = theme.icon,
                    contentDescription = null,
                    tint = tint,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}
