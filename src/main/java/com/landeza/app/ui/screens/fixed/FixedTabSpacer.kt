/*
 * Provides a lazy-list item lambda that only adds 72 dp of blank vertical space, for use as a
 * spacer row in a LazyColumn.
 */
package com.landeza.app.ui.screens.fixed

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val fixedTabBottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(72.dp)) }
