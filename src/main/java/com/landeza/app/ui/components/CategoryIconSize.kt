/*
 * Pairs each icon container's side with its glyph size, both in dp.
 */
package com.landeza.app.ui.components

enum class CategoryIconSize(val box: Int, val icon: Int) {
    SM(32, 15),
    MD(40, 18),
    LG(48, 20),
    ROW(38, 17),
    GRID(52, 24),
    ALERT(36, 17),
}
