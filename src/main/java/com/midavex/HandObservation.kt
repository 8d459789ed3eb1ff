/*
 * Value record naming a detected hand by label, with its centre point.
 */
package com.midavex

data class HandObservation(
    val label: String,
    val center: Point,
)
