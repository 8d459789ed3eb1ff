/*
 * Screen dimensions plus cursor coordinates; the defaults give a 1920×1080 screen with the cursor
 * at 0.5, 0.5.
 */
package com.midavex

data class ScreenSpec(
    val width: Int = 1920,
    val height: Int = 1080,
    val cursorX: Double = 0.5,
    val cursorY: Double = 0.5,
)
