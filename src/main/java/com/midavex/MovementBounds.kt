/*
 * Immutable rectangle given by its left, top, right and bottom edges.
 */
package com.midavex

data class MovementBounds(val left: Double, val top: Double, val right: Double, val bottom: Double)
