/*
 * Turns a stream of hand positions into a cursor position in the 0 to 1 range. With manualBounds
 * set, the hand's place inside those bounds maps straight to the cursor. Otherwise it acts like a
 * mouse, moving the cursor by how far the smoothed hand has drifted from a baseline. Setting
 * bounds or calling configure clears all smoothing state.
 */
package com.midavex

class AutomaticPointer {
    private val fx = OneEuro()
    private val fy = OneEuro()
    private val recent = ArrayDeque<Point>()

    private var baseline: Point? = null
    private var cursor = Point(0.5, 0.5)
    private var span = 0.4

    var filteredHand: Point? = null
        private set
    var screen = ScreenSpec()
        private set
    var precisionGain = 1.0
    var manualBounds: MovementBounds? = null
        set(value) {
            field = value
            reset()
        }

    fun configure(spec: ScreenSpec) {
        screen = spec
        cursor = Point(spec.cursorX.coerceIn(0.0, 1.0), spec.cursorY.coerceIn(0.0, 1.0))
        reset()
    }

    fun reset() {
        baseline = null
        fx.reset()
        fy.reset()
        recent.clear()
        filteredHand = null
    }

    fun update(point: Point, palmSpan: Double, aspect: Double, now: Long, frozen: Boolean): Point {
        manualBounds?.let { bounds ->
            val hand = Point(point.x * aspect, point.y)
            filteredHand = hand
            val target = Point(
                fx.update(normal(point.x, bounds.left, bounds.right), now),
                fy.update(normal(point.y, bounds.top, bounds.bottom), now),
            )
            // The cursor moves only when the target is more than 2.5 screen units away.
            if (!frozen &&
                kotlin.math.hypot((target.x - cursor.x) * screen.width, (target.y - cursor.y) * screen.height) > 2.5
            ) cursor = target
            return cursor
        }
        recent.addLast(Point(point.x * aspect, point.y))
        if (recent.size > 3) recent.removeFirst()
        // Median of up to three samples; with two, index 1 takes the larger one.
        val x = recent.map { it.x }.sorted()[recent.size / 2]
        val y = recent.map { it.y }.sorted()[recent.size / 2]
        val hand = Point(fx.update(x, now), fy.update(y, now))
        filteredHand = hand
        val origin = baseline
        if (origin == null) {
            // The first sample only sets the baseline; for example, palmSpan 0.1 at aspect 1 gives
            // span 0.35.
            span = (palmSpan * 3.5).coerceIn(0.25 * aspect, 0.60 * aspect)
            baseline = hand
            return cursor
        }
        // While frozen, the baseline tracks the hand, so unfreezing causes no jump.
        if (frozen) {
            baseline = hand
            return cursor
        }
        val gain = (screen.width / span) * precisionGain.coerceIn(0.20, 1.0)
        val dx = (hand.x - origin.x) * gain
        val dy = (hand.y - origin.y) * gain
        val distance = kotlin.math.hypot(dx, dy)
        // The dead zone is 3 up to width 1920, then width/640, capped at 8.
        val activation = maxOf(3.0, screen.width / 640.0).coerceAtMost(8.0)
        if (distance <= activation) return cursor
        val scale = (distance - activation) / distance
        cursor = Point(
            (cursor.x + dx * scale / screen.width).coerceIn(0.0, 1.0),
            (cursor.y + dy * scale / screen.height).coerceIn(0.0, 1.0),
        )
        // The baseline moves the same fraction toward the hand, leaving the hand exactly one
        // activation away: distance 10 and activation 3 give scale 0.7, with 3 left over.
        baseline = Point(origin.x + (hand.x - origin.x) * scale, origin.y + (hand.y - origin.y) * scale)
        return cursor
    }

    fun position() = cursor

    private fun normal(value: Double, from: Double, to: Double): Double =
        ((value - from) / (to - from)).coerceIn(0.0, 1.0)
}
