/*
 * Turns per-frame hand points into pointer motion plus click, drag, wheel and lock signals. Finger
 * gaps are divided by palm width (palmA to palmB), so thresholds hold across hand sizes and camera
 * distances. update checks poses in order: a peace pose held 2 s requests one lock, a scroll pose
 * turns vertical palm travel into wheel units, and otherwise a thumb–index pinch state machine
 * clicks on release or starts a drag once the pinched hand moves. Frames missing for over 400 ms
 * reset everything and end any drag.
 */
package com.midavex

import kotlin.math.abs
import kotlin.math.hypot

class HandControl {
    val pointer = AutomaticPointer()
    private var armed = false
    private var pinched = false
    private var candidate = 0L
    private var releaseSince = 0L
    private var seen = 0L
    /**
     * Time a closure toward a pinch was first aimed; non-zero freezes the pointer.
     */
    private var closingSince = 0L
    private var lastClick = 0L
    private var clickPalm: Point? = null
    private var scrollSince = 0L
    private var scrollY: Double? = null
    private var wheelRemainder = 0.0
    private var peaceSince = 0L
    private var lockSent = false
    private var previousRatio = 1.0
    /**
     * Running estimate of the open-hand ratio; it decays 1% per open frame so it can follow a
     * smaller opening.
     */
    private var openRatio = 0.8
    private var pinchedAt = 0L
    private var pinchPalm: Point? = null
    var dragging = false
        private set

    var pinchThreshold = .34
    var gestureHint = "Open your hand"
        private set
    var lastRatio = 0.0
        private set

    val pinchHeld get() = pinched || dragging

    fun configure(screen: ScreenSpec) {
        pointer.configure(screen)
        reset()
    }

    fun reset() {
        armed = false
        pinched = false
        candidate = 0L
        releaseSince = 0L
        seen = 0L
        closingSince = 0L
        lastClick = 0L
        clickPalm = null
        scrollSince = 0L
        scrollY = null
        wheelRemainder = 0.0
        peaceSince = 0L
        lockSent = false
        openRatio = 0.8
        pinchedAt = 0L
        pinchPalm = null
        dragging = false
        pointer.reset()
    }

    /**
     * After 400 ms without a hand, state resets; a drag in progress is ended at the pointer's last
     * position.
     */
    fun missing(now: Long): Motion? {
        if (seen != 0L && now - seen > 400) {
            val wasDragging = dragging
            val screenPoint = pointer.position()
            reset()
            if (wasDragging) {
                return Motion(screenPoint.x, screenPoint.y, dragAction = "dragEnd")
            }
        }
        return null
    }

    fun update(
        index: Point,
        thumb: Point,
        palmA: Point,
        palmB: Point,
        now: Long,
        aspect: Double = 1.0,
        palmCenter: Point = Point((palmA.x + palmB.x) / 2, (palmA.y + palmB.y) / 2),
        scrollPose: Boolean = false,
        peacePose: Boolean = false,
        lockPoseName: String = "Peace sign",
    ): Motion? {
        val hand = listOf(index, thumb, palmCenter)
        if (hand.any { !it.x.isFinite() || !it.y.isFinite() }) return missing(now)
        val normalizer = distance(palmA, palmB, aspect)
        // A palm width under 0.015 is too small to divide by reliably, so the frame counts as
        // missing.
        if (normalizer < .015 || !normalizer.isFinite() || !aspect.isFinite() || aspect <= 0) return missing(now)
        if (seen != 0L && now - seen > 400) reset()
        // Elapsed time is clamped to 10–200 ms; e.g. a 5 ms gap counts as 10 ms, limiting
        // closing-speed spikes.
        val seconds = ((now - seen) / 1000.0).coerceIn(.01, .2)
        seen = now
        val distanceRatio = distance(index, thumb, aspect) / normalizer
        // Positive while closing; e.g. the ratio dropping from 0.8 to 0.6 over 0.05 s gives 4.0
        // per second.
        val closingSpeed = (previousRatio - distanceRatio) / seconds
        previousRatio = distanceRatio
        lastRatio = distanceRatio

        if (dragging && (peacePose || scrollPose)) {
            val screenPoint = pointer.position()
            reset()
            return Motion(screenPoint.x, screenPoint.y, dragAction = "dragEnd")
        }
        if (peacePose) {
            armed = false
            candidate = 0L
            releaseSince = 0L
            closingSince = 0L
            pinched = false
            if (peaceSince == 0L) peaceSince = now
            // lockSent allows one lock per hold and clears once the pose ends.
            val ready = now - peaceSince >= 2000 && !lockSent
            if (ready) lockSent = true
            val screenPoint = pointer.update(palmCenter, normalizer, aspect, now, true)
            gestureHint = if (lockSent) {
                "Lock requested · lower your hand"
            } else {
                // Rounds remaining milliseconds up to whole seconds: 1200 ms left shows 2.
                val secondsLeft = ((2000 - (now - peaceSince)) + 999) / 1000
                "$lockPoseName · lock in ${secondsLeft.coerceAtLeast(1)}…"
            }
            return Motion(screenPoint.x, screenPoint.y, lock = ready)
        }
        peaceSince = 0L
        lockSent = false
        if (scrollPose) {
            armed = false
            candidate = 0L
            pinched = false
            releaseSince = 0L
            if (scrollSince == 0L) scrollSince = now
            val lastY = scrollY
            scrollY = palmCenter.y
            var notches = 0
            // The first 140 ms of the pose only record position; scrollY updates every frame, so
            // each delta is per-frame.
            if (now - scrollSince >= 140 && lastY != null) {
                // Vertical palm travel between frames accumulates into wheel units.
                val delta = (lastY - palmCenter.y) / normalizer
                // Upward travel is positive; e.g. 0.1 palm widths adds 36, which is emitted at
                // once, while 0.05 adds 18 and waits for more travel.
                wheelRemainder += delta * 360
                if (abs(wheelRemainder) >= 30) {
                    notches = wheelRemainder.toInt().coerceIn(-360, 360)
                    wheelRemainder -= notches
                }
            }
            val screenPoint = pointer.update(palmCenter, normalizer, aspect, now, true)
            gestureHint = "Scrolling · move three raised fingers up/down"
            return Motion(screenPoint.x, screenPoint.y, wheel = notches)
        } else if (scrollSince != 0L) {
            pointer.reset()
            scrollSince = 0L
            scrollY = null
            wheelRemainder = 0.0
        }
        var clicked = false
        var drag: String? = null
        // The hand counts as open only above threshold + 0.16 (0.50 by default) held for 45 ms.
        if (distanceRatio > pinchThreshold + .16) {
            candidate = 0L
            if (releaseSince == 0L) releaseSince = now
            if (now - releaseSince >= 45) {
                if (pinched) {
                    if (dragging) {
                        drag = "dragEnd"
                        dragging = false
                    } else {
                        clicked = true
                        lastClick = now
                        clickPalm = palmCenter
                    }
                    closingSince = 0L
                }
                armed = true
                pinched = false
                if (closingSince == 0L) {
                    openRatio = maxOf(distanceRatio, openRatio * .99)
                }
            }
        } else {
            releaseSince = 0L
        }
        // The aim zone starts below the larger of threshold + 0.25 (0.59) and 85% of the open
        // ratio; e.g. open 0.9 gives 0.765.
        val aimThreshold = maxOf(pinchThreshold + .25, openRatio * .85)
        if (armed && !pinched && closingSince == 0L &&
            distanceRatio < aimThreshold && (
                closingSpeed > .65 ||
                    distanceRatio < pinchThreshold
                )
        ) {
            closingSince = now
        }
        // The aim is dropped if the fingers reopen fast past the aim zone, or if after 450 ms the
        // ratio is still above threshold + 0.08.
        if (closingSince != 0L && !pinched &&
            (
                closingSpeed < -.8 &&
                    distanceRatio > aimThreshold ||
                    now - closingSince > 450 && distanceRatio > pinchThreshold + .08
                )
        ) {
            closingSince = 0L
        }
        // Freezes during aim, while pinched, on the click frame, and for 470 ms after a click
        // while the palm stays within max(48, 2.5% of width), with 3.5 palm widths spanning the
        // screen width.
        val freezePointer = !dragging && (
            closingSince != 0L ||
                pinched ||
                (
                    lastClick != 0L &&
                        now - lastClick < 470 &&
                        clickPalm?.let { palm ->
                            distance(palm, palmCenter, aspect) / (normalizer * 3.5) * pointer.screen.width <
                                maxOf(48.0, pointer.screen.width * .025)
                        } == true
                    ) ||
                clicked
            )
        val screenPoint = pointer.update(palmCenter, normalizer, aspect, now, freezePointer)

        // A pinch has to hold for 25 ms before it is selected.
        if (distanceRatio < pinchThreshold && armed && !pinched) {
            if (candidate == 0L) candidate = now
            if (now - candidate >= 25) {
                pinched = true
                armed = false
                pinchedAt = now
                // Anchors drag travel at the filtered hand position, with x divided by aspect,
                // falling back to the raw palm centre.
                pinchPalm = pointer.filteredHand?.let { Point(it.x / aspect, it.y) } ?: palmCenter
            }
        } else if (distanceRatio >= pinchThreshold) {
            candidate = 0L
        }
        if (pinched && !dragging && now - pinchedAt >= 160 &&
            distanceRatio < pinchThreshold + .16
        ) {
            val handPoint = pointer.filteredHand?.let { Point(it.x / aspect, it.y) } ?: palmCenter
            val handTravel = pinchPalm?.let {
                distance(it, handPoint, aspect) / normalizer * pointer.screen.width / 3.5
            } ?: 0.0
            // For example, on a 1920-wide screen the limit is 24, about 0.044 palm widths of
            // travel.
            if (handTravel > maxOf(24.0, pointer.screen.width * .012)) {
                drag = "dragStart"
                dragging = true
                lastClick = 0L
            }
        }
        gestureHint = when {
            dragging -> "Dragging · open fingers to drop"
            pinched -> "Pinch held · move to drag or release to click"
            closingSince != 0L -> "Target locked · close pinch"
            armed -> "Ready to pinch"
            else -> "Open thumb and index finger to arm"
        }
        return Motion(screenPoint.x, screenPoint.y, click = clicked, dragAction = drag)
    }

    /**
     * Euclidean distance with x scaled by aspect, so both axes are in the same units.
     */
    private fun distance(first: Point, second: Point, aspect: Double): Double =
        hypot((first.x - second.x) * aspect, first.y - second.y)
}
