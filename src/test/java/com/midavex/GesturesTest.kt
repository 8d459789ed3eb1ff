/*
 * Tests hand gestures against the companion's virtual screen. Each test starts a connected App and
 * pushes frames built by hand(x, y, gap, raised) through app.frame(). One or two hands can go in
 * each frame. The tests then wait on the companion's cursor, clicks, held button, scroll, lock,
 * zoom and menu count. Frames are fed on the test thread, while eventually lets the app's posted
 * work and network traffic catch up.
 */
package com.midavex

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GesturesTest {
    private val app = App().apply { connected() }
    private val companion = app.companion

    @After
    fun close() = app.close()

    private fun pinchClick(x: Double = .5) {
        // The frames go open, then pinched with a gap of 0.005 for three frames, then open again;
        // the release is what the test expects to turn into one click.
        repeat(5) { app.frame(hand(x, .5)) }
        repeat(3) { app.frame(hand(x, .5, gap = .005)) }
        repeat(4) { app.frame(hand(x, .5)) }
    }

    @Test
    fun movingTheHandRightMovesThePointerRight() {
        // The front camera sees the hand move the other way.
        for (step in 0..20) app.frame(hand(.6 - step * .01, .5))
        eventually { companion.cursorX > .7 }
    }

    @Test
    fun pinchClicks() {
        pinchClick()
        eventually { companion.clicks == 1 }
    }

    @Test
    fun pinchAndMoveDrags() {
        repeat(5) { app.frame(hand(.5, .5)) }
        // The pinch is held while the hand moves 0.1 left in the image, which starts a drag rather
        // than a click.
        for (step in 0..10) app.frame(hand(.5 - step * .01, .5, gap = .005))
        // The camera goes on seeing the held pinch, as pongs come and go.
        eventually {
            // Each check feeds another pinched frame, so the held pinch keeps arriving for as long
            // as the wait lasts.
            app.frame(hand(.4, .5, gap = .005))
            companion.buttonHeld
        }
        // Twelve pinched frames 20 ms apart keep the drag held for roughly a quarter second of
        // real time before four open frames release it.
        repeat(12) {
            app.frame(hand(.4, .5, gap = .005))
            Thread.sleep(20)
        }
        repeat(4) { app.frame(hand(.4, .5)) }
        eventually { !companion.buttonHeld }
        // Ending a drag must not count as a click.
        assertEquals(0, companion.clicks)
    }

    @Test
    fun threeFingersScroll() {
        for (step in 0..15) app.frame(hand(.5, .6 - step * .01, raised = 3))
        eventually { companion.scrolled > 0 }
    }

    @Test
    fun peaceSignLocksAfterTwoSeconds() {
        // Fifty-five peace-sign frames are not yet enough to lock; ten more must lock.
        repeat(55) { app.frame(hand(.5, .5, raised = 2)) }
        assertFalse(companion.locked)
        repeat(10) { app.frame(hand(.5, .5, raised = 2)) }
        eventually { companion.locked }
    }

    @Test
    fun twoHandsZoom() {
        // Two pinching hands spread from 0.35/0.65 out to 0.20/0.80, and the zoom must pass 1.2.
        for (step in 0..15) app.frame(hand(.35 - step * .01, .5, gap = .03), hand(.65 + step * .01, .5, gap = .03))
        eventually { companion.zoom > 1.2 }
    }

    @Test
    fun openPalmOpensTheMenu() {
        // Forty open-palm frames must not open the menu; ten more must.
        repeat(40) { app.frame(hand(.5, .5, raised = 4)) }
        assertEquals(0, companion.menus)
        repeat(10) { app.frame(hand(.5, .5, raised = 4)) }
        eventually { companion.menus == 1 }
        // Opening the menu leaves the link connected.
        assertTrue(app.activity.link!!.lastStatus.startsWith("Connected"))
    }
}
