/*
 * Holds reusable composable slot lambdas on a singleton object, so every caller shares the same
 * lambda instances.
 */
package com.landeza.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable lambdas for the date picker field and the top bar. */
object SharedSlots {
  /**
   * Decorative calendar glyph at 18 dp; a null description leaves it unannounced by screen
   * readers.
   */
  val calendarIcon: @Composable () -> Unit = {
    Icon(
         imageVector = Icons.Filled.CalendarMonth,
         contentDescription = null,
         modifier = Modifier.size(18.dp),
    )
  }

  /**
   * Renders nothing, for slots that need some content.
   */
  val emptyContent: @Composable () -> Unit = {
  }
}
