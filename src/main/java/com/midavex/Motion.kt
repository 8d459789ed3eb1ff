/*
 * Immutable per-frame pointer position plus click, wheel, zoom, lock, drag, menu and dictation
 * signals.
 */
package com.midavex

data class Motion(
    val x: Double,
    val y: Double,
    val click: Boolean = false,
    val wheel: Int = 0,
    val zoom: Double = 0.0,
    val lock: Boolean = false,
    val dragAction: String? = null,
    val palmSpan: Double = 0.0,
    val pinching: Boolean = false,
    val menu: Boolean = false,
    val dictating: Boolean = false,
)
