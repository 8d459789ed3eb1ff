/*
 * Converts two tracked hands into a zoom factor. Each hand needs at least 21 points, and both must
 * be pinching. The factor is the distance between the two pinch midpoints divided by that distance
 * when the gesture began. update() returns null while idle, 1.0 for the first 80 ms, then a
 * smoothed ratio. missing() keeps returning the last value for up to 250 ms after a hand drops
 * out, then resets.
 */
package com.midavex

import kotlin.math.hypot

class TwoHandZoom {
    private var since = 0L
    private var initial = 0.0
    private var smoothed = 1.0
    private var lastBoth = 0L

    val active get() = since != 0L

    fun reset() {
        since = 0L
        initial = 0.0
        smoothed = 1.0
        lastBoth = 0L
    }

    fun missing(now: Long): Double? {
        if (!active || now - lastBoth > 250) {
            reset()
            return null
        }
        return smoothed
    }

    private fun distance(aspect: Double, p: Point, q: Point) =
        hypot((p.x - q.x) * aspect, p.y - q.y)

    private fun gap(aspect: Double, hand: List<Point>) =
        distance(aspect, hand[4], hand[8]) / distance(aspect, hand[5], hand[17]).coerceAtLeast(0.015)

    fun update(
        first: List<Point>,
        second: List<Point>,
        aspect: Double,
        now: Long,
    ): Double? {
        if (first.size < 21 || second.size < 21) return missing(now)
        val firstGap = gap(aspect, first)
        val secondGap = gap(aspect, second)
        // Hysteresis: a pinch must be below 0.5 to start a gesture but only below 0.56 to keep one
        // going.
        if (firstGap >= 0.56 || secondGap >= 0.56) {
            reset()
            return null
        }
        if (!active && (firstGap >= 0.5 || secondGap >= 0.5)) return null
        lastBoth = now
        val live = distance(
            aspect,
            Point((first[4].x + first[8].x) / 2, (first[4].y + first[8].y) / 2),
            Point((second[4].x + second[8].x) / 2, (second[4].y + second[8].y) / 2),
        )
        // Midpoints closer than 0.06 are treated like a lost hand, which also keeps the initial
        // distance from being near zero.
        if (live < 0.06) return missing(now)
        if (since == 0L) {
            since = now
            initial = live
        }
        if (now - since < 80) return 1.0
        val target = (live / initial).coerceIn(0.4, 2.5)
        // Moves 35% toward the clamped target each frame; for example, a target of 2.0 from 1.0
        // gives 1.35, then 1.5775.
        smoothed += (target - smoothed) * 0.35
        return smoothed
    }
}
