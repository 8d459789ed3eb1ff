/*
 * Turns per-frame middle and index finger ratios into a hold gesture: a middle ratio below 0.34
 * with index above 0.55 must persist 350 ms to emit "start", and leaving that pose for 80 ms emits
 * "stop" if started. After each reset, the hand must first open (middle above 0.60, index above
 * 0.55) before a new gesture can begin.
 */
package com.midavex

class DictationGesture {
    @Volatile
    var held = false
        private set
    @Volatile
    var blocking = false
        private set

    private var since: Long? = null
    private var released: Long? = null
    private var requireOpen = false

    fun reset() {
        since = null
        released = null
        held = false
        blocking = false
        requireOpen = true
    }

    fun update(middleRatio: Double, indexRatio: Double, eligible: Boolean, now: Long): String? {
        if (requireOpen) {
            if (middleRatio > 0.60 && indexRatio > 0.55) {
                requireOpen = false
                blocking = false
            } else {
                blocking = eligible && middleRatio < 0.60
            }
            return null
        }

        // Once blocking, the looser 0.52 limit stops brief wobble from ending the gesture; e.g. a
        // middle ratio of 0.40 keeps a gesture going but cannot start one.
        val threshold = if (blocking) 0.52 else 0.34
        val selectionLost = !blocking && indexRatio <= 0.55
        if (!eligible || !middleRatio.isFinite() || !indexRatio.isFinite() || middleRatio >= threshold || selectionLost) {
            if (blocking) {
                if (released == null) released = now
                // Returning to the pose inside this 80 ms window clears released, and the gesture
                // continues.
                if (now - released!! >= 80) {
                    val wasHeld = held
                    reset()
                    if (wasHeld) return "stop"
                }
            }
            return null
        }

        released = null
        blocking = true
        if (since == null) since = now
        if (!held && now - since!! >= 350) {
            held = true
            return "start"
        }
        return null
    }
}
