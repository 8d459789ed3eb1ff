/*
 * Tests eye control by feeding the app synthetic face-landmark frames and watching the companion's
 * pointer and click count. Each test starts a connected App with "Eyes" tapped. face() queues one
 * FaceLandmarker result, which carries landmarks and blink scores, and then calls app.frame() so
 * the app reads it. The helpers eventually and settle then run the main looper until the companion
 * shows the expected effect.
 */
package com.midavex

import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EyeTest {
    private val app = App().apply {
        connected()
        tap("Eyes")
    }

    @After
    fun close() = app.close()

    /**
     * A frame in which the face detector finds a face: both irises shifted by gaze from the eyes'
     * centres, both eyes closed by blink.
     */
    private fun face(blink: Double, gaze: Double = 0.0) {
        // There are 478 landmarks, all at the frame centre; only each eye's two corners and iris
        // centre are moved below.
        val points = MutableList(478) { .5 to .5 }
        // Each triple is an eye's two corner indices and its iris index. The corners are 0.06
        // apart, so with gaze 0 the iris sits midway, e.g. corners 0.40 and 0.46 with the iris at
        // 0.43.
        for ((corner, other, iris) in listOf(Triple(33, 133, 468), Triple(362, 263, 473))) {
            val left = if (corner == 33) .40 else .54
            points[corner] = left to .45
            points[other] = left + .06 to .45
            // gaze shifts only the iris x, so -0.003 puts it at 0.427 for the first eye, just left
            // of the corners' midpoint in the image.
            points[iris] = left + .03 + gaze to .45
        }
        FaceLandmarker.queue(FaceLandmarkerResult(
            listOf(points.map { NormalizedLandmark.create(it.first.toFloat(), it.second.toFloat(), 0f) }),
            listOf(listOf(Category.create(blink.toFloat(), 0, "eyeBlinkLeft", ""), Category.create(blink.toFloat(), 1, "eyeBlinkRight", ""))),
        ))
        app.frame()
    }

    @Test
    fun gazePointsAndALongBlinkClicks() {
        assertTrue(app.prefs.getBoolean("eyeMode", false))
        repeat(10) { face(0.0) }
        repeat(10) { face(0.0, gaze = -.003) }
        // After the irises shift left in the image, the pointer is expected right of 0.55.
        eventually { app.companion.cursorX > .55 }
        // Nine closed frames and then one open frame make a short blink, which must give exactly
        // one click.
        repeat(9) { face(.9) }
        face(0.0)
        eventually { app.companion.clicks == 1 }
    }

    @Test
    fun aClosureOverEightHundredMillisecondsDoesNotClick() {
        repeat(10) { face(0.0) }
        repeat(30) { face(.9) }
        repeat(3) { face(0.0) }
        // settle(500) advances the looper and clock 500 ms in 20 ms steps, so a late click would
        // show up before the assertion of zero.
        settle(500)
        assertEquals(0, app.companion.clicks)
    }
}
