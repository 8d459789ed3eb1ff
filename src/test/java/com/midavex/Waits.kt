package com.midavex

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper and Robolectric's clock along with real time, 20 ms a step, so Link's
 * pings and the app's posted work go on, until done() or 15 s of real time.
 */
fun eventually(done: () -> Boolean) {
    val end = System.nanoTime() + 15_000_000_000
    while (!done()) {
        check(System.nanoTime() < end) { "Timed out" }
        step()
    }
}

fun settle(millis: Long) = repeat((millis / 20).toInt()) { step() }

private fun step() {
    Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
}
