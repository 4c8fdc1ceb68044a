/*
 * Per-field password-form error keys; none is true only when all three are null.
 */
package com.landeza.app.ui.screens.settings

import com.landeza.app.ui.StringKey

data class PasswordErrors(
    val current: StringKey? = null,
    val next: StringKey? = null,
    val confirm: StringKey? = null
) {
    val none: Boolean get() = current == null && next == null && confirm == null
}
