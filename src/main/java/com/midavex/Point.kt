package com.midavex

import kotlin.math.hypot

/**
 * A position in normalized frame or screen units.
 */
data class Point(val x: Double, val y: Double) {
    fun distance(other: Point) = hypot(x - other.x, y - other.y)
}
