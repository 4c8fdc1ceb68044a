package com.landeza.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.landeza.app.data.AppContainer
import com.landeza.app.ui.theme.LandezaColors

/**
 * Category display helpers. Glyphs, colours, names and labels resolve through the
 * [com.landeza.app.data.CategoryRepository].
 */

/** Shopping cart glyph. */
val ScanIcon: ImageVector = Icons.Filled.ShoppingCart

/**
 * Renders a glyph in a rounded container on the sunken surface colour, with the glyph tinted
 * from [color].
 */
@Composable
fun IconCircle(
    icon: ImageVector,
    color: Color,
    size: CategoryIconSize = CategoryIconSize.MD,
    fillAlpha: Float = 0.16f,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
) {
    // Corner radius is 28% of the box side, so MD (40) gets 11.2dp. The container always uses the
    // sunken surface colour; [color] only affects the glyph tint.
    Box(
        modifier = modifier
            .size(size.box.dp)
            .background(LandezaColors.current.surfaceSunken, RoundedCornerShape((size.box * 0.28f).dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is drawn 2dp larger than the size's icon value, so MD (18) draws at 20dp.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(size.icon.dp + 2.dp),
            tint = categoryTone(color),
        )
    }
}

/**
 * Renders a category in an [IconCircle] tinted with the category colour. When [subcategoryId]
 * is given, the glyph and the description come from it instead of [category].
 */
@Composable
fun CategoryIcon(
    category: String,
    subcategoryId: String? = null,
    size: CategoryIconSize = CategoryIconSize.MD,
    fillAlpha: Float = 0.16f,
    modifier: Modifier = Modifier,
) {
    // A subcategory replaces only the glyph and the description. The colour still comes from the
    // parent [category], so subcategories share their parent's tint.
    val keyForGlyph = subcategoryId ?: category
    IconCircle(
        icon = iconFor(keyForGlyph),
        color = categoryColor(category),
        size = size,
        fillAlpha = fillAlpha,
        contentDescription = categoryName(keyForGlyph),
        modifier = modifier,
    )
}

/** Glyph for a category from the repository. */
fun iconFor(category: String): ImageVector {
    // The repository key is turned into an [ImageVector] through glyphIcon.
    return glyphIcon(AppContainer.categoryRepository.glyph(category))
}

/** Colour for a category from the repository. */
fun categoryColor(category: String): Color = Color(AppContainer.categoryRepository.color(category))

/** Name for a category from the repository. */
fun categoryName(category: String): String = AppContainer.categoryRepository.name(category)

/** Label for a category from the repository. */
fun categoryLabel(category: String): String = AppContainer.categoryRepository.label(category)
