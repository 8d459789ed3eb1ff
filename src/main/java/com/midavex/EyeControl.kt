/*
 * Converts face-mesh landmarks and blink scores into pointer positions and deliberate-blink
 * clicks. Each update arms after 220 ms of both eyes fully open, times a closure, and clicks when
 * the eyes reopen 260–800 ms after closing. While the eyes are open, each iris position relative
 * to its eye corners is averaged over both eyes and measured against a neutral sample captured
 * once armed. That offset is scaled, clamped to 0..1 and passed through per-axis OneEuro filters.
 * A gap of over 350 ms between frames resets all state, including the neutral point.
 */
package com.midavex

class EyeControl {
    private val fx = OneEuro()
    private val fy = OneEuro()
    private var neutral: Point? = null
    private var point = Point(0.5, 0.5)
    private var closedSince = 0L
    private var openSince = 0L
    private var seen = 0L
    private var armed = false

    var hint = "Look at screen centre with both eyes open"
        private set

    fun reset() {
        fx.reset()
        fy.reset()
        closedSince = 0L
        openSince = 0L
        armed = false
        seen = 0L
        neutral = null
    }

    fun missing(now: Long) {
        if (seen != 0L && now - seen > 350) reset()
    }

    fun update(
        landmarks: List<Point>,
        blinkLeft: Double,
        blinkRight: Double,
        now: Long,
        aspect: Double,
    ): Motion? {
        // Gaze landmarks live in fixed slots 468-477 of the face mesh.
        if (landmarks.size < 478) return null
        if (seen != 0L && now - seen > 350) reset()
        seen = now

        val eyesClosed = minOf(blinkLeft, blinkRight) > .65
        val fullyOpen = maxOf(blinkLeft, blinkRight) < .25
        val partiallyClosed = minOf(blinkLeft, blinkRight) > .45
        var clicked = false

        // Closure is only timed when armed, so a blink before the 220 ms open period never counts.
        if (eyesClosed && armed && closedSince == 0L) closedSince = now
        if (fullyOpen) {
            if (closedSince != 0L) {
                // Example: closed at 1000 and fully open at 1400 gives 400 ms, inside 260..800, so
                // it clicks; a 150 ms blink does not.
                clicked = armed && now - closedSince in 260..800
                closedSince = 0L
                armed = false
                // Setting openSince to now forces another 220 ms of open eyes before the next
                // click can be armed.
                openSince = now
            }
            if (openSince == 0L) openSince = now
            if (now - openSince >= 220) armed = true
        } else {
            openSince = 0L
        }
        // A closure longer than 800 ms disarms, so the later reopening cannot click.
        if (closedSince != 0L && now - closedSince > 800) armed = false

        // Gaze is sampled only when the eyes are not even partly closed and no blink is in
        // progress, so blinking does not move the pointer; otherwise the last point is reported
        // again.
        if (!partiallyClosed && closedSince == 0L && !clicked) {
            val left = ratio(landmarks, aspect, 468, 33, 133)
            val right = ratio(landmarks, aspect, 473, 362, 263)
            val sample = Point((left.x + right.x) / 2, (left.y + right.y) / 2)
            if (neutral == null && armed) neutral = sample
            neutral?.let { zero ->
                // The neutral point is captured once both eyes have been open
                // long enough to arm. Horizontal gaze is mirrored.
                val horizontal = 0.5 - (sample.x - zero.x) * 4.5
                // Vertical offsets get double the horizontal gain and are not mirrored; e.g. a y
                // shift of 0.02 from neutral gives 0.68 before clamping.
                val vertical = 0.5 + (sample.y - zero.y) * 9.0
                point = Point(
                    fx.update(horizontal.coerceIn(0.0, 1.0), now),
                    fy.update(vertical.coerceIn(0.0, 1.0), now),
                )
            }
        }
        hint = when {
            clicked -> "Deliberate blink accepted"
            partiallyClosed -> "Hold blink briefly, then reopen"
            armed -> "Long blink (about ⅓ second) clicks"
            else -> "Look at screen centre with both eyes open"
        }
        return Motion(point.x, point.y, clicked)
    }

    private fun ratio(
        points: List<Point>,
        aspect: Double,
        iris: Int,
        left: Int,
        right: Int,
    ): Point {
        val eyePoint = points[iris]
        val leftCorner = points[left]
        val rightCorner = points[right]
        // The corner-to-corner axis is built with x scaled by aspect, so horizontal and vertical
        // offsets share units.
        val x = (rightCorner.x - leftCorner.x) * aspect
        val y = rightCorner.y - leftCorner.y
        val widthSquared = x * x + y * y
        // Corners that nearly coincide would give a near-zero divisor, so a fixed value is
        // returned instead.
        if (widthSquared < .00001) return Point(.5, 0.0)
        val px = (eyePoint.x - leftCorner.x) * aspect
        val py = eyePoint.y - leftCorner.y
        // Projects the iris onto the eye axis: the first component runs 0 at the left corner to 1
        // at the right, and the second is the perpendicular offset divided by eye width.
        return Point((px * x + py * y) / widthSquared, (py * x - px * y) / widthSquared)
    }
}
