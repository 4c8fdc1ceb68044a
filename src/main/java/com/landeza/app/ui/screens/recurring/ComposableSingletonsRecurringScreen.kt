package com.landeza.app.ui.screens.recurring

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landeza.app.ui.components.LandezaSkeletonRows

internal object ComposableSingletonsRecurringScreen {
  /**
   * Held once in this object so every caller reuses the same lambda instance, drawing three padded
   * skeleton rows.
   */
  val lambda: @Composable (LazyItemScope.() -> Unit) = @Composable { LandezaSkeletonRows(rows = 3, modifier = Modifier.padding(vertical = 8.dp)) }
}
