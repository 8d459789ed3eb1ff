/*
 * Returns true once when an open palm holds still for 1.4 seconds, and the palm must close before
 * it can fire again.
 */
package com.midavex

class OpenPalmMenu {
    private var anchor: Point? = null
    private var since = 0L
    private var fired = false

    fun reset() {
        anchor = null
        since = 0L
        fired = false
    }

    fun update(open: Boolean, center: Point, palmSpan: Double, now: Long): Boolean {
        if (!open) {
            reset()
            return false
        }
        if (fired) return false
        val origin = anchor
        // The drift allowance is 18% of palm span, with the span floored at 0.02, so a span of 0.2
        // allows 0.036.
        if (origin == null || origin.distance(center) > palmSpan.coerceAtLeast(.02) * .18) {
            anchor = center
            since = now
            return false
        }
        if (now - since < 1400) return false
        fired = true
        return true
    }
}
