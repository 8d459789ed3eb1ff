/*
 * Plain JUnit tests with no Robolectric runner. They call HandSelector, AutomaticPointer and
 * HandControl directly with explicit millisecond timestamps, so each timing threshold can be
 * traced frame by frame.
 */
package com.midavex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Rules that the gesture jobs rest on, grouped by class.
 */
class RulesTest {
    @Test
    fun handSelectorIgnoresABriefLabelFlip() {
        val selector = HandSelector()
        fun select(label: String, now: Long) = selector.select(listOf(HandObservation(label, Point(.5, .5))), now)!!.rebase
        // The first hand rebases. A "Left" label 30 ms later counts as a brief flip, with no
        // rebase; the same label still there at 180 ms rebases.
        assertTrue(select("Right", 0))
        assertFalse(select("Left", 30))
        assertTrue(select("Left", 180))
    }

    @Test
    fun automaticPointerHoldsStillInsideItsDeadZone() {
        val pointer = AutomaticPointer()
        pointer.update(Point(.5, .5), .1, 1.0, 0, false)
        // A move of 0.0004 returns exactly the held point, but five frames at 0.55 move the
        // pointer right.
        assertEquals(Point(.5, .5), pointer.update(Point(.5004, .5), .1, 1.0, 16, false))
        var now = 16L
        repeat(5) { pointer.update(Point(.55, .5), .1, 1.0, now++ * 16, false) }
        assertTrue(pointer.position().x > .5)
    }

    @Test
    fun handControlNeedsTheReleaseGapToClick() {
        val control = HandControl()
        // The palm is 0.1 wide, so the index offset is the thumb–index ratio.
        fun frame(ratio: Double, now: Long) = control.update(Point(.5 + ratio * .1, .4), Point(.5, .4), Point(.45, .5), Point(.55, .5), now)!!.click
        var now = 0L
        fun frames(ratio: Double, millis: Int) = (0 until millis / 16).map { frame(ratio, now).also { now += 16 } }
        // The palm runs from 0.45 to 0.55. The first point sits ratio × 0.1 right of the second.
        // Seven open frames, then three at 0.1 hold the pinch. Thirteen frames at 0.45 never
        // click; four at 0.6 do, so the release gap lies between 0.45 and 0.6.
        frames(1.0, 112)
        frames(.1, 48)
        assertTrue(control.pinchHeld)
        assertFalse(frames(.45, 208).any { it })
        assertTrue(frames(.6, 64).any { it })
    }
}
